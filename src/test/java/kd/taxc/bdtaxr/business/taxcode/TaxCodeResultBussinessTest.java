/*
 * Checks how tax-code results of draft 500 are saved and queried. saveTaxcodeResult makes
 * temporary rows (datastatus 0) the saved ones (1). It also deletes the draft's previous saved
 * rows, in both the result table and the details table. queryTaxcodeResult then returns the entry
 * rows for one template, org, period and cell, keyed by entry id, each with its interval.
 */
package kd.taxc.bdtaxr.business.taxcode;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxCodeResultBussinessTest {
    /**
     * Key fields shared by one draft's rows: draft, org, template, report cell and period.
     * R.replace swaps the draft id 500 for 600 to build a row of another draft.
     */
    static final String R = "'draftid':500,'orgid':100,'templateid':3000000001,'reportkey':'zb#1#fcs','skssqq':'2026-01-01','skssqz':'2026-12-31'";
    static final String C = "{'call':'kd.taxc.bdtaxr.business.taxcode.TaxCodeResultBussiness','method':";

    /** Saving a draft makes its temporary tax-code results the saved ones; the drill query lists their intervals. */
    @Test
    public void savesTemporaryResultsAndQueriesThem() {
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_taxcode_result':[{'id':10," + R + ",'datastatus':'0','entryentity':[{'id':101,'resultnumber':'R12',"
                + "'resultname':'1.2%','intervalstartdate':'2026-01-01','intervalenddate':'2026-06-30'}]},{'id':11," + R + ",'datastatus':'1'},{'id':12," + R.replace("500", "600")
                + ",'datastatus':'1'}],'bdtaxr_tax_details':[{'id':20," + R + ",'datastatus':'0'},{'id':21," + R + ",'datastatus':'1'}]},'steps':["
                + C + "'saveTaxcodeResult','args':[500]}," + C + "'queryTaxcodeResult','args':[{'templateId':3000000001,'org':100,'skssqq':'2026-01-01',"
                + "'skssqz':'2026-12-31','cellid':'zb#1#fcs','operation':'read'}]}]}");
        // saveTaxcodeResult reports true.
        assertEquals(true, JSONPath.eval(out, "$.steps[0]"));
        assertEquals("1", JSONPath.eval(out, "$.store.bdtaxr_taxcode_result[?(@.id==10)][0].datastatus"));
        assertEquals(true, JSONPath.eval(out, "$.store.bdtaxr_taxcode_result[?(@.id==11)][0].deleted"));
        // Only rows 10 and 11 show as changed. Row 12, of draft 600, is untouched.
        assertEquals(2, ((java.util.List<?>) JSONPath.eval(out, "$.store.bdtaxr_taxcode_result")).size());
        assertEquals("1", JSONPath.eval(out, "$.store.bdtaxr_tax_details[?(@.id==20)][0].datastatus"));
        assertEquals(true, JSONPath.eval(out, "$.store.bdtaxr_tax_details[?(@.id==21)][0].deleted"));
        // Entry 101 is keyed by its id. intervaldate joins the start and end dates with 至.
        assertEquals("R12|2026-01-01至2026-06-30", JSONPath.eval(out, "$.steps[1]['101'].resultnumber") + "|" + JSONPath.eval(out, "$.steps[1]['101'].intervaldate"));
    }
}
