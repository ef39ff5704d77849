/*
 * Runs the older rule-template form in two steps and checks what saverule stores. First a new rule
 * is built row by row and saved. Then a copy of an existing rule, passed in as ruledetail JSON, is
 * saved. Both rule records are read back from the scenario's store.
 */
package kd.taxc.bdtaxr.formplugin.rule.old;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class RuleTemplatePluginTest {
    /** A rule row gets its source, amount field (balance field: absolute) and filter from the condition form, then is saved; a copy gets a new number. */
    @Test
    public void settingAndSaveRule() {
        // Shared start of both steps; each step adds its own params and events.
        String open = "{'form':'tcvat_rule_income','plugins':['kd.taxc.bdtaxr.formplugin.rule.old.RuleTemplatePlugin'],";
        Map<String, Object> out = Scenarios.run("{'meta':{'tcvat_rule_income':{'fields':{'number':'text','name':'text','org':'org','ruletype':'text','entryentity':{'type':'entry','rows':1,"
                + "'fields':{'table':{'type':'basedata','entity':'tctb_custom_datasource'},'amountfield':{'type':'basedata','entity':'bdtaxr_datasource_entry'},"
                + "'filtercondition':'text','conditionjson':'text','absolute':'boolean'}}}},'tdm_balance_new':{'fields':{'closinglocalcurrency':'decimal','account':'text'}}},"
                + "'data':{'bos_org':[{'id':100,'number':'HD','name':'East'}],'tctb_custom_datasource':[{'id':10000000005,'number':'GL','name':'tdm_balance_new','ischild':'false'}],"
                + "'bdtaxr_datasource_entry':[{'id':51,'tableid':10000000005,'fieldname':'closinglocalcurrency','fieldsubname':'tdm_balance_new'},"
                + "{'id':52,'tableid':10000000005,'fieldname':'account','fieldsubname':'tdm_balance_new','bizsubname':'科目','wherestate':'1'}]},'steps':["
                + open + "'params':{'orgid':100,'ruletype':'public'},'events':[{'f7':'amountfield','row':0},{'operation':'setting'},"
                + "{'setValue':'table','value':10000000005,'row':0},{'setValue':'name','value':'Income rule'},{'select':[0],'entry':'entryentity'},"
                + "{'f7':'amountfield','row':0,'value':51},{'operation':'setting'},{'inForm':'tctb_filtercondition','events':[{'filterRows':'filtergridap',"
                + "'rows':[{'fieldName':'account','compareType':'60','value':[{'value':'6001'}]}]},{'click':'btnok'}]},{'operation':'saverule'}]},"
                + open + "'pk':1,'params':{'operateSource':'tpo_rule','iscopy':true,'ruledetail':\"{'id':5,'number':'R-OLD','name':'Old','org':{'id':100},'ruletype':'public'}\"},"
                + "'events':[{'operation':'saverule'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // Before row 0 has a table, asking for its amount field or its setting gives the
        // datasource prompt and cancels the first operation.
        assertEquals("请先选择数据源。", JSONPath.eval(s, "$.messages[1].text"));
        assertEquals(Boolean.TRUE, JSONPath.eval(s, "$.operations[0].cancelled"));
        // Once the table is set, setting opens the filter form for that datasource id.
        assertEquals(10000000005L, JSONPath.eval(s, "$.forms[1].params.entityId"));
        Object rule = JSONPath.eval(out, "$.store.tcvat_rule_income[0]");
        // Numbers are the uppercased form id plus a six-digit counter, and ruletype comes from the
        // params.
        assertEquals("TCVAT_RULE_INCOME-000001|public|Income rule", JSONPath.eval(rule, "$.number") + "|" + JSONPath.eval(rule, "$.ruletype") + "|" + JSONPath.eval(rule, "$.name"));
        // The account field is captioned by its bizsubname.
        assertEquals("科目 以……开始 6001", JSONPath.eval(rule, "$.entryentity[0].filtercondition"));
        // Picking closinglocalcurrency of tdm_balance_new sets absolute on the row.
        assertEquals(Boolean.TRUE, JSONPath.eval(rule, "$.entryentity[0].absolute"));
        Object copy = JSONPath.eval(out, "$.store.tcvat_rule_income[1]");
        // The copy keeps ruledetail's name, but it gets the next number and ruletype private
        // instead of public.
        assertEquals("TCVAT_RULE_INCOME-000002|private|Old", JSONPath.eval(copy, "$.number") + "|" + JSONPath.eval(copy, "$.ruletype") + "|" + JSONPath.eval(copy, "$.name"));
        // When the form is opened from tpo_rule as a copy, its save button is hidden.
        assertEquals(Boolean.FALSE, JSONPath.eval(Scenarios.step(out, 1), "$.visible.bar_save"));
    }
}
