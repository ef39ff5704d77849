/*
 * From the tcsd_yhs_declare_list list, run with TaxDeclareQueryListPlugin, applies for deferral on
 * two selected declarations. The applicant keeps one of them in the bdtaxr_select_sbb_dialog and
 * saves. The test checks the pay record stored for that declaration and the fields set on it.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeferPayDialogPluginTest {
    /** From the list, deferral is applied for the declaration kept in the select dialog: one pay record, the declaration flagged. */
    @Test
    public void appliesDeferralForSelectedDeclaration() {
        // The first %d gives the id, which %1$d reuses in the billno, and the last %d gives
        // bqybtse. So row(1,1000) is SB1 with 1000, and row(2,400) is SB2 with 400.
        String row = "{'id':%d,'billno':'SB%1$d','type':'yhs','nsrsbh':'91310000X','org':{'id':100,'name':'华东公司'},'skssqq':'2024-01-01','skssqz':'2024-01-31',"
                + "'taxlimit':'month','declarestatus':'declared','paystatus':'unpaid','billstatus':'C','bqybtse':%d,'deferpayapply':false}";
        // Only the second row is kept in the select dialog before syhjzc and yhjkbl are set and
        // the dialog is saved.
        Map<String, Object> out = Scenarios.run("{'data':{'tcvat_nsrxx':[" + String.format(row, 1, 1000) + "," + String.format(row, 2, 400) + "],"
                + "'tctb_tax_main':[{'id':50,'orgid':{'id':100},'taxorg':{'id':100,'unifiedsocialcode':'91310000X'},'taxoffice':{'id':7},'status':'C','enable':'1'}]},"
                + "'steps':[{'form':'tcsd_yhs_declare_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.querylist.TaxDeclareQueryListPlugin'],"
                + "'params':{'billFormId':'tcvat_nsrxx','taxtype':'yhs'},'events':[{'select':[1,2]},{'operation':'applydeferpay'},{'inForm':'bdtaxr_deferpay_dialog',"
                + "'events':[{'itemClick':'choose'},{'inForm':'bdtaxr_select_sbb_dialog','events':[{'select':[1],'entry':'entryentity'},{'click':'btok'}]},"
                + "{'setValue':'syhjzc','value':'1'},{'setValue':'yhjkbl','value':1.0},{'operation':'save'}]}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("保存成功", JSONPath.eval(s, "$.messages[0].text"));
        // The list selection of ids 1 and 2 reaches the select dialog as row indexes 0 and 1.
        assertEquals("[0,1]", String.valueOf(JSONPath.eval(s, "$.forms[0].view.forms[0].params.selectRows")).replace(" ", ""));
        // Two declarations were selected on the list, but only the one kept in the dialog gets a
        // record.
        assertEquals(1, JSONPath.eval(out, "$.store.bdtaxr_pay_record.size()"));
        Map<?, ?> rec = (Map<?, ?>) JSONPath.eval(out, "$.store.bdtaxr_pay_record[0]");
        assertEquals("SB2", rec.get("sbbno"));
        // The amount is SB2's bqybtse of 400 times the yhjkbl of 1.0.
        assertEquals(400, ((Number) rec.get("yjje")).doubleValue(), 0.001);
        assertEquals("2024-05-15", String.valueOf(rec.get("deadline")));
        assertEquals("2", rec.get("paystatus"));
        assertEquals(true, JSONPath.eval(out, "$.store.tcvat_nsrxx[0].deferpayapply"));
        // The updated declaration is read at index 0, so its id is asserted to confirm it is
        // declaration 2.
        assertEquals(2L, JSONPath.eval(out, "$.store.tcvat_nsrxx[0].id"));
        // The whole 400 of declaration 2 is expected in qjje.
        assertEquals("400", String.valueOf(JSONPath.eval(out, "$.store.tcvat_nsrxx[0].qjje")));
    }
}
