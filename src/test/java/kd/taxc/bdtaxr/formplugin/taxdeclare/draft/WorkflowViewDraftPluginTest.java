/*
 * Opens record 6 of tcvat_sjjt_draft_query through WorkflowViewDraftPlugin with no events. It
 * checks that the draft page replaces the form in place and receives the workflowview scene.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.draft;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class WorkflowViewDraftPluginTest {
    /** A provision draft opened from the workflow shows its draft page in place, with its accrual period. */
    @Test
    public void showsDraftPageInPlace() {
        // skssqz is a quarter end while enddate is a month end, so the asserted skssqz shows that
        // the page gets the record's skssqz rather than its enddate.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'data':{'tcvat_sjjt_draft_query':[{'id':6,'templatetype':'draft_zzsybnsr_sjjt',"
                + "'org':{'id':100},'skssqq':'2024-01-01','skssqz':'2024-03-31','startdate':'2024-01-01','enddate':'2024-01-31'}]},'steps':[{'form':"
                + "'tcvat_sjjt_draft_query','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.draft.WorkflowViewDraftPlugin'],'pk':6,"
                + "'params':{'formkey':'tcvat_sjjt_draft_query'}}]}"), 0);
        assertEquals("tcvat_draft_page", JSONPath.eval(s, "$.forms[0].formId"));
        assertEquals("InCurrentForm", JSONPath.eval(s, "$.forms[0].showType"));
        assertEquals("2024-03-31", JSONPath.eval(s, "$.forms[0].params.skssqz"));
        assertEquals("sjjt", JSONPath.eval(s, "$.forms[0].params.draftpurpose"));
        assertEquals("workflowview", JSONPath.eval(s, "$.forms[0].params.scene"));
    }
}
