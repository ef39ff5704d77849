/*
 * Checks how UpdateToThreeService.update, called with T1 and updformula, turns formulas stored
 * against cells of the bdtaxr_template_main template T1 into rules bound to tpo_template 31, which
 * has the same number. Each test seeds the template content, whose cells hold ${table#row#column}
 * placeholders, a row/column mapping, report items and formulas, then reads the resulting store
 * with JSONPath. The expected rules refer to report items by rowmember#columnmember, so
 * tcvat_nsrxx#1#xse is expected to become zb#xse.
 */
package kd.taxc.bdtaxr.business.template.update;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class UpdateToThreeServiceTest {
    /**
     * Upgrading a 2.0 template's formulas maps its cells to the 3.0 report items: a new fetch rule is made, an
     * equal upgraded check rule (fittype BBXGZ) is reused and gets the report item too; both are bound to the 3.0 template.
     */
    @Test
    public void upgradesFormulasToThreeRules() {
        // Cell 0,0 holds key tcvat_nsrxx#1#xse. Row 1 maps to member zb and column xse to member
        // xse, giving report item zb#xse with id 81. Formula 3 has formulatype 2 and formula 4 has
        // formulatype 1. Stored check rule 5 already has {Q[zb#xse]}>0, which is what formula 3
        // becomes once rewritten.
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_template_main':[{'id':1,'number':'T1','name':'模板','content_tag':'{\"sheets\":{\"S1\":{\"name\":\"S1\","
                + "\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"${tcvat_nsrxx#1#xse}\"}}}}}}}'}],'tpo_template':[{'id':31,'number':'T1','name':'模板'}],"
                + "'tpo_rowcol_mapping':[{'id':2,'number':'tcvat_nsrxx','rowentity':[{'row':'1','rowmember':{'id':71,'number':'zb','entity':'tpo_row_member'}}],"
                + "'columnentity':[{'column':'xse','columnmember':{'id':72,'number':'xse','entity':'tpo_col_member'}}]}],'tpo_report_item':[{'id':81,'number':'zb#xse'}],"
                + "'tpo_formula_edit':[{'id':3,'templateid':'1','formulakey':'tcvat_nsrxx#1#xse','formulatype':'2','formula':'{Q[tcvat_nsrxx#1#xse]}>0','content':'须大于0'},"
                + "{'id':4,'templateid':'1','formulakey':'tcvat_nsrxx#1#xse','formulatype':'1','formula':'{Q[tcvat_nsrxx#1#xse]}+1'}],"
                + "'tpo_rule_check':[{'id':5,'formula':'{Q[zb#xse]}>0','fittype':'BBXGZ','entryentity':[{'reportitem':{'id':80,'entity':'tpo_report_item'}}]}]},"
                + "'steps':[{'call':'kd.taxc.bdtaxr.business.template.update.UpdateToThreeService','method':'update','args':['T1','updformula']}]}");
        // Check rule 5 starts with report item 80 and is expected to gain 81. The replace turns
        // the serialized {"id":80} entry into a plain 80, so the joined result reads [80,81].
        assertEquals("[80,81]", String.valueOf(JSONPath.eval(out, "$.store.tpo_rule_check[0].entryentity.reportitem")).replace("{\"id\":80}", "80"));
        Object fetch = JSONPath.eval(out, "$.store.tpo_rule_fetch[0]");
        // Formula 4 is expected to be rewritten to {Q[zb#xse]}+1, with datatype number, fittype
        // BBXGZ and only report item 81.
        assertEquals("{Q[zb#xse]}+1|number|BBXGZ|[81]", JSONPath.eval(fetch, "$.formula") + "|" + JSONPath.eval(fetch, "$.datatype") + "|"
                + JSONPath.eval(fetch, "$.fittype") + "|" + JSONPath.eval(fetch, "$.entryentity.reportitem"));
        // The template binding row ties check rule 5 and report item 81 to template 31.
        assertEquals("5|81|31", JSONPath.eval(out, "$.store.tpo_template_rule_check[0].formula") + "|" + JSONPath.eval(out, "$.store.tpo_template_rule_check[0].reportitem")
                + "|" + JSONPath.eval(out, "$.store.tpo_template_rule_check[0].template"));
        // The new fetch rule's id is only known after the run, so the binding is compared with
        // whatever id the rule was given.
        assertEquals(JSONPath.eval(fetch, "$.id"), JSONPath.eval(out, "$.store.tpo_template_rule_fetch[0].formula"));
    }

    /** Two cells whose formulas upgrade to one stored fetch rule (fittype BBXGZ): the rule keeps both report items. */
    @Test
    public void sharedStoredFetchRuleKeepsEveryCell() {
        // Cells xse and ynse both carry {Q[tcvat_nsrxx#1#xse]}+1. Once rewritten, each equals
        // stored fetch rule 6, which starts with an empty entry list.
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_template_main':[{'id':1,'number':'T1','name':'模板','content_tag':'{\"sheets\":{\"S1\":{\"name\":\"S1\","
                + "\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"${tcvat_nsrxx#1#xse}\"},\"1\":{\"value\":\"${tcvat_nsrxx#1#ynse}\"}}}}}}}'}],"
                + "'tpo_template':[{'id':31,'number':'T1','name':'模板'}],'tpo_rowcol_mapping':[{'id':2,'number':'tcvat_nsrxx','rowentity':[{'row':'1','rowmember':"
                + "{'id':71,'number':'zb','entity':'tpo_row_member'}}],'columnentity':[{'column':'xse','columnmember':{'id':72,'number':'xse','entity':'tpo_col_member'}},"
                + "{'column':'ynse','columnmember':{'id':73,'number':'ynse','entity':'tpo_col_member'}}]}],'tpo_report_item':[{'id':81,'number':'zb#xse'},{'id':82,'number':'zb#ynse'}],"
                + "'tpo_formula_edit':[{'id':3,'templateid':'1','formulakey':'tcvat_nsrxx#1#xse','formulatype':'1','formula':'{Q[tcvat_nsrxx#1#xse]}+1'},"
                + "{'id':4,'templateid':'1','formulakey':'tcvat_nsrxx#1#ynse','formulatype':'1','formula':'{Q[tcvat_nsrxx#1#xse]}+1'}],"
                + "'tpo_rule_fetch':[{'id':6,'formula':'{Q[zb#xse]}+1','fittype':'BBXGZ','entryentity':[]}]},"
                + "'steps':[{'call':'kd.taxc.bdtaxr.business.template.update.UpdateToThreeService','method':'update','args':['T1','updformula']}]}");
        // Report items 81 and 82 are both expected on rule 6, so the second cell's match must add
        // to the entries the first cell added.
        assertEquals("[81,82]", String.valueOf(JSONPath.eval(out, "$.store.tpo_rule_fetch[0].entryentity.reportitem")));
    }
}
