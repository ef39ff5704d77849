/*
 * Clicking the riskcontent link of draft 5 in the tcvat_draft_list list, run with
 * DraftQueryListPlugin, opens bdtaxr_draft_risk_view. The test checks that view's tab captions
 * with counts per item type, the active tab and the disabled tab.
 */
package kd.taxc.bdtaxr.formplugin.draft.risk;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DraftRiskItemViewFormPluginTest {
    /** The risk link of a draft row shows that draft's risk items by kind; with only control risks their tab is active. */
    @Test
    public void showsDraftRiskItemsByKind() {
        // The placeholders are id, draftid and itemtype, and %1$d repeats the id in the name and
        // description.
        String item = "{'id':%d,'draftid':%d,'drafttable':'tcvat_query_ybnsr','itemtype':'%s','itemname':'I%1$d','riskdesc':'R%1$d'}";
        // Items 71 and 72 belong to draft 5 with itemtype 2, and item 73 belongs to draft 9 with
        // itemtype 1.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'data':{'tcvat_query_ybnsr':[{'id':5,'billno':'DG5','templatetype':'draft_zzsybnsr',"
                + "'org':{'id':100},'startdate':'2024-01-01','enddate':'2024-01-31','draftpurpose':'nssb','billstatus':'B','riskcontent':'risk'}],"
                + "'bdtaxr_draft_risk':[" + String.format(item, 71, 5, "2") + "," + String.format(item, 72, 5, "2") + "," + String.format(item, 73, 9, "1")
                + "]},'steps':[{'form':'tcvat_draft_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.draft.DraftQueryListPlugin'],"
                + "'params':{'billFormId':'tcvat_query_ybnsr'},'events':[{'hyperLink':'riskcontent','row':0}]}]}"), 0);
        assertEquals("bdtaxr_draft_risk_view", JSONPath.eval(s, "$.forms[0].formId"));
        Map<?, ?> view = (Map<?, ?>) JSONPath.eval(s, "$.forms[0].view");
        // The count is 2, from items 71 and 72. Item 73 belongs to another draft and is left out.
        assertEquals("风控事项风险提示(2)", JSONPath.eval(view, "$.controls.tabpageap1.text"));
        // Draft 5 has no items of itemtype 1, so this tab shows 0.
        assertEquals("申报事项风险提示(0)", JSONPath.eval(view, "$.controls.tabpageap.text"));
        assertEquals("tabpageap1", JSONPath.eval(view, "$.controls.tabap.activeTab"));
        // The tab with no items is disabled, and the other one is active.
        assertEquals(false, JSONPath.eval(view, "$.enable.tabpageap"));
    }
}
