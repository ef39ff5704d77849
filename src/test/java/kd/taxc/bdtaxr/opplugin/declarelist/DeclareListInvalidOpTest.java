/*
 * Voids 2.0 and 3.0 declarations through the scripted host and checks their status, the history
 * copies and the deleted pay records. DATA is shared with the rectify test, so changing its rows
 * changes both tests.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareListInvalidOpTest {
    /**
     * Declarations 1 (yhs) and 3 (ccxws) are audited and declared, while 4 is still in billstatus
     * 'B'. Declaration 2 is the 3.0 record, and pay records 9 and 8 belong to declarations 1 and
     * 2. The string ends inside an open steps array, so callers append step objects and close with
     * "]}".
     */
    static final String DATA = "{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
            + "'tpo_template_type':[{'id':5,'number':'xfsjfj','name':'消费税'}],"
            + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'yhs','skssqq':'2026-10-01','skssqz':'2026-12-31','billstatus':'C',"
            + "'declarestatus':'declared','paystatus':'unpaid','declaretype':'0','versiontype':'zcsb','deferpayapply':false},{'id':3,'billno':'SBB-3',"
            + "'org':{'id':100},'type':'ccxws','skssqq':'2026-10-01','skssqz':'2026-12-31','billstatus':'C','declarestatus':'declared','paystatus':'unpaid','declaretype':'0'},"
            + "{'id':4,'billno':'SBB-4','org':{'id':100},'type':'yhs','skssqq':'2026-10-01','billstatus':'B','declarestatus':'declared','paystatus':'unpaid'}],"
            + "'tpo_declare_main_tsc':[{'id':2,'billno':'S2','org':{'id':100},'templatetype':{'id':5,'entity':'tpo_template_type'},'skssqq':'2026-10-01',"
            + "'skssqz':'2026-10-31','billstatus':'C','declarestatus':'declared','paystatus':'unpaid','declaremethod':'0','versiontype':'zcsb'}],"
            + "'bdtaxr_pay_record':[{'id':8,'sbbid':'2','paystatus':'2','isvoucher':'0'},{'id':9,'sbbid':'1','paystatus':'2','isvoucher':'0'}]},'steps':[";

    /**
     * Voiding keeps a history copy with the reason, marks the data voided (datatype 1), cancels the declaration and unaudits it
     * (2.0 and 3.0; a 2.0 ccxws one through tcret's report entity). A void that fails leaves nothing behind.
     */
    @Test
    public void voidsWithHistoryCancelAndUnaudit() {
        // Four voids run in turn, each passing its reason through msgInput.
        Map<String, Object> out = Scenarios.run(DATA + "{'operation':'invalid','entity':'tcvat_nsrxx','ids':[1],'option':{'msgInput':'填错了'}},"
                + "{'operation':'invalid','entity':'tpo_declare_main_tsc','ids':[2],'option':{'msgInput':'重复'}},"
                + "{'operation':'invalid','entity':'tcvat_nsrxx','ids':[3],'option':{'msgInput':'x'}},"
                + "{'operation':'invalid','entity':'tcvat_nsrxx','ids':[4],'option':{'msgInput':'x'}}]}");
        // Declaration 1 returns to billstatus A and editing, with datatype 1.
        assertEquals("A|editing|1", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].billstatus") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[0].declarestatus")
                + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[0].datatype"));
        assertEquals("填错了|1", JSONPath.eval(out, "$.store.bdtaxr_history_sbb[0].causedesc") + "|" + JSONPath.eval(out, "$.store.bdtaxr_history_sbb[0].sbbid"));
        assertEquals("A|editing|1", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].billstatus") + "|"
                + JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].declarestatus") + "|" + JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].datatype"));
        // The 3.0 history copy goes to tpo_history_sbb and is keyed by declareid rather than
        // sbbid.
        assertEquals("重复|2", JSONPath.eval(out, "$.store.tpo_history_sbb[0].causedesc") + "|" + JSONPath.eval(out, "$.store.tpo_history_sbb[0].declareid"));
        // Deletion order follows the operations: 9 from declaration 1 first, then 8 from
        // declaration 2.
        assertEquals("[9,8]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[deleted=true].id")));
        // Declaration 3 (ccxws) is also unaudited. Both store sizes are 2, because declaration 4's
        // failed void wrote neither the declaration nor a history row.
        assertEquals("A|editing|2|2", JSONPath.eval(out, "$.store.tcvat_nsrxx[1].billstatus") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[1].declarestatus") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx.size()")
                + "|" + JSONPath.eval(out, "$.store.bdtaxr_history_sbb.size()"));
    }
}
