/*
 * Exercises the share-plan form through host.forms.SharePlanFormPlugin on seed data of two orgs,
 * one rule and two plans. Each test passes only its event list to run. run wraps that list in one
 * step on tctb_shareplan_form as user 7 of org 100. Plan 2 is held by a modify lock that belongs
 * to user 8.
 */
package kd.taxc.bdtaxr.formplugin.shareplan;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractSharePlanFormPluginTest {
    /**
     * Returns the scenario text rather than running it, so callers pass the result to
     * Scenarios.run.
     */
    static String run(String events) {
        return "{'user':{'id':7,'name':'u7','orgId':100},'data':{'bos_org':[{'id':100,'number':'HD','name':'East'},{'id':101,'number':'HB','name':'North'}],'tctb_rule':[{'id':501,'number':'R1','name':'Rule 1'}],'bos_user':[{'id':8,'name':'Other'}],"
                + "'bos_datalock':[{'id':900,'objectid':'2','entitykey':'tctb_shareplan','opkey':'modify','user':{'id':8},'netctrl':'default_netctrl'}],"
                + "'tctb_shareplan':[{'id':1,'number':'SP-1','name':'Plan A','status':'C','enable':1,'ruleentity':[{'id':11,'rule':{'id':501}}],'orgentity':[{'id':12,'org':{'id':100}}]},"
                + "{'id':2,'number':'SP-2','name':'Plan B','status':'C','enable':1,'ruleentity':[],'orgentity':[{'id':22,'org':{'id':101}}]}]},"
                + "'steps':[{'form':'tctb_shareplan_form','plugins':['host.forms.SharePlanFormPlugin'],'params':{'shareplanentity':'tctb_shareplan'},"
                + "'events':[" + events + "]}]}";
    }

    /** A new plan is numbered and saved; a plan is deleted; a plan locked by another user can't be deleted. */
    @Test
    public void addSaveDeleteUnderMutex() {
        Map<String, Object> out = Scenarios.run(run("{'operation':'planadd'},{'setValue':'name','value':'Plan C'},{'setValue':'org','value':101,'row':0},{'operation':'save'},"
                + "{'select':[0],'entry':'planentity'},{'operation':'plandel'},{'select':[1],'entry':'planentity'},{'select':[0],'entry':'planentity'},{'operation':'plandel'}"));
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("保存成功。", JSONPath.eval(s, "$.messages[0].text"));
        // Plan 2's lock belongs to user 8, so the message names that user and the matching delete
        // is cancelled.
        assertEquals("Other正在编辑该记录，请稍后再试或联系系统管理员。", JSONPath.eval(s, "$.messages[1].text"));
        assertEquals(Boolean.TRUE, JSONPath.eval(s, "$.operations[5].cancelled"));
        // The store holds two records: the new plan first, then plan 1 flagged deleted.
        Object p = JSONPath.eval(out, "$.store.tctb_shareplan");
        assertEquals(2, JSONPath.eval(p, "$.size()"));
        // New numbers are the uppercased entity id plus a six-digit counter.
        assertEquals("TCTB_SHAREPLAN-000001", JSONPath.eval(p, "$[0].number"));
        assertEquals("Plan C", JSONPath.eval(p, "$[0].name"));
        assertEquals(101L, JSONPath.eval(p, "$[0].orgentity[0].org.id"));
        assertEquals(Boolean.TRUE, JSONPath.eval(p, "$[1].deleted"));
        assertEquals(1L, JSONPath.eval(p, "$[1].id"));
    }

    /** Searching suggests and selects matching plans; import and export open their forms for the plan entity. */
    @Test
    public void searchImportExport() {
        Map<String, Object> s = Scenarios.step(Scenarios.run(run("{'searchType':'searchap','text':'B'},{'searchEnter':'searchap','text':'SP'},"
                + "{'searchEnter':'searchap','text':'SP'},{'searchEnter':'searchap','text':'SP'},{'itemClick':'importdata'},{'itemClick':'exportdata'}")), 0);
        assertEquals("[Plan B]", JSONPath.eval(s, "$.controls.searchap.suggested").toString());
        // Both plans match SP. The first two Enters select rows 0 and 1, and the third finds no
        // further row, which leaves row 1 selected and gives the last-row message.
        assertEquals("[1]", JSONPath.eval(s, "$.controls.planentity.selectRows").toString());
        assertEquals("已搜索到最后一行。", JSONPath.eval(s, "$.messages[1].text"));
        // Import opens the import start form with the plan entity as BillFormId, and export opens
        // a list of that entity showing both plans.
        assertEquals("bos_importstart", JSONPath.eval(s, "$.forms[0].formId"));
        assertEquals("tctb_shareplan", JSONPath.eval(s, "$.forms[0].params.BillFormId"));
        assertEquals("tctb_shareplan", JSONPath.eval(s, "$.forms[1].billFormId"));
        assertEquals(2, JSONPath.eval(s, "$.forms[1].view.controls.billlistap.rows.size()"));
    }
}
