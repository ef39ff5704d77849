/*
 * Calls recalDeclare for an sdsjt_jt declaration, then checks what the save hook wrote to the
 * store. The request's businessMap carries tax system 1, account set type jtzt and tree nodes 11
 * and 12. The draft tabs seeded for draft 600 (13 and 11) must be reconciled with that tree. An
 * etr row for draft 600 must be saved, its change against last year taken from the seeded
 * prior-year row.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave;

import static org.junit.Assert.assertEquals;
import static kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactoryTest.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Runner;

/** After a recalculated declaration is saved, the template type's save hook saves its business data. */
public class DeclareReportSaveFactoryTest {
    @SuppressWarnings("unchecked")
    @Test
    public void incomeTaxProvisionRecalcSyncsTheDraftTabsAndSavesTheEtr() {
        // Node 12 hangs under 11; tab ids are compared against these node ids.
        String nodes = "[{'id':'11','text':'A','type':'a','parentid':'0'},{'id':'12','text':'B','type':'b','parentid':'11'}]";
        JSONObject scenario = grid("sdsjt_jt", "{" + sheet("S1", 0, "sjjs_dqsdsfy_bnyjfy#1#sjjs_je") + "}",
                "sjjs_dqsdsfy_bnyjfy#1#sjjs_je", "25");
        // Declaration 600 is the recalculated one, and the saved tabs and etr row point to it
        // through draftid. The seeded etr row has the same org, tax system 1 and jtzt as the
        // request, with dqsdsfy 0.2; that row is the prior-year base.
        scenario.getJSONObject("data").fluentPut("tcvat_nsrxx", JSON.parseArray("[{'id':600,'billno':'SJ-1','org':{'id':100},"
                + "'type':'sdsjt_jt','skssqq':'2024-01-01','skssqz':'2024-03-31','billstatus':'A','templateid':'10'}]"))
                .fluentPut("itp_draft_tab", JSON.parseArray("[{'id':1,'tab':{'id':13},'taxationsys':{'id':1},'draftid':600},"
                        + "{'id':2,'tab':{'id':11},'taxationsys':{'id':1},'draftid':600}]"))
                .put("itp_draft_etr", JSON.parseArray("[{'id':1,'org':{'id':100},'taxsystem':{'id':1},'accountsettype':'jtzt','skssqq':'2023-01-01',"
                        + "'skssqz':'2023-03-31','isadjustperiod':false,'dqsdsfy':0.2,'jsndqsdsfy':0.05}]"));
        // treeNodeList must be a JSON string inside the map, so the array is serialized and then
        // quoted once more as a string literal.
        String request = request("sdsjt_jt", ",'businessMap':{'taxsystem':'1','accountsettype':'jtzt','treeNodeList':"
                + JSON.toJSONString(JSON.parseArray(nodes).toJSONString()) + "}");
        // The whole request is likewise passed as one quoted string argument.
        scenario.put("steps", JSON.parseArray("[{'call':'kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareReportServiceImpl',"
                + "'method':'recalDeclare','args':[" + JSON.toJSONString(request) + "]}]"));
        Map<String, List<Map<String, Object>>> store = (Map<String, List<Map<String, Object>>>) Runner.run(scenario).get("store");
        // tab 13 is no longer in the tree: deleted; 12 is new: added; 11 is kept
        List<Map<String, Object>> tabs = store.get("itp_draft_tab");
        // The deleted entry comes first and the added tab 12 second.
        assertEquals(2, tabs.size());
        assertEquals(Boolean.TRUE, tabs.get(0).get("deleted"));
        assertEquals(12L, ((Number) tabs.get(1).get("tab")).longValue());
        assertEquals(600L, ((Number) tabs.get(1).get("draftid")).longValue());
        Map<String, Object> etr = store.get("itp_draft_etr").get(0);
        assertEquals("jtzt", etr.get("accountsettype"));
        assertEquals(600L, ((Number) etr.get("draftid")).longValue());
        // the change against last year is measured from last year's ratio
        assertEquals(0, new BigDecimal("-0.2").compareTo(new BigDecimal(String.valueOf(etr.get("jsndqsdsfy")))));
    }
}
