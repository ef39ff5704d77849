/*
 * Checks the accrual listing service through a scripted scenario. Orgs, tax orgs, a provision
 * plan, a share plan, one declaration and three listing records are seeded, then two steps run in
 * order. The first queries the expected listing for orgs 100 and 101, category ghjf and one month.
 * The second rebuilds the stored listing for the same inputs.
 */
package kd.taxc.bdtaxr.business.accrual;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AccrualListingServiceTest {
    /** The month's expected list has a row per org of the share plan (draft status or nodata) and replaces the stored listing of that category only. */
    @Test
    public void listsExpectedDraftsAndRebuildsListing() {
        // Shared prefix for both steps: the target class and the key that precedes the method
        // name.
        String svc = "{'call':'kd.taxc.bdtaxr.business.accrual.AccrualListingService','method':";
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'},{'id':101,'number':'ORG02','name':'华南公司'}],"
                + "'bastax_taxorg':[{'id':700,'org':{'id':100}},{'id':701,'org':{'id':101}}],'itp_proviston_plan':[{'id':81,'number':'R1','name':'工会经费',"
                + "'enable':true,'taxtype':{'id':23},'taxsystem':{'id':1},'taxarea':{'id':1},'cycle':'month'}],'tctb_provision_shareplan':[{'id':91,'number':'P1',"
                + "'name':'方案','orgentity':[{'id':92,'org':{'id':100}},{'id':94,'org':{'id':101}}],'ruleentity':[{'id':93,'rule':{'id':81,'entity':'itp_proviston_plan'}}]}],"
                + "'tpo_declare_main_tsd':[{'id':2,'billno':'DG2','org':{'id':100},'taxtype':{'id':23},'taxsystem':{'id':1},'taxareagroup':{'id':1},'accountsettype':'',"
                + "'skssqq':'2026-09-01','skssqz':'2026-09-30','billstatus':'B'}],'bdtaxr_accrual_listing':[{'id':5,'org':{'id':100},'month':'2026-09-01','category':'ghjf','billstatus':'old'},"
                + "{'id':6,'org':{'id':100},'month':'2026-08-01','billstatus':'old'},"
                + "{'id':4,'org':{'id':100},'month':'2026-09-01','category':'yhs'}]},'steps':[" + svc + "'query','args':[[100,101],['ghjf'],'2026-09-15']},"
                + svc + "'updateAccrualListToDB','args':['2026-09-15',[100,101],['ghjf']]}]}");
        // Both orgs of the share plan appear, in plan order, though only org 100 has a
        // declaration.
        assertEquals("[100,101]", String.valueOf(JSONPath.eval(out, "$.steps[0].org")));
        // Org 100's declaration DG2 is in status B, so its row carries B. Org 101 has none and
        // gets nodata.
        assertEquals("[\"B\",\"nodata\"]", String.valueOf(JSONPath.eval(out, "$.steps[0].billstatus")));
        // The first row takes its bill number from the declaration and its category from the
        // requested ones. The stored row takes its end date from the declaration's period end.
        assertEquals("DG2|2026-09-30|ghjf", JSONPath.eval(out, "$.steps[0][0].billno") + "|" + JSONPath.eval(out, "$.store.bdtaxr_accrual_listing[id>6][0].skssqz")
                + "|" + JSONPath.eval(out, "$.steps[0][0].category"));
        // Only record 5 matches org, month and category, so only it is deleted. Record 6 has
        // another month and record 4 another category, so both stay.
        assertEquals("[5]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_accrual_listing[deleted=true].id")));
        // Rows written by the rebuild get ids above the seeded ones and keep the statuses the
        // query produced.
        assertEquals("[\"B\",\"nodata\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_accrual_listing[id>6].billstatus")));
    }
}
