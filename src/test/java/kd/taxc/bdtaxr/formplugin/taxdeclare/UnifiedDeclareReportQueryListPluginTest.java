/*
 * Exercises UnifiedDeclareReportQueryListPlugin on the tpo_unideclare_list form, with the list
 * querytype dkdj. DATA ends inside the step's open events array, so each test appends its events
 * and then closes the step, the steps array and the root. The first test checks the forms opened
 * by hyperlinks, new and import, and the rows added by refresh. The second checks audit, pay with
 * a date callback, and the refusal of a record held in bos_datalock.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class UnifiedDeclareReportQueryListPluginTest {
    /** 3.0 declarations 11 (draft, submitted) and 12 (declared, locked by 张三); 2.0 declaration 900 not yet in the 3.0 table. */
    static final String DATA = "{'user':{'id':1,'name':'u','orgId':100},'data':{'tpo_model':[{'id':7,'number':'TSC001'}],'tpo_declare_main_tsc':[{'id':11,'billno':'SB-1',"
            + "'billstatus':'B','declarestatus':'editing','paystatus':'unpaid','modelid':7,'org':{'id':100,'name':'华东公司'},'templatetype':"
            + "{'id':'totf_cjrjybzj','number':'totf_cjrjybzj'},'skssqq':'2026-10-01','skssqz':'2026-10-31'},{'id':12,'billno':'SB-2',"
            + "'billstatus':'C','declarestatus':'declared','paystatus':'unpaid','modelid':7,'org':{'id':100,'name':'华东公司'},"
            + "'templatetype':{'id':'xfs','number':'xfs'},'skssqq':'2026-09-01','skssqz':'2026-09-30'}],'tcvat_nsrxx':[{'id':900,'billno':'SB-9',"
            + "'billstatus':'A','org':{'id':100,'name':'华东公司'},'type':'zzsybnsr','skssqq':'2026-10-01','skssqz':'2026-10-31'}],"
            + "'bos_datalock':[{'id':1,'objectid':'12','entitykey':'tpo_declare_main_tsc','user':{'id':5,'name':'张三'}}],"
            + "'bdtaxr_unideclare_list':[{'id':11,'billno':'SB-1'},{'id':12,'billno':'SB-2'}]},'steps':[{'form':'tpo_unideclare_list','plugins':["
            + "'kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportQueryListPlugin'],"
            + "'params':{'billFormId':'bdtaxr_unideclare_list','querytype':'dkdj'},'events':[";

    /**
     * A row's period opens its declaration page (also a row that is a 2.0 declaration's 3.0 copy), new opens the type's
     * page, import; refresh copies 2.0 declarations to 3.0.
     */
    @Test
    public void opensCreatesImportsResyncs() {
        // A 3.0 row with sourcebillid 800; it is inserted first in the declaration table and added
        // third to the list rows.
        String copy = "{'id':800,'billno':'SB-8','sourcebillid':800,'org':{'id':100},'templatetype':{'id':'totf_cjrjybzj','number':'totf_cjrjybzj'}}";
        // The list rows are 11, 12 and 800, so row 0 opens 11 and row 2 opens 800. A second step
        // then queries every declaration row outside those three ids, which are the rows added
        // during the first step.
        Map<String, Object> out = Scenarios.run(DATA.replace("'tpo_declare_main_tsc':[", "'tpo_declare_main_tsc':[" + copy + ",")
                .replace("{'id':12,'billno':'SB-2'}]", "{'id':12,'billno':'SB-2'},{'id':800,'billno':'SB-8'}]") + "{'hyperLink':'skssqq','row':0},"
                + "{'operation':'new'},{'operation':'import'},{'hyperLink':'skssqq','row':2},{'operation':'refresh'}]},"
                + "{'sqlQuery':'SELECT fsourcebillid, fbillno FROM t_tpo_declare_main_tsc WHERE fid NOT IN (11, 12, 800)'}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("totf_cjrjybzj_declare", JSONPath.eval(s, "$.forms[0].formId"));
        assertEquals("11", JSONPath.eval(s, "$.forms[0].params.sbbid"));
        // new opens a page whose form id carries the list's querytype dkdj.
        assertEquals("tcnfep_dkdj_decl_main_new", JSONPath.eval(s, "$.forms[1].formId"));
        assertEquals("bdtaxr_import_dialog_unif", JSONPath.eval(s, "$.forms[2].formId"));
        assertEquals("totf_cjrjybzj_declare|800", JSONPath.eval(s, "$.forms[3].formId") + "|" + JSONPath.eval(s, "$.forms[3].params.sbbid"));
        // Exactly one row was added; it copies the 2.0 declaration 900 together with its bill
        // number SB-9.
        assertEquals("[{fsourcebillid=900, fbillno=SB-9}]", String.valueOf(JSONPath.eval(out, "$.steps[1]")));
    }

    /** Audit and pay (with the pay date) go through the declaration's proxy operations; a record edited by another is refused. */
    @Test
    public void auditsPaysAndRefusesLocked() {
        // Events: audit on 11, pay on 12 with the pay-date callback returning a date, then audit
        // again while 12 is still selected. Row 12 has a bos_datalock entry held by user 5.
        Map<String, Object> out = Scenarios.run(DATA + "{'select':[11]},{'operation':'audit'},{'select':[12]},{'operation':'pay'},"
                + "{'closedCallBack':'payDateConfirm','returnData':'2026-11-15','date':true},{'operation':'audit'}]}]}");
        // Row 11 goes from billstatus B to C; row 12 goes from paystatus unpaid to paid.
        assertEquals("C", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].billstatus"));
        assertEquals("paid", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[1].paystatus"));
        // Only the first ten characters, the date part, are compared, so any time part in the
        // stored value does not matter.
        assertEquals("2026-11-15", String.valueOf(JSONPath.eval(out, "$.store.tpo_declare_main_tsc[1].paydate")).substring(0, 10));
        assertTrue(String.valueOf(JSONPath.eval(out, "$.mq[0].message")).contains("\"event\":\"AUDIT\""));
        Map<String, Object> s = Scenarios.step(out, 0);
        // The third message and the third operation belong to the second audit, which is refused
        // because of the lock.
        assertEquals("张三正在编辑SB-2记录，请稍后再试或联系系统管理员。\r\n", JSONPath.eval(s, "$.messages[2].text"));
        assertEquals(Boolean.TRUE, JSONPath.eval(s, "$.operations[2].cancelled"));
    }
}
