/*
 * Clicks the period link of two unified-list rows and checks which page each one opens. Row 3
 * (gljysb, declared) has no 2.0 record. Row 4 (dkdj, editing) has a tcvat_nsrxx record with the
 * same id.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MultiDeclarePageOpenHelperTest {
    /** From the unified list a 3.0 declaration opens its model page read-only, a 2.0 one its 2.0 page. */
    @Test
    public void opensPageByModelVersion() {
        // The arguments are id, templatetype number and declarestatus. The id is reused for the
        // billno and the templatetype id, so 3 gives B3.
        String row = "{'id':%d,'billno':'B%1$d','org':{'id':100,'name':'华东公司'},'templatetype':{'id':%1$d,'number':'%s'},'skssqq':'2024-01-01',"
                + "'skssqz':'2024-01-31','declarestatus':'%s','billstatus':'C'}";
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'data':{'tpo_declare_main_tsc':[" + String.format(row, 3, "gljysb", "declared") + ","
                + String.format(row, 4, "dkdj", "editing") + "],'tcvat_nsrxx':[{'id':4,'billno':'B4','type':'dkdj','org':{'id':100,'name':'华东公司'},"
                + "'skssqq':'2024-01-01','skssqz':'2024-01-31','declarestatus':'editing'}],'tpo_model':[{'id':1472330177106149376,'number':'TSC001'}]},"
                + "'steps':[{'form':'tpo_declare_main_tsc_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportQueryListPlugin'],"
                + "'params':{'billFormId':'tpo_declare_main_tsc'},'events':[{'hyperLink':'skssqq','row':0},{'hyperLink':'skssqq','row':1}]}]}"), 0);
        assertEquals("multi_declare_show", JSONPath.eval(s, "$.forms[0].formId"));
        assertEquals("关联业务往来报告表（已申报数据）", JSONPath.eval(s, "$.forms[0].caption"));
        assertEquals("3", JSONPath.eval(s, "$.forms[0].params.sbbid"));
        // Row 4 opens the 2.0 dkdj page, which is identified by billno rather than by sbbid.
        assertEquals("tcnfep_dkdj_declare_main", JSONPath.eval(s, "$.forms[1].formId"));
        assertEquals("B4", JSONPath.eval(s, "$.forms[1].params.billno"));
    }
}
