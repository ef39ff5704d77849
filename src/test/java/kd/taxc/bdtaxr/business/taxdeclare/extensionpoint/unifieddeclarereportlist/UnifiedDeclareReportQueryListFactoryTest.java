/*
 * Opens the unified list with two taxpayer tax orgs, 100 and 200, and reads the default the filter
 * container sets for org.name. A user in org 200 gets 200. A user in org 300, which is not among
 * the tax orgs, gets 100, the first listed.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import host.Scenarios;

/** The unified list's org filter defaults to the user's org among its tax orgs, else the first of them. */
public class UnifiedDeclareReportQueryListFactoryTest {
    @Test
    public void orgFilterDefaultsToAPermittedTaxOrg() {
        assertEquals("[\"200\"]", orgDefault(200));
        assertEquals("[\"100\"]", orgDefault(300));
    }

    /**
     * Runs the list for a user in the given org and returns the org.name filter default as JSON
     * text.
     */
    @SuppressWarnings("unchecked")
    private static String orgDefault(long userOrg) {
        Map<String, Object> controls = (Map<String, Object>) Scenarios.step(Scenarios.run("{'user':{'id':1,'name':'u','orgId':"
                + userOrg + "},'data':{'bastax_taxorg':[{'id':7,'org':{'id':100,'number':'01'},'istaxpayer':true},"
                + "{'id':8,'org':{'id':200,'number':'02'},'istaxpayer':true}],"
                + "'tpo_declare_main_tsc':[{'id':1,'org':{'id':100}}]},"
                + "'steps':[{'form':'bdtaxr_unideclare_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportQueryListPlugin'],"
                + "'params':{'billFormId':'tpo_declare_main_tsc'}}]}"), 0).get("controls");
        // The default is a list of string ids, which serializes as ["200"].
        return JSON.toJSONString(((Map<String, Map<String, Object>>) controls.get("filtercontainerap")).get("defaultValues").get("org.name"));
    }
}
