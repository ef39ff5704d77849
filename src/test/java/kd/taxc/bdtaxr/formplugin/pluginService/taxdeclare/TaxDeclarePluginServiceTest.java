/*
 * Calls TaxDeclarePluginService methods directly through scenario 'call' steps and checks the raw
 * return values. Covered are risk warnings without a licence, a base-data picker built for a cell,
 * date-format checks, template choice by period, and the CIT annual table tree built from policy
 * confirmation and the HNTE certificate.
 */
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;
import kd.bos.list.ListShowParameter;

public class TaxDeclarePluginServiceTest {
    /**
     * A step that invokes the named service method; %s takes the method name and then its argument
     * list.
     */
    static final String CALL = "{'call':'kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService','method':'%s','args':[%s]}";
    /**
     * A declare request for org 100 with a variable period start and a fixed end of 2024-12-31.
     */
    static final String REQ = "{'orgId':100,'templateType':'zzsybnsr','skssqq':'%s','skssqz':'2024-12-31'}";

    /**
     * Returns a step's raw result, such as a ListShowParameter, so it can be cast.
     */
    static Object at(Map<String, Object> out, int i) {
        return ((List<?>) out.get("steps")).get(i);
    }

    /** Risk warnings stop at the tctrc licence; a base-data picker takes the cell's list filter; params and templates are checked. */
    @Test
    public void riskPickerParamsAndTemplate() {
        // A template row; %d is the id, followed by the number and the validity dates.
        String tpl = "{'id':%d,'number':'%s','type':{'id':'zzsybnsr','number':'zzsybnsr'},'startdate':'%s','enddate':'%s','content_tag':'{\"sheets\":{}}'}";
        // Templates OLD (2019–2022) and NEW (2023–2099). For setBaseData, the request JSON has its
        // quotes turned to double quotes, and the cell's filter list has listfilter number = 'V13'
        // with defaultfilter "false".
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_template_main':[" + String.format(tpl, 7, "OLD", "2019-01-01", "2022-12-31") + ","
                + String.format(tpl, 8, "NEW", "2023-01-01", "2099-12-31") + "]},'steps':[" + String.format(CALL, "getRiskResult", String.format(REQ, "2024-01-01"))
                + "," + String.format(CALL, "setBaseData", "'S1#2#3','bd_taxrate','0',{'declareRequestData':'" + String.format(REQ, "2024-01-01").replace('\'', '"')
                + "'},null,'[{\"listfilter\":\"number = \\'V13\\'\",\"defaultfilter\":\"false\"}]'") + ","
                + String.format(CALL, "checkParams", String.format(REQ, "2024/01/01")) + ","
                + String.format(CALL, "getTemplateVo", String.format(REQ, "2024-01-01") + ",false") + "]}");
        // The tctrc licence is absent, so no warnings are collected.
        assertEquals("{\"haslicense\":\"0\",\"tctrcwarning\":[]}", JSON.toJSONString(at(out, 0)));
        ListShowParameter picker = (ListShowParameter) at(out, 1);
        assertEquals("bd_taxrate", picker.getBillFormId());
        assertEquals("S1#2#3", picker.getCustomParam("cellId"));
        // The listfilter string of the cell becomes the picker's first QFilter.
        assertEquals("number = 'V13'", picker.getListFilterParameter().getQFilters().get(0).toString());
        // The period start 2024/01/01 does not match yyyy-MM-dd.
        assertEquals("税款所属期起参数格式错误，应为[yyyy-MM-dd]", JSONPath.eval(Scenarios.step(out, 2), "$.message"));
        // A period starting 2024-01-01 falls in NEW's validity, not OLD's.
        assertEquals("NEW", JSONPath.eval(at(out, 3), "$.templateNumber"));
    }

    /** The CIT annual tree shows confirmed tables, the fill-in table and, with a valid HNTE certificate, A107041. */
    @Test
    public void buildsCitTreeByConfirmationAndCertificate() {
        // A tree type row. %1$d reuses the id for the name and the order, and every row has parent
        // '0'.
        String t = "{'id':%d,'type':'%s','number':'%s','name':'N%1$d','parent':'0','order':%1$d}";
        // The policy confirmation for 2024 lists declareid 3, A105000. The tax main holds a
        // qualification of type 4 with company type HT001, valid 2022–2025 and so covering 2024.
        // loadTree is asked to select A105000.
        Map<String, Object> out = Scenarios.run("{'data':{'tpo_qysds_types':[" + String.format(t, 1, "sbb", "A000000") + "," + String.format(t, 2, "sbb", "A107041")
                + "," + String.format(t, 3, "sbb", "A105000") + "," + String.format(t, 4, "sbb", "A199998") + "," + String.format(t, 5, "other", "X") + "],"
                + "'tctb_draft_main':[{'id':8,'templatetype':'draft_qysdsnb','org':{'id':100},'startdate':'2024-01-01','enddate':'2024-12-31','draftpurpose':'nssb'}],"
                + "'tccit_policy_confirm':[{'id':9,'orgid':100,'startdate':'2024-01-01','entryentity':[{'id':91,'declareid':'3'}]}],'tctb_tax_main':[{'id':50,"
                + "'orgid':{'id':100},'status':'C','enable':'1','apitudeentryentity':[{'id':51,'apitudetype':'4','companytype':{'id':1,'number':'HT001'},"
                + "'apitudestartdate':'2022-01-01','apitudeenddate':'2025-12-31'}]}]},'steps':[" + String.format(CALL, "loadTree", String.format(REQ, "2024-01-01")
                + ",'A105000','1'") + "]}");
        // A000000 and the non-sbb X are left out. The order follows the order field: 2, 3, 4.
        assertEquals("[A107041,A105000,A199998]", String.valueOf(JSONPath.eval(Scenarios.step(out, 0), "$.treeData.type")).replace(" ", "").replace("\"", ""));
        assertEquals("A105000", JSONPath.eval(Scenarios.step(out, 0), "$.selected"));
    }
}
