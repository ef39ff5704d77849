/*
 * Checks pay record upkeep in DeferPayApplyService for 2.0 returns and MultiDeclarePayApplyService
 * for 3.0 declarations: declaring creates pay records from declare entries, paying settles them
 * along with their entry and return, and cancelling a declaration deletes them.
 */
package kd.taxc.bdtaxr.business.pay.impl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class AbstractDeclarePayServiceTest {
    /**
     * Open spec ending inside the steps array, so each test appends calls and closes it. Return 1
     * owes 40 on entry 21; declaration 2 owes 25 on entry 22.
     */
    static final String DATA = "{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
            + "'tpo_template_type':[{'id':5,'number':'xfsjfj','name':'消费税'}],"
            + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'zzsxgmnsr','skssqq':'2026-10-01','skssqz':'2026-12-31','bqybtse':40}],"
            + "'tpo_declare_main_tsc':[{'id':2,'billno':'S2','org':{'id':100},'templatetype':{'id':5,'entity':'tpo_template_type'},"
            + "'skssqq':'2026-11-01','skssqz':'2026-11-30','bqybtse':25}],"
            + "'tctb_declare_entry':[{'id':21,'sbbid':1,'taxtypes':'zzs','bqdybtse':40},{'id':22,'sbbid':2,'taxtypes':'xfs','bqdybtse':25}]},'steps':[";
    /**
     * Opening of a call into the pay impl package; each use appends the class name.
     */
    static final String SVC = "{'call':'kd.taxc.bdtaxr.business.pay.impl.";

    /** Declaring makes one pay record per declare entry (amount owed), paying marks it and the entry paid; cancelling deletes the records. */
    @Test
    public void maintainsPayRecords() {
        Map<String, Object> out = Scenarios.run(DATA + SVC + "DeferPayApplyService','method':'manualDeclare','args':[[1]]},"
                + SVC + "DeferPayApplyService','method':'manualPay','args':[[1]]}," + SVC + "MultiDeclarePayApplyService','method':'manualDeclare','args':[[2]]}]}");
        // One record per entry, in call order: return 1, then declaration 2.
        assertEquals("[1,2]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.sbbid")));
        assertEquals("[21,22]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.sbbentryid")));
        assertEquals("[\"zzs\",\"xfs\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.taxtype")));
        // Paid in full: paystatus 1, paid 40, remaining owed 0.
        assertEquals("1|40|0", JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].paystatus") + "|" + JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].sjje")
                + "|" + JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].syqjje"));
        // Declaration 2 is declared but not paid, so 25 remains owed.
        assertEquals("2|25", JSONPath.eval(out, "$.store.bdtaxr_pay_record[1].paystatus") + "|" + JSONPath.eval(out, "$.store.bdtaxr_pay_record[1].syqjje"));
        assertEquals("40|0", JSONPath.eval(out, "$.store.tctb_declare_entry[id=21][0].sjje") + "|" + JSONPath.eval(out, "$.store.tctb_declare_entry[id=21][0].qjje"));
        // The payment is also written to entry 21 and return 1: paid 40, owed 0.
        assertEquals("40|0", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].sjje") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[0].qjje"));
        out = Scenarios.run(DATA + SVC + "DeferPayApplyService','method':'manualDeclare','args':[[1]]}," + SVC + "DeferPayApplyService','method':'cancelDeclare','args':[[1]]}]}");
        // Cancelling the declaration marks its pay record deleted.
        assertEquals(true, JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].deleted"));
    }

    /** Paying a return without declare entries beside one with entries marks its pay record paid too. */
    @Test
    public void paysTheRecordOfAReturnWithoutEntries() {
        // Adds return 3, owing 15, with no declare entry.
        Map<String, Object> out = Scenarios.run(DATA.replace("'bqybtse':40}]", "'bqybtse':40},{'id':3,'billno':'SBB-3','org':{'id':100},'type':'zzsxgmnsr',"
                + "'skssqq':'2026-10-01','skssqz':'2026-12-31','bqybtse':15}]") + SVC + "DeferPayApplyService','method':'manualDeclare','args':[[1,3]]},"
                + SVC + "DeferPayApplyService','method':'manualPay','args':[[1,3]]}]}");
        // Two records, both paid: return 3 also gets a record and it is settled.
        assertEquals("[\"1\",\"1\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.paystatus")));
    }
}
