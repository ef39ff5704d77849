/*
 * Chains five pay-record upgrades in order over two SQL-seeded records and then reads the filled
 * header columns. Later upgrades rely on values set by earlier ones, such as the org, so the step
 * order matters. The query result sits at step index 5.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import host.Scenarios;

public class PayRecordUpgradeServiceTest {
    /**
     * Prefix for an upgrade step. Each use appends a class simple name and closes the object with
     * "'}".
     */
    static final String UP = "{'upgrade':'kd.taxc.bdtaxr.formplugin.upgradeservice.";

    /** The header upgrades fill org, period (of the tcret entry for tcret taxes), tax office, pay no, declaration no, deadline and deferral operator. */
    @Test
    public void backFillsPayRecordHeader() {
        // Both records point to ccxws declaration 1, which carries org 100, tax authority 800 and
        // a full-year period. Record 5 is fcs with tcret entry 21, deferral 44 and a pay date.
        // Record 6 is zzs with no entry, no deferral and no pay date.
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],'bos_user':[{'id':9,'number':'u9','name':'张三'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'ccxws','nsrsbh':'91310000XX','skssqq':'2026-01-01','skssqz':'2026-12-31',"
                + "'taxauthority':{'id':800,'entity':'bd_taxoffice'}}],'tctb_tax_main':[{'id':600,'taxorg':{'id':700,'entity':'bastax_taxorg',"
                + "'unifiedsocialcode':'91310000XX'},'taxoffice':{'id':800,'entity':'bd_taxoffice'}}],'bd_taxoffice':[{'id':800,'number':'TO1','name':'税务局'}],"
                + "'bdtaxr_deferpay_apply':[{'id':44,'billno':'HJ1','operator':{'id':9,'entity':'bos_user'},'operatetime':'2026-05-06 10:00:00'}],"
                + "'tcret_ccxws_zb_hb':[{'id':21,'sbbid':'1','startdate':'2026-07-01','enddate':'2026-09-30'}]},"
                + "'sql':['INSERT INTO t_bdtaxr_pay_record (fid,fssbbid,ftaxtype,fsbbentryid,forgid,fhjsqid,fpaydate) VALUES (5,\\'1\\',\\'fcs\\',21,0,44,\\'2027-01-10\\'),"
                + "(6,\\'1\\',\\'zzs\\',0,0,0,NULL)'],'steps':[" + UP + "PayRecordUpgradeService'}," + UP + "PayRecordPaynoUpgradeService'},"
                + UP + "PayRecordSbbnoUpgradeService'}," + UP + "PayRecordPayDateUpgradeService'}," + UP + "PayRecordDeferUpgradePlugin'},"
                + "{'sqlQuery':'select fid,forgid,fsssq,ftaxauthority,fpayno,fsbbno,fentrydate,fdeadline,foperator from t_bdtaxr_pay_record order by fid'}]}");
        List<?> rows = (List<?>) ((List<?>) out.get("steps")).get(5);
        // Record 5 takes its period from tcret entry 21, written as year-month-day with Chinese
        // unit characters and joined by a hyphen. Its entry date comes from fpaydate and its
        // operator 9 from deferral 44. Pay numbers get sequential six-digit suffixes.
        assertEquals("{fid=5, forgid=100, fsssq=2026年07月01日-2026年09月30日, ftaxauthority=800, fpayno=BDTAXR_PAY_RECORD-000001, fsbbno=SBB-1, "
                + "fentrydate=2027-01-10 00:00:00.0, fdeadline=2027-01-15 00:00:00.0, foperator=9}", String.valueOf(rows.get(0)));
        // Record 6 falls back to the declaration's period and has no entry date or operator. It
        // still gets the same deadline, so the deadline does not depend on fpaydate.
        assertEquals("{fid=6, forgid=100, fsssq=2026年01月01日-2026年12月31日, ftaxauthority=800, fpayno=BDTAXR_PAY_RECORD-000002, fsbbno=SBB-1, "
                + "fentrydate=null, fdeadline=2027-01-15 00:00:00.0, foperator=null}", String.valueOf(rows.get(1)));
    }
}
