/*
 * Runs PayRecordFjsfSplitUpgradePlugin as an upgrade step over pay records, declarations,
 * surcharge sheet rows and deferral applications, then checks the store. An fjsf record with a
 * declaration id is deleted and replaced by three records. Their amounts come from the surcharge
 * rows of that declaration, and the record's deferral application is deleted and cloned for them.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class PayRecordFjsfSplitUpgradePluginTest {
    /** An fjsf pay record becomes three (city tax, education surcharges) of its org, taxpayer type and period, with the amounts of the surcharge sheet; its deferral is cloned. */
    @Test
    public void splitsFjsfRecordIntoThreeTaxes() {
        // Surcharge rows 1, 2 and 3 of declaration 1 carry 7, 3 and 2. Record 6 is a zzs record
        // and is not deleted.
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'zzsybnsr'}],"
                + "'tcvat_sb_fjsf':[{'id':31,'sbbid':'1','ewblxh':'1','bqybtse':7},{'id':32,'sbbid':'1','ewblxh':'2','bqybtse':3},{'id':33,'sbbid':'1','ewblxh':'3','bqybtse':2}],"
                + "'bdtaxr_deferpay_apply':[{'id':44,'applyno':'HJ1','sbbid':'1','operatetime':'2026-05-06 10:00:00'}],"
                + "'bdtaxr_pay_record':[{'id':5,'billno':'P5','org':{'id':100},'nsrtype':'ybnsr','skssqq':'2026-04-01','sbbid':'1','sbbentryid':0,'taxtype':'fjsf','jkbl':1,'paystatus':'1',"
                + "'hjsqid':44,'yjje':12},"
                + "{'id':6,'billno':'P6','sbbid':'1','taxtype':'zzs','yjje':50}]},'steps':[{'upgrade':'kd.taxc.bdtaxr.formplugin.upgradeservice.PayRecordFjsfSplitUpgradePlugin'}]}");
        assertEquals("[5]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[deleted=true].id")));
        // id>6 leaves out records 5 and 6, keeping only the new ones. They follow surcharge rows
        // 1, 2 and 3 as cswhjss, jyffj and dfjyfj, and copy org 100, ybnsr and the period start of
        // record 5.
        assertEquals("[\"cswhjss\",\"jyffj\",\"dfjyfj\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[id>6].taxtype")));
        assertEquals("[7.00,3.00,2.00]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[id>6].sjje")));
        assertEquals("[100,100,100]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[id>6].org.id")));
        assertEquals("[\"ybnsr\",\"ybnsr\",\"ybnsr\"]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[id>6].nsrtype")));
        assertEquals("2026-04-01", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[id>6].skssqq[2]")));
        assertEquals("[44]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_deferpay_apply[deleted=true].id")));
        // Application 44 is deleted, and every new record's hjsqid equals the id of its clone.
        assertEquals(String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_deferpay_apply[id>44].id")),
                String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[id>6].hjsqid")));
    }

    /** An fjsf pay record without a declaration id is skipped; the others are still split. */
    @Test
    public void skipsRecordWithoutDeclarationId() {
        // Record 4 has an empty sbbid and stays undeleted. Only surcharge row 1 exists, so record
        // 5 splits into yjje 7.00 and 0.00 for the two missing rows.
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'tcvat_nsrxx':[{'id':1,'billno':'SBB-1','org':{'id':100},'type':'zzsybnsr'}],'tcvat_sb_fjsf':[{'id':31,'sbbid':'1','ewblxh':'1','bqybtse':7}],"
                + "'bdtaxr_pay_record':[{'id':4,'billno':'P4','sbbid':'','taxtype':'fjsf','jkbl':1,'paystatus':'0'},"
                + "{'id':5,'billno':'P5','sbbid':'1','taxtype':'fjsf','jkbl':1,'paystatus':'1','yjje':7}]},'steps':[{'upgrade':'kd.taxc.bdtaxr.formplugin.upgradeservice.PayRecordFjsfSplitUpgradePlugin'}]}");
        assertEquals("[5]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[deleted=true].id")));
        // id>5 leaves out records 4 and 5 and keeps the three new ones.
        assertEquals("[7.00,0.00,0.00]", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[id>5].yjje")));
    }
}
