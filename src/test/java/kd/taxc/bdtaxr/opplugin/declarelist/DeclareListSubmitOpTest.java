/*
 * Runs submit, audit, unaudit and a two-row submit on the 2.0 declare list. It checks the
 * resulting bill status, the operation log, the dispatched sync call and the refusal messages.
 */
package kd.taxc.bdtaxr.opplugin.declarelist;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclareListSubmitOpTest {
    /**
     * 2.0: submit/audit on the declare list move the tcvat_nsrxx status; unaudit of a declared one is refused with its reason;
     * of a batch only the rows in the wrong status are refused.
     */
    @Test
    public void listOpsMoveDeclarationStatus() {
        // Declaration 1 is saved (A), 2 is audited and declared (C), 3 is saved (A), and 4 is
        // already submitted (B). The steps submit then audit 1, unaudit 2, and submit 3 and 4
        // together.
        Map<String, Object> out = Scenarios.run("{'user':{'id':1,'name':'u','orgId':100},'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'yhs','skssqq':'2026-10-01','skssqz':'2026-12-31','billstatus':'A'},"
                + "{'id':2,'billno':'SBB-2','org':{'id':100},'type':'yhs','skssqq':'2026-07-01','skssqz':'2026-09-30','billstatus':'C','declarestatus':'declared'},"
                + "{'id':3,'billno':'SBB-3','org':{'id':100},'type':'yhs','skssqq':'2026-04-01','skssqz':'2026-06-30','billstatus':'A'},"
                + "{'id':4,'billno':'SBB-4','org':{'id':100},'type':'yhs','skssqq':'2026-01-01','skssqz':'2026-03-31','billstatus':'B'}]},"
                + "'steps':[{'operation':'submit','entity':'tcvat_zzs_declare_list','ids':[1]},{'operation':'audit','entity':'tcvat_zzs_declare_list','ids':[1]},"
                + "{'operation':'unaudit','entity':'tcvat_zzs_declare_list','ids':[2]},{'operation':'submit','entity':'tcvat_zzs_declare_list','ids':[3,4]}]}");
        assertEquals(true, Scenarios.step(out, 1).get("success"));
        assertEquals("C", JSONPath.eval(out, "$.store.tcvat_nsrxx[id=1][0].billstatus"));
        // The log has three entries: submit and audit for 1, then submit for 3. The refused
        // unaudit and the refused row 4 log nothing.
        assertEquals("[\"提交\",\"审核\",\"提交\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_operate_log.opname")));
        assertEquals("tccit.MbksTaxbookSyncService", JSONPath.eval(out, "$.dispatched[0].app") + "." + JSONPath.eval(out, "$.dispatched[0].service"));
        assertEquals(false, Scenarios.step(out, 2).get("success"));
        // The period in the message is the year and month of skssqq.
        assertEquals("“华东公司”组织“2026-07”属期申报表已提交申报，不能反审核。", Scenarios.step(out, 2).get("message"));
        // Declaration 2 is absent from the store because the refused unaudit wrote nothing.
        assertEquals(null, JSONPath.eval(out, "$.store.tcvat_nsrxx[id=2][0]"));
        // In the batch, 3 moves to B while 4 is refused and stays unwritten.
        assertEquals("B|null", JSONPath.eval(out, "$.store.tcvat_nsrxx[id=3][0].billstatus") + "|" + JSONPath.eval(out, "$.store.tcvat_nsrxx[id=4][0]"));
        // The refusal names only declaration 4's period.
        assertEquals("“华东公司”组织“2026-01”属期申报表已提交审批，请勿重复操作。", Scenarios.step(out, 3).get("message"));
    }
}
