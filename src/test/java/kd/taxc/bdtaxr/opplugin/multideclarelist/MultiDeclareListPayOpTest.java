/*
 * Runs the pay operation on three declared VAT declarations. Record 1's org belongs to a VAT
 * summary group, so it gets the "fzybhz:" branch warning. Record 2 is already paid and is refused.
 * Record 3 belongs to an org outside the group and passes.
 */
package kd.taxc.bdtaxr.opplugin.multideclarelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import host.Scenarios;

public class MultiDeclareListPayOpTest {
    /** 3.0: a branch of a VAT group gets the "fzybhz:" warning, a paid declaration is refused, a declared unpaid one passes. */
    @Test
    public void warnsForGroupBranchAndChecksStatus() {
        // These are the common fields: org 100, template type 5 (zzsybnsr), October 2026, audited
        // and declared. For record 3 the org id is swapped to 101.
        String d = "'org':{'id':100},'templatetype':{'id':5,'entity':'tpo_template_type'},'skssqq':'2026-10-01','skssqz':'2026-10-31','billstatus':'C','declarestatus':'declared'";
        // The group row lists only org 100 (taxtype zzs, summaryway 2, effective from 2020-01-01),
        // so record 3's org 101 is not in it.
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tpo_template_type':[{'id':5,'number':'zzsybnsr','name':'增值税'}],'tpo_declare_main_tsc':[{'id':1," + d + ",'paystatus':'unpaid'},"
                + "{'id':2," + d + ",'paystatus':'paid'},{'id':3," + d.replace("'id':100", "'id':101") + ",'paystatus':'unpaid'}],'tctb_org_group_latest':[{'id':9,'taxtype':'zzs','summaryway':'2','billstatus':'C','status':'2',"
                + "'effectdate':'2020-01-01','orgrow':[{'id':91,'orgid':100}]}]},'steps':[{'operation':'pay','entity':'tpo_declare_main_tsc','ids':[1]},"
                + "{'operation':'pay','entity':'tpo_declare_main_tsc','ids':[2]},{'operation':'pay','entity':'tpo_declare_main_tsc','ids':[3]}]}");
        // The message is trimmed before comparison; it gives the org name and the declaration's
        // period.
        assertEquals("fzybhz:华东公司 2026-10-01 至 2026-10-31 为增值税汇总纳税的分支机构，税款由总机构汇总缴纳。",
                String.valueOf(Scenarios.step(out, 0).get("message")).trim());
        assertTrue(String.valueOf(Scenarios.step(out, 1).get("message")).startsWith("只有缴款状态为未缴款、缴款失败的数据可确认缴款"));
        // Record 3 is unpaid and its org 101 is outside the group, so the step succeeds.
        assertEquals(true, Scenarios.step(out, 2).get("success"));
    }
}
