/*
 * Checks RuleFetchServiceImpl saving a card adjustment onto a stored fetch summary and deleting a
 * fetch with its summaries.
 */
package kd.taxc.bdtaxr.business.rulefetch;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class RuleFetchServiceImplTest {
    /**
     * Main 5 owns summary 6 for zb#1#ynse through rulefetchmainid; its one card was fetched at 280
     * and it has no edits yet.
     */
    static final String DATA = "'data':{'bdtaxr_rule_fetch_main':[{'id':5,'org':{'id':100},'skssqq':'2026-10-01','skssqz':'2026-10-31','templateid':31,"
            + "'purpose':'nssb','datastatus':'1','taxsystem':{'id':1},'taxareagroup':{'id':1}}],'bdtaxr_rule_fetch_summary':[{'id':6,'rulefetchmainid':5,'org':{'id':100},"
            + "'ruletable':'itp_accessconfig','ruleid':'41','ruleitem':'51','reportitem':'zb#1#ynse','amount':280,'lastamount':280,'adjustamount':0,'cardentryentity':["
            + "{'id':7,'cardname':'收入规则','fetchorg':100,'cardruleid':'41','cardamount':280,'cardadjustamount':0,'cardtotalamount':280}],'editentryentity':[]}]}";
    static final String C = "{'call':'kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl','method':";

    /** A card adjustment from the drill dialog is kept with an edit record; deleting the fetch removes main and cells. */
    @Test
    public void adjustsCardsAndDeletesFetchData() {
        // The adjustment is passed as a JSON string under key 'k': 20 added to the rule 41 card
        // for a total of 300.
        Map<String, Object> out = Scenarios.run("{" + DATA + ",'steps':[" + C + "'saveRuleFetchAdjustData','args':[{'k':'{\"ruleFetchMainId\":5,"
                + "\"reportItem\":\"zb#1#ynse\",\"adjustAmount\":20,\"lastAmount\":300,\"ruleFetchCardList\":[{\"ruleId\":\"41\",\"ruleName\":\"收入规则\",\"cardName\":\"收入规则\","
                + "\"fetchOrg\":100,\"adjustAmount\":20,\"totalAmount\":300,\"adjustExplain\":\"补记\"}]}'},{'orgId':100,'refresh':true}]}]}");
        Object s = JSONPath.eval(out, "$.store.bdtaxr_rule_fetch_summary[0]");
        // The summary and its card take the adjustment 20, the new total 300 and the explanation.
        assertEquals("20|300|20|300|补记", JSONPath.eval(s, "$.adjustamount") + "|" + JSONPath.eval(s, "$.lastamount") + "|" + JSONPath.eval(s, "$.cardentryentity[0].cardadjustamount")
                + "|" + JSONPath.eval(s, "$.cardentryentity[0].cardtotalamount") + "|" + JSONPath.eval(s, "$.cardentryentity[0].adjustexplain"));
        Object edit = JSONPath.eval(s, "$.editentryentity[0]");
        // The edit record traces the change: 280 before plus 20 gives 300 after.
        assertEquals("1|收入规则|280|20|300", JSONPath.eval(edit, "$.adjusttype") + "|" + JSONPath.eval(edit, "$.rulename") + "|" + JSONPath.eval(edit, "$.preadjust")
                + "|" + JSONPath.eval(edit, "$.editadjustamount") + "|" + JSONPath.eval(edit, "$.postadjust"));
        out = Scenarios.run("{" + DATA + ",'steps':[" + C + "'delRuleFetchData','args':[5]}]}");
        // TreeMap sorts the store's entity names so the JSON text is stable; only main 5 and
        // summary 6 appear, both marked deleted.
        assertEquals("{\"bdtaxr_rule_fetch_main\":[{\"id\":5,\"deleted\":true}],\"bdtaxr_rule_fetch_summary\":[{\"id\":6,\"deleted\":true}]}",
                JSON.toJSONString(new java.util.TreeMap<>((Map<?, ?>) out.get("store"))));
    }
}
