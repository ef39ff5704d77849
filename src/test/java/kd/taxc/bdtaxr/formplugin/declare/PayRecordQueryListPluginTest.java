/*
 * Drives the tcret_pay_record_list list with PayRecordQueryListPlugin over declaration 1, which
 * owes 1000 and has two deferral parts: record 11 with 300 and record 12 with 700. Each test picks
 * a menu and events through run, then checks confirms, messages, queued messages and the store.
 * Covered are cancelling a deferral, paying and unpaying one part, listing by menu with late fees,
 * and moving a rounding difference between the parts.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class PayRecordQueryListPluginTest {
    /**
     * The placeholders are id, taxtype, yjje, jkbl, paystatus and extra field text. %1$d repeats
     * the id in billno and, followed by 1, in the entry id, so 11 gives 111. %3$s repeats yjje in
     * syqjje and in the entry amounts.
     */
    static final String PR = "{'id':%d,'billno':'PR%1$d','sbbno':'SB1','sbbid':'1','sbbentryid':0,'taxtype':'%s','nsrtype':'yhs','org':{'id':100,'name':'华东公司'},"
            + "'skssqq':'2024-01-01','skssqz':'2024-01-31','yjje':%s,'jkbl':%s,'sjje':0,'syqjje':%3$s,'paystatus':'%s','deadline':'2024-02-15',%s'billstatus':'C',"
            + "'isvoucher':'0','isdelay':'0','gsznj':0.0,'paydate':'2024-02-25','entryentity':[{'id':%1$d1,'taxitem':'yhs','yjjemx':%3$s,'sjjemx':0,'syqjjemx':%3$s}]}";
    /**
     * %s lets a test append more records after parts 11 and 12. Only these two parts carry an
     * operatetime.
     */
    static final String DATA = "'data':{'tcvat_nsrxx':[{'id':1,'billno':'SB1','type':'yhs','org':{'id':100},'skssqq':'2024-01-01','skssqz':'2024-01-31',"
            + "'declarestatus':'declared','paystatus':'unpaid','billstatus':'C','bqybtse':1000,'deferpayapply':true,'sjje':0,'qjje':1000}],'bdtaxr_pay_record':["
            + String.format(PR, 11, "yhs", "300", "0.3", "2", "'operatetime':'2024-02-01',") + ","
            + String.format(PR, 12, "yhs", "700", "0.7", "2", "'operatetime':'2024-02-01',") + "%s]}";

    /**
     * The more text fills DATA's %s, menu is passed as the list param, and events make up the
     * single step.
     */
    static Map<String, Object> run(String more, String menu, String events) {
        return Scenarios.run("{" + String.format(DATA, more) + ",'steps':[{'form':'tcret_pay_record_list','plugins':['kd.taxc.bdtaxr.formplugin.declare."
                + "PayRecordQueryListPlugin'],'params':{'billFormId':'bdtaxr_pay_record','menu':'" + menu + "'},'events':[" + events + "]}]}");
    }

    /** Cancelling the deferral deletes both parts, clears the flag and makes the plain pay record again. */
    @Test
    public void cancelsDeferral() {
        // Both parts are selected, and the cancel is confirmed.
        Map<String, Object> out = run("", "defer", "{'select':[11,12]},{'operation':'unapply'},{'confirm':'unapply'}");
        assertEquals("确认取消缓缴申请？", JSONPath.eval(Scenarios.step(out, 0), "$.confirms[0].message"));
        assertEquals(true, JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].deleted"));
        assertEquals(true, JSONPath.eval(out, "$.store.bdtaxr_pay_record[1].deleted"));
        // The new record at index 2 carries 1000, the sum 300 + 700 of the deleted parts.
        assertEquals("1000", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[2].yjje")));
        assertEquals(false, JSONPath.eval(out, "$.store.tcvat_nsrxx[0].deferpayapply"));
    }

    /** Paying one part makes the declaration part-paid with its date; cancelling the payment makes it unpaid again. */
    @Test
    public void paysAndCancelsPayment() {
        // Record 11 is paid with date 2024-02-10 and then selected again for unpay.
        Map<String, Object> out = run("", "defer", "{'select':[11]},{'operation':'pay'},{'confirm':'pay'},{'closedCallBack':'payDateConfirm',"
                + "'returnData':'2024-02-10','date':true},{'select':[11]},{'operation':'unpay'}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("已选择1条待缴款记录，应缴金额合计为300.00元，是否确认缴款？", JSONPath.eval(s, "$.confirms[0].message"));
        assertEquals("确认缴款成功。", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("取消缴款成功。", JSONPath.eval(s, "$.messages[1].text"));
        // The first queued message holds the declaration's new part-paid state and the pay date.
        String paid = (String) JSONPath.eval(out, "$.mq[0].message");
        assertTrue(paid, paid.contains("\"paystatus\":\"partpaid\"") && paid.contains("\"paydate\":\"2024-02-10\""));
        // The second queued message is the CANCELPAY event sent by unpay.
        assertTrue((String) JSONPath.eval(out, "$.mq[1].message"), ((String) JSONPath.eval(out, "$.mq[1].message")).contains("\"event\":\"CANCELPAY\""));
        assertEquals("2", JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].paystatus"));
        // Once the only payment is cancelled, the declaration is expected to return to unpaid.
        assertEquals("unpaid", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].paystatus"));
    }

    /** The pay menu shows this app's tax types with late fees; the defer menu only deferral records. */
    @Test
    public void listsRecordsByMenuWithLateFees() {
        // Record 13 is yhs with 1000 and paystatus 1, and has no operatetime. Record 14 is zzs
        // with 5.
        String more = "," + String.format(PR, 13, "yhs", "1000", "1", "1", "") + "," + String.format(PR, 14, "zzs", "5", "1", "1", "");
        Map<String, Object> pay = Scenarios.step(run(more, "pay", ""), 0);
        // The pay menu lists 11, 12 and 13, but not 14 of tax type zzs.
        assertEquals("[11,12,13]", String.valueOf(JSONPath.eval(pay, "$.controls.billlistap.rows.id")).replace(" ", ""));
        // Record 13 is stored with gsznj 0.0 and isdelay 0. With its 1000 paid ten days after the
        // deadline, the list is expected to show 5.00 and 1.
        assertEquals("5.00", JSONPath.eval(pay, "$.controls.billlistap.rows[2].gsznj"));
        assertEquals("1", JSONPath.eval(pay, "$.controls.billlistap.rows[2].isdelay"));
        assertEquals(false, JSONPath.eval(pay, "$.visible.applypay"));
        Map<String, Object> defer = Scenarios.step(run(more, "defer", ""), 0);
        // The defer menu drops 13 and keeps only the two parts.
        assertEquals("[11,12]", String.valueOf(JSONPath.eval(defer, "$.controls.billlistap.rows.id")).replace(" ", ""));
        assertEquals(false, JSONPath.eval(defer, "$.visible.genvoucher"));
    }

    /** Adjusting the amount of one deferral part moves the difference to the other part. */
    @Test
    public void adjustsRoundingBetweenParts() {
        // The yjje link on row 0 opens the edit dialog, whose callback returns 300.01.
        Map<String, Object> out = run("", "defer", "{'hyperLink':'yjje','row':0},{'closedCallBack':'yjjeUpdate','returnData':300.01}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("bdtaxr_deferpay_yjje_edit", JSONPath.eval(s, "$.forms[0].formId"));
        // The dialog is given the other part's 700.
        assertEquals(700L, ((Number) JSONPath.eval(s, "$.forms[0].params.otheryjje")).longValue());
        assertEquals("300.01", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[0].yjje")));
        // The difference moves to the other part: 700 − 0.01 = 699.99, so the total stays 1000.
        assertEquals("699.99", String.valueOf(JSONPath.eval(out, "$.store.bdtaxr_pay_record[1].yjje")));
    }
}
