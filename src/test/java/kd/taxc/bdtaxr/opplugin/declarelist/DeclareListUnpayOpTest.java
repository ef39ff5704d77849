/*
 * Cancels manual payments on 2.0 and 3.0 declarations and checks the declaration status, the
 * header and entry amounts of the pay records, and the refusal of a non-manual payment.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareListUnpayOpTest {
    /** Cancelling a manual payment (2.0 and 3.0) sets the declaration unpaid (its other fields kept) and its pay records back to unpaid; electronic payments are refused. */
    @Test
    public void cancelsManualPayment() {
        // Shared tail for the three declarations: same org and period, audited, declared, paid,
        // with 30 due.
        String d = "'org':{'id':100},'skssqq':'2026-10-01','skssqz':'2026-10-31','billstatus':'C','declarestatus':'declared','paystatus':'paid','bqybtse':30";
        // Declarations 1 and 2 have paytype '0', and declaration 4 has '1'. Pay record 7 is fully
        // paid with one detail entry 71, while record 8 has a header only and no syqjje. The steps
        // cancel 1, 2 and 4.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tpo_template_type':[{'id':5,'number':'xfsjfj','name':'消费税'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','type':'yhs','paytype':'0','deferpayapply':false,'nsrmc':'华东公司'," + d + "},"
                + "{'id':4,'billno':'SBB-4','type':'yhs','paytype':'1','deferpayapply':false," + d + "}],"
                + "'tpo_declare_main_tsc':[{'id':2,'billno':'S2','templatetype':{'id':5,'entity':'tpo_template_type'},'paytype':'0'," + d + "}],"
                + "'bdtaxr_pay_record':[{'id':7,'sbbid':'1','sbbentryid':0,'paystatus':'1','yjje':30,'sjje':30,'syqjje':0,"
                + "'entryentity':[{'id':71,'yjjemx':30,'sjjemx':30,'syqjjemx':0}]},{'id':8,'sbbid':'2','sbbentryid':0,'paystatus':'1','yjje':30,'sjje':30}]},"
                + "'steps':[{'operation':'cancelpay','entity':'tcvat_nsrxx','ids':[1]},{'operation':'cancelpay','entity':'tpo_declare_main_tsc','ids':[2]},"
                + "{'operation':'cancelpay','entity':'tcvat_nsrxx','ids':[4]}]}");
        // nsrmc survives the update, which shows that only the pay status was rewritten.
        assertEquals("unpaid|unpaid|华东公司", JSONPath.eval(out, "$.store.tcvat_nsrxx[id=1][0].paystatus") + "|"
                + JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].paystatus") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[id=1][0].nsrmc"));
        // Both paid records ('1') become '2'. Declaration 4 has no record here, so the list has
        // only two.
        assertEquals("[\"2\",\"2\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.paystatus")));
        // Entry 71 moves its 30 from paid to owed: sjjemx becomes 0 and syqjjemx becomes 30.
        assertEquals("0|30", JSONPath.eval(out, "$.store.bdtaxr_pay_record[id=7][0].entryentity[0].sjjemx") + "|"
                + JSONPath.eval(out, "$.store.bdtaxr_pay_record[id=7][0].entryentity[0].syqjjemx"));
        // Record 8 has no entries, so the owed 30 is written on its header.
        assertEquals(30, ((Number) JSONPath.eval(out, "$.store.bdtaxr_pay_record[id=8][0].syqjje")).intValue());
        // Declaration 4 is refused because its paytype is '1'.
        assertTrue(String.valueOf(Scenarios.step(out, 2).get("message")).startsWith("只有缴款方式为手工缴款的数据可取消缴款"));
    }
}
