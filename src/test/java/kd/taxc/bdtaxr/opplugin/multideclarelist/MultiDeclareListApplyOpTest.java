/*
 * Runs three apply steps on declarations of template type 5. Record 1 is audited and has nothing
 * due, so it becomes declared and nopay. Record 2 is unaudited and is refused. Record 3 goes
 * through MultiDeclareListApplyOp on the totf list, becomes declared and gets a pay record.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MultiDeclareListApplyOpTest {
    /**
     * This is the common scenario prefix: user and org 100, plus template type 5, whose number
     * totf_cjrjybzj the pay record's entry is expected to carry as taxitem.
     */
    static final String HEAD = "{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
            + "'tpo_template_type':[{'id':5,'number':'totf_cjrjybzj','name':'残保金'}],";

    /**
     * Builds one declaration under org 100 and template type 5 for the year 2026, unpaid, with the
     * given statuses and due amount; billno is "S" followed by the id, e.g. decl(3, ...) gives S3.
     */
    static String decl(int id, String billstatus, String declarestatus, int bqybtse) {
        return "{'id':" + id + ",'billno':'S" + id + "','org':{'id':100},'templatetype':{'id':5,'entity':'tpo_template_type'},"
                + "'skssqq':'2026-01-01','skssqz':'2026-12-31','billstatus':'" + billstatus + "','declarestatus':'" + declarestatus
                + "','paystatus':'unpaid','bqybtse':" + bqybtse + "}";
    }

    /** Manual declaration marks audited drafts declared (nopay when nothing is due), refuses unaudited ones, and on a totf list makes the pay record. */
    @Test
    public void declaresAuditedAndCreatesPayRecordForTotf() {
        // Record 1 is audited with 0 due, record 2 is unaudited (A) with 9 due, and record 3 is
        // audited after a failed declaration with 120 due. Only the third step names the plug-in
        // and runs on the totf list entity.
        Map<String, Object> out = Scenarios.run(HEAD + "'tpo_declare_main_tsc':[" + decl(1, "C", "editing", 0) + "," + decl(2, "A", "editing", 9)
                + "," + decl(3, "C", "declarefailed", 120) + "]},'steps':["
                + "{'operation':'apply','entity':'tpo_declare_main_tsc','ids':[1]},{'operation':'apply','entity':'tpo_declare_main_tsc','ids':[2]},"
                + "{'operation':'apply','entity':'totf_jybz_declare_query','ids':[3],'plugins':['" + MultiDeclareListApplyOp.class.getName() + "']}]}");
        // paystatus is nopay because record 1's bqybtse is 0.
        assertEquals("declared|nopay|0", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[id=1][0].declarestatus") + "|"
                + JSONPath.eval(out, "$.store.tpo_declare_main_tsc[id=1][0].paystatus") + "|" + JSONPath.eval(out, "$.store.tpo_declare_main_tsc[id=1][0].declaremethod"));
        assertEquals(false, Scenarios.step(out, 1).get("success"));
        assertTrue(String.valueOf(Scenarios.step(out, 1).get("message")).startsWith("已审核的申报表才能提交申报: 华东公司"));
        assertEquals("declared", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[id=3][0].declarestatus"));
        // sbbid [3] shows a single pay record, which belongs to record 3; its yjje of 120 is that
        // record's bqybtse.
        assertEquals("[3]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record.sbbid")));
        assertEquals(120, ((Number) JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].yjje")).intValue());
        assertEquals("totf_cjrjybzj", JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].entryentity[0].taxitem"));
    }
}
