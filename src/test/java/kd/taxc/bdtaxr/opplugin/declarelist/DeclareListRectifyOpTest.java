/*
 * Rectifies 2.0 and 3.0 declarations on the shared void-test data and checks status, history, pay
 * record deletion and the result message. A second run turns declaration 1 into ccxws and checks
 * that a call is dispatched to tcret.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareListRectifyOpTest {
    /** Rectifying keeps a history copy, sets gzsb/editing, unaudits and deletes the unpaid pay records (2.0 and 3.0); ccxws tells tcret. */
    @Test
    public void rectifiesWithHistoryAndDeletesUnpaidRecords() {
        // Declaration 1 is rectified with a reason, and 3.0 declaration 2 is rectified without an
        // option.
        Map<String, Object> out = Scenarios.run(DeclareListInvalidOpTest.DATA + "{'operation':'rectify','entity':'tcvat_nsrxx','ids':[1],'option':{'msgInput':'更正'}},"
                + "{'operation':'rectify','entity':'tpo_declare_main_tsc','ids':[2]}]}");
        // versiontype moves from zcsb to gzsb while the declaration drops to billstatus A and
        // editing.
        assertEquals("A|editing|gzsb", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].billstatus") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[0].declarestatus")
                + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[0].versiontype"));
        assertEquals("A|gzsb", JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].billstatus") + "|" + JSONPath.eval(out, "$.store.tpo_declare_main_tsc[0].versiontype"));
        assertEquals("更正", JSONPath.eval(out, "$.store.bdtaxr_history_sbb[0].causedesc"));
        // Both unpaid pay records without vouchers are removed, 9 before 8.
        assertEquals("[9,8]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[deleted=true].id")));
        assertEquals("操作成功，“未缴款”且“未生成凭证”的税金缴纳单也已同步删除。", Scenarios.step(out, 1).get("message"));
        // The replace hits every 'type':'yhs' in DATA, so declarations 1 and 4 both become ccxws,
        // and only 1 is rectified.
        out = Scenarios.run(DeclareListInvalidOpTest.DATA.replace("'type':'yhs'", "'type':'ccxws'")
                + "{'operation':'rectify','entity':'tcvat_nsrxx','ids':[1]}]}");
        assertEquals(Boolean.TRUE, Scenarios.step(out, 0).get("success"));
        assertEquals("tcret.DraftWriteBackService.writeBackDeclareReportByField", JSONPath.eval(out, "$.dispatched[0].app") + "."
                + JSONPath.eval(out, "$.dispatched[0].service") + "." + JSONPath.eval(out, "$.dispatched[0].method"));
    }
}
