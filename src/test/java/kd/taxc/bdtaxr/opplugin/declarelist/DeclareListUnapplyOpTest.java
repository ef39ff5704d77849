/*
 * Cancels three manual declarations, two 2.0 and one 3.0, and checks their status, the deleted pay
 * records and the refusal when a pay record has a voucher.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareListUnapplyOpTest {
    /** Cancelling a manual declaration (2.0 and 3.0) sets it back to editing/unpaid and deletes its pay records; a voucher blocks it. */
    @Test
    public void cancelsDeclarationAndDeletesPayRecords() {
        // Declarations 1 and 4 (2.0) and 3 (3.0) are all audited, declared and unpaid, and 1 has a
        // declaration date. Pay records 7 and 9 have no voucher, but record 10 for declaration 4
        // has isvoucher '1'. The steps cancel 1, 3 and 4 in that order.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tpo_template_type':[{'id':5,'number':'xfsjfj','name':'消费税'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'yhs','skssqq':'2026-10-01','skssqz':'2026-12-31','billstatus':'C',"
                + "'declarestatus':'declared','paystatus':'unpaid','declaretype':'0','sbrq':'2027-01-05','deferpayapply':false},"
                + "{'id':4,'billno':'SBB-4','org':{'id':100},'type':'yhs','skssqq':'2026-07-01','skssqz':'2026-09-30','billstatus':'C',"
                + "'declarestatus':'declared','paystatus':'unpaid','declaretype':'0','deferpayapply':false}],"
                + "'tpo_declare_main_tsc':[{'id':3,'billno':'S3','org':{'id':100},'templatetype':{'id':5,'entity':'tpo_template_type'},"
                + "'skssqq':'2026-11-01','skssqz':'2026-11-30','billstatus':'C','declarestatus':'declared','paystatus':'unpaid','declaremethod':'0'}],"
                + "'bdtaxr_pay_record':[{'id':7,'sbbid':'1','paystatus':'2','isvoucher':'0'},{'id':9,'sbbid':'3','paystatus':'2','isvoucher':'0'},"
                + "{'id':10,'sbbid':'4','paystatus':'2','isvoucher':'1'}]},'steps':["
                + "{'operation':'cancelapply','entity':'tcvat_nsrxx','ids':[1]},{'operation':'cancelapply','entity':'tpo_declare_main_tsc','ids':[3]},"
                + "{'operation':'cancelapply','entity':'tcvat_nsrxx','ids':[4]}]}");
        // Besides the status reset, the declaration date sbrq is cleared.
        assertEquals("editing|unpaid|null", JSONPath.eval(out, "$.store.tcvat_nsrxx[id=1][0].declarestatus") + "|"
                + JSONPath.eval(out, "$.store.tcvat_nsrxx[id=1][0].paystatus") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[id=1][0].sbrq"));
        assertEquals("editing", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].declarestatus"));
        // Record 10 is not in the list because its declaration's cancel was refused.
        assertEquals("[7,9]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[deleted=true].id")));
        // Step 2 is the cancel of declaration 4, which is blocked by record 10's voucher.
        assertTrue(String.valueOf(Scenarios.step(out, 2).get("message")).startsWith("只有未生成凭证且未缴款的数据可进行取消申报操作"));
        // The refused declaration 4 was never written to the store.
        assertEquals(null, JSONPath.eval(out, "$.store.tcvat_nsrxx[id=4][0]"));
    }
}
