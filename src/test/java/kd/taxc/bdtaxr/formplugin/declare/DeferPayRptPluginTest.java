/*
 * Opens tcsd_deferpay_rpt with DeferPayRptPlugin over declaration 1, its two unpaid deferral
 * records, and three report rows, one of another declaration type. It then pays the first listed
 * row through the confirm and pay-date callback and checks the listed rows, the prompt, and the
 * updated record and declaration.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeferPayRptPluginTest {
    /** The deferral report lists this app's declaration types; paying a row pays its record and part-pays the declaration. */
    @Test
    public void listsDeferralsAndPaysSelectedRow() {
        // The four placeholders are id, type, yjje and jkbl. All rows point to declaration 1 with
        // paystatus 2.
        String row = "{'id':%d,'sbbid':1,'type':'%s','taxtypes':'','org':{'id':100,'name':'华东公司'},'skssqq':'2024-01-01','skssqz':'2024-01-31',"
                + "'yjje':%s,'jkbl':%s,'paystatus':'2'}";
        // Declaration 1 owes 1000, split into records 11 (300) and 12 (700). Report row 13 has
        // type qysdsjb.
        Map<String, Object> out = Scenarios.run("{'data':{'tcvat_nsrxx':[{'id':1,'billno':'SB1','type':'yhs','org':{'id':100},'skssqq':'2024-01-01',"
                + "'skssqz':'2024-01-31','declarestatus':'declared','paystatus':'unpaid','bqybtse':1000,'deferpayapply':true}],'bdtaxr_pay_record':["
                + "{'id':11,'sbbid':'1','taxtype':'yhs','yjje':300,'sjje':0,'syqjje':300,'paystatus':'2'},{'id':12,'sbbid':'1','taxtype':'yhs','yjje':700,"
                + "'sjje':0,'syqjje':700,'paystatus':'2'}],'bdtaxr_deferpay_rpt':[" + String.format(row, 11, "yhs", "300", "0.3") + ","
                + String.format(row, 12, "yhs", "700", "0.7") + "," + String.format(row, 13, "qysdsjb", "5", "1") + "]},'steps':[{'form':'tcsd_deferpay_rpt',"
                + "'plugins':['kd.taxc.bdtaxr.formplugin.declare.DeferPayRptPlugin'],'params':{'entity':'bdtaxr_deferpay_rpt'},'events':[{'select':[0],"
                + "'entry':'reportlistap'},{'operation':'pay'},{'confirm':'pay'},{'closedCallBack':'payDateConfirm','returnData':'2024-02-10','date':true}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // Row 13 of type qysdsjb is not listed, which leaves rows 11 and 12.
        assertEquals("[11,12]", String.valueOf(JSONPath.eval(s, "$.controls.reportlistap.rows.id")).replace(" ", ""));
        // The type column shows a display name in place of the code yhs.
        assertEquals("印花税申报表", JSONPath.eval(s, "$.controls.reportlistap.rows[0].type"));
        // Only row 0 is selected, so the total is record 11's 300, shown with two decimals.
        assertEquals("已选择1条待缴款记录，应缴金额合计为300.00元，是否确认缴款？", JSONPath.eval(s, "$.confirms[0].message"));
        // Record 11 is expected to take paystatus 1 and the date given by the payDateConfirm
        // callback.
        assertEquals("1", JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].paystatus"));
        assertEquals("2024-02-10", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].paydate")));
        assertEquals("partpaid", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].paystatus"));
        // The amount left on the declaration is 1000 minus the 300 paid, which is 700.
        assertEquals("700", String.valueOf(JSONPath.eval(out, "$.store.tcvat_nsrxx[0].qjje")));
    }
}
