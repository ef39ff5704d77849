/*
 * Checks updateToDBByCondition, which rebuilds one month's taxable listing for the given orgs. The
 * licence check refuses every app here. As a result, the month's old rows of those orgs are
 * deleted and no new rows are added. A category list narrows the deletion to those categories.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxableListServiceImplTest {
    /** The month's list of the orgs is rebuilt; the licence refuses every app, so nothing is queried or added. */
    @Test
    public void rebuildsTheMonthBehindTheLicence() {
        // The date argument selects November. Only row 1 is both org 200 and November; row 2 is
        // org 300 and row 3 is October.
        Map<String, Object> out = Scenarios.run("{'data':{'tctb_tax_main':[{'id':1,'orgid':{'id':200}}],'bdtaxr_taxable_listing':[{'id':1,'org':{'id':200},'month':'2026-11-01'},"
                + "{'id':2,'org':{'id':300},'month':'2026-11-01'},{'id':3,'org':{'id':200},'month':'2026-10-01'}]},'steps':["
                + "{'call':'kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxableListServiceImpl','method':'updateToDBByCondition','args':['2026-11-15',[200],null,null]}]}");
        assertEquals("{\"message\":\"success\",\"success\":true}", JSONPath.eval(out, "$.steps[0]"));
        assertEquals("[{\"id\":1,\"deleted\":true}]", JSON.toJSONString(JSONPath.eval(out, "$.store.bdtaxr_taxable_listing")));
        // dispatched lists the calls sent out of the service; only validationTaxOrgMustInput
        // appears.
        assertEquals("[\"validationTaxOrgMustInput\"]", JSON.toJSONString(JSONPath.eval(out, "$.dispatched.method")));
    }

    /** Rebuilding only some categories keeps the month's rows of the other categories. */
    @Test
    public void rebuildsOnlyTheRequestedCategories() {
        // With the categories ['zzs'], only the zzs row of the month is deleted; the qysds row is
        // kept.
        Map<String, Object> out = Scenarios.run("{'data':{'tctb_tax_main':[{'id':1,'orgid':{'id':200}}],'bdtaxr_taxable_listing':[{'id':1,'org':{'id':200},'month':'2026-11-01','sbbcategory':'zzs'},"
                + "{'id':2,'org':{'id':200},'month':'2026-11-01','sbbcategory':'qysds'}]},'steps':["
                + "{'call':'kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxableListServiceImpl','method':'updateToDBByCondition','args':['2026-11-15',[200],['zzs'],[]]}]}");
        assertEquals("[{\"id\":1,\"deleted\":true}]", JSON.toJSONString(JSONPath.eval(out, "$.store.bdtaxr_taxable_listing")));
    }
}
