/*
 * Checks the rule fetch path of the itp engine through host.rules.ItpRuleEngineService$Calculate:
 * a private rule sums its custom data source for the org and period, the sum lands in the
 * template's report item cell, and the result is stored as a fetch main row with summaries.
 * Running the same fetch twice checks that the stored result is replaced.
 */
package kd.taxc.bdtaxr.business.rule.impl;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractRuleEngineServiceTest {
    /**
     * The itp engine (stand-in subclass) sums the rule's data source for the org and period into the
     * report item's cell, and stores the fetch result; fetching again replaces the stored one.
     */
    @Test
    public void fetchesRuleAmountsAndStoresTheResult() {
        // Fetch for org 100, October 2026, template 31, purpose nssb.
        String fetch = "{'call':'host.rules.ItpRuleEngineService$Calculate','method':'calculateRuleAccess','args':[{'taxOrgId':100,'skssqq':'2026-10-01',"
                + "'skssqz':'2026-10-31','templateId':31,'draftPurpose':'nssb','extendParams':{}}]}";
        // Rule 41 sums amount of x_income for project 51; template 31 maps report item zb#1#ynse
        // to formula 81, {P[51]}.
        Map<String, Object> out = Scenarios.run("{'data':{'itp_accessconfig':[{'id':41,'number':'R1','name':'收入规则','ruletype':'private',"
                + "'accessproject':{'id':51,'name':'营业收入','entity':'tctb_accessproject'},'entryentity':[{'bizname':'收入','table':{'id':61,'entity':'tctb_custom_datasource'},"
                + "'amountfield':{'id':62,'fieldsubname':'x_income','fieldname':'amount','entity':'tctb_datasource_entry'},'absolute':'false','datadirection':'positive'}]}],"
                + "'tctb_custom_datasource':[{'id':61,'name':'收入表','entityname':'x_income','entryentity':[{'fieldname':'org','orgstate':'1'},{'fieldname':'bizdate','datastate':'1'}]}],"
                + "'x_income':[{'id':1,'org':{'id':100},'bizdate':'2026-10-05','amount':300},{'id':2,'org':{'id':100},'bizdate':'2026-09-05','amount':50},"
                + "{'id':3,'org':{'id':200},'bizdate':'2026-10-06','amount':70},{'id':4,'org':{'id':100},'bizdate':'2026-10-20','amount':-20}],"
                + "'tpo_template_rule_fetch':[{'id':91,'template':31,'reportitem':{'id':92,'number':'zb#1#ynse','entity':'tpo_reportitem'},'formula':81}],"
                + "'tpo_rule_fetch':[{'id':81,'name':'51','formula':'{P[51]}','datatype':'number'}]},'steps':[" + fetch + "," + fetch + "]}");
        Object cell = JSONPath.eval(out, "$.steps[0][0].ruleFetchCellSummaryList[0]");
        // Org 100 in October gives 300 + (-20) = 280; the September row and the org 200 row are
        // left out, and the negative row is kept.
        assertEquals("zb#1#ynse|280|41|51", JSONPath.eval(cell, "$.reportItem") + "|" + JSONPath.eval(cell, "$.amount") + "|"
                + JSONPath.eval(cell, "$.ruleId") + "|" + JSONPath.eval(cell, "$.ruleItem"));
        assertEquals("收入规则|280", JSONPath.eval(cell, "$.ruleFetchCardList[0].cardName") + "|" + JSONPath.eval(cell, "$.ruleFetchCardList[0].ruleFetchDetailList[0].fetchAmount"));
        List<?> mains = (List<?>) JSONPath.eval(out, "$.store.bdtaxr_rule_fetch_main");
        // The first fetch's main row stays but is marked deleted; the second is current.
        assertEquals(2, mains.size());
        assertEquals(true, JSONPath.eval(mains, "$[0].deleted"));
        Object main = mains.get(1);
        assertEquals("100|nssb|0|31", JSONPath.eval(main, "$.org") + "|" + JSONPath.eval(main, "$.purpose") + "|" + JSONPath.eval(main, "$.datastatus") + "|" + JSONPath.eval(main, "$.templateid"));
        Object summary = JSONPath.eval(out, "$.store.bdtaxr_rule_fetch_summary[1]");
        // The second summary points to the current main row.
        assertEquals(JSONPath.eval(main, "$.id"), JSONPath.eval(summary, "$.rulefetchmainid"));
        // The stored summary and its card and detail entries repeat the 280.
        assertEquals("zb#1#ynse|280|收入规则|280", JSONPath.eval(summary, "$.reportitem") + "|" + JSONPath.eval(summary, "$.amount") + "|"
                + JSONPath.eval(summary, "$.cardentryentity[0].cardname") + "|" + JSONPath.eval(summary, "$.cardentryentity[0].detailentryentity[0].detailfetchamount"));
    }
}
