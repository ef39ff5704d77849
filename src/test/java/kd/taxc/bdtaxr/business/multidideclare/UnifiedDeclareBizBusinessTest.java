/*
 * Checks UnifiedDeclareBizBusiness running work across a 3.0 declaration (11) and a 2.0 return
 * (12) of the same org and period: list operations, the data-lock check and payment confirmation.
 * run gives both records the chosen bill status, seeds one pay record for each and a lock on 11.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class UnifiedDeclareBizBusinessTest {
    static final String C = "{'call':'kd.taxc.bdtaxr.business.multidideclare.UnifiedDeclareBizBusiness','method':";
    /**
     * Org and October 2026 period shared by both records.
     */
    static final String PERIOD = "'org':{'id':100,'name':'华东公司'},'skssqq':'2026-10-01','skssqz':'2026-10-31'";

    static Map<String, Object> run(String status, String steps) {
        return Scenarios.run("{'data':{'tpo_model':[{'id':7,'number':'TSC001','name':'m'}],"
                + "'tpo_declare_main_tsc':[{'id':11,'billno':'SB-1','billstatus':'" + status + "','declarestatus':'declared','paystatus':'unpaid','templatetype':{'id':'zzsybnsr','number':'zzsybnsr'}," + PERIOD + "}],"
                + "'tcvat_nsrxx':[{'id':12,'billno':'SB-2','billstatus':'" + status + "','declarestatus':'declared','paystatus':'unpaid','type':'zzsybnsr'," + PERIOD + "}],"
                + "'bdtaxr_pay_record':[{'id':1,'sbbid':'11','paystatus':'2','yjje':100},{'id':2,'sbbid':'12','paystatus':'2','yjje':50}],"
                + "'bos_datalock':[{'id':1,'objectid':'11','entitykey':'tpo_declare_main_tsc','user':{'id':5,'name':'张三'}}]},'steps':[" + steps + "]}");
    }

    /** A list operation runs on the 3.0 and the 2.0 proxy, syncs 2.0 into the 3.0 table; locks are reported. */
    @Test
    public void operationRunsOnBothModelsAndLocksAreReported() {
        // Audits both from status B, reads the 3.0 table rows other than 11, then checks locks on
        // both ids.
        Map<String, Object> out = run("B", C + "'executeOperate','args':['audit',[11,12],null]},"
                + "{'sqlQuery':'SELECT fsourcebillid,fbillno,fbillstatus FROM t_tpo_declare_main_tsc WHERE fid <> 11'}," + C + "'checkMutex','args':[['11','12']]}");
        assertEquals("[11, 12]", String.valueOf(JSONPath.eval(out, "$.steps[0].successPkIds")));
        assertEquals("C", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].billstatus"));
        assertEquals("C", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].billstatus"));
        // The 2.0 return is mirrored into the 3.0 table under its source bill id with the new bill
        // status C.
        assertEquals("12|SB-2|C", JSONPath.eval(out, "$.steps[1][0].fsourcebillid") + "|" + JSONPath.eval(out, "$.steps[1][0].fbillno")
                + "|" + JSONPath.eval(out, "$.steps[1][0].fbillstatus"));
        // Only 11 is locked, so one message, ending in CRLF, names the lock holder and bill
        // number.
        assertEquals("[张三正在编辑SB-1记录，请稍后再试或联系系统管理员。\r\n]", String.valueOf(JSONPath.eval(out, "$.steps[2]")));
    }

    /** Confirming payment with a date marks both versions paid and settles their pay records; 3.0 sends MQ. */
    @Test
    public void payMarksPaidAndSettlesPayRecords() {
        Map<String, Object> out = run("C", C + "'pay','args':[[11,12],'2026-11-15']}");
        for (String e : new String[] {"tpo_declare_main_tsc", "tcvat_nsrxx"}) {
            Object d = JSONPath.eval(out, "$.store." + e + "[0]");
            // The entity name is the assertion message so a failure shows which model differs.
            assertEquals(e, "paid|0|2026-11-15", JSONPath.eval(d, "$.paystatus") + "|" + JSONPath.eval(d, "$.paytype") + "|" + JSONPath.eval(d, "$.paydate"));
        }
        assertEquals("[\"1\",\"1\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.paystatus")));
        // Each paid amount equals its owed yjje, 100 and 50.
        assertEquals("[100,50]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.sjje")));
        // The first MQ message is the PAY event for the 3.0 declaration 11.
        assertTrue(String.valueOf(JSONPath.eval(out, "$.mq[0].message")).contains("\"event\":\"PAY\",\"org\":100,\"paystatus\":\"paid\",\"sbbid\":\"11\""));
    }
}
