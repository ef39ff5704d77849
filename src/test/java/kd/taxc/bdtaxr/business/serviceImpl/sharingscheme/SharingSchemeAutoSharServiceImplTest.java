/*
 * Checks how the auto-sharing service handles an org whose parent changed. bos_org now places org
 * 200 under 100, while its parent record still names 50 as both old and new parent. Three calls
 * run in order. getJudgeConditions reports the flags. addToSharingScheme adds the org to the new
 * parent's auto plans. removeFromOldSharingScheme takes it out of the old parent's plan. Each call
 * changes the store, so the later asserts see all three results together.
 */
package kd.taxc.bdtaxr.business.serviceImpl.sharingscheme;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class SharingSchemeAutoSharServiceImplTest {
    /** An org moved under a new parent is judged, added to the new parent's auto plans and removed from the old one's. */
    @Test
    public void movesOrgBetweenParentsSharingPlans() {
        String c = "{'call':'kd.taxc.bdtaxr.business.serviceImpl.sharingscheme.SharingSchemeAutoSharServiceImpl','method':";
        // Plan 1 is created by org 100 and plan 3 by org 50, and both auto-share. Only plan 3
        // already holds org 200. Edit sharing plan 2 of org 100 holds org 300.
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'HQ','name':'总部'},{'id':50,'number':'OLD','name':'旧上级'},"
                + "{'id':200,'number':'SUB','name':'子公司','parent':{'id':100}}],'tctb_tax_main':[{'id':1,'orgid':{'id':200},'accountingstandards':{'id':9}}],"
                + "'bdtaxr_old_org_parent_rec':[{'id':200,'oldparent':{'id':50},'newparent':{'id':50}}],"
                + "'tccit_sbx_shareplan':[{'id':1,'createorg':{'id':100},'autoshar':true,'orgentity':[]},{'id':3,'createorg':{'id':50},'autoshar':true,'orgentity':[{'org':{'id':200}}]}],"
                + "'tcsd_edit_sharingplan':[{'id':2,'org':{'id':100},'planentity':[{'entryautoshar':true,'orgentity':[{'orgid':{'id':300}}]}]}]},'steps':["
                + c + "'getJudgeConditions','args':[200]}," + c + "'addToSharingScheme','args':[200]}," + c + "'removeFromOldSharingScheme','args':[200]}]}");
        // The flags are copied into a TreeMap so the keys serialize in sorted order and the JSON
        // text compares stably.
        assertEquals("{\"getCurrentParent\":100,\"hasNewSharingScheme\":true,\"hasOldSharingScheme\":true,\"includedNewSharingScheme\":false,"
                + "\"includedOldSharingScheme\":true,\"isChangedParent\":true}", JSON.toJSONString(new java.util.TreeMap<>((Map<?, ?>) JSONPath.eval(out, "$.steps[0]"))));
        // The parent record is updated to old parent 50, new parent 100, which matches the parent
        // that bos_org now gives.
        assertEquals("50|100", JSONPath.eval(out, "$.store.bdtaxr_old_org_parent_rec[0].oldparent") + "|" + JSONPath.eval(out, "$.store.bdtaxr_old_org_parent_rec[0].newparent"));
        // Plan 1 of the new parent gains org 200.
        assertEquals("[200]", String.valueOf(JSONPath.eval(out, "$.store.tccit_sbx_shareplan[0].orgentity.org")));
        // Plan 3 of the old parent loses it.
        assertEquals("[]", String.valueOf(JSONPath.eval(out, "$.store.tccit_sbx_shareplan[1].orgentity")));
        // Org 200 is appended at index 1 of the edit plan's entry, after the existing org 300.
        assertEquals("200", String.valueOf(JSONPath.eval(out, "$.store.tcsd_edit_sharingplan[0].planentity[0].orgentity[1].orgid")));
    }
}
