/*
 * Drives BillTaxConfigsEdit on stored config 1 through entry selections, F7 clicks, two setting
 * dialogs and their close callbacks, a save, and a confirmed country change. It then checks the
 * step's recorded messages, opened forms, values and visibility, and the saved record in the
 * store. The meta block declares the fields of sal_invoice and of the config form that these
 * events touch.
 */
package kd.taxc.bdtaxr.formplugin.billtaxconfigs;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BillTaxConfigsEditTest {
    /** F7 and setting dialogs get the source bill; returned conditions are saved; a country change clears the entries. */
    @Test
    public void editsAndSavesConfig() {
        // Product row 1, id 12, has no productsource, so its F7 and productsetting events come
        // first and each give one message. Row 0 carries sal_invoice and opens the real dialogs.
        // The country then moves from 1 to 2, the country with an enabled bastax_drccountry
        // record, and the confirm answers Yes.
        Map<String, Object> out = Scenarios.run("{'meta':{'sal_invoice':{'fields':{'billno':{'type':'text','name':'Bill no'}}},'bdtaxr_billtaxconfigs':{'fields':{"
                + "'number':'text','country':{'type':'basedata','entity':'bd_country'},'callbill':{'type':'basedata','entity':'bos_entityobject'},'callcondition':'text','callconditionjson':'text',"
                + "'callcondition_entity':{'type':'entry','fields':{'condition':'text'}},'product_entity':{'type':'entry','fields':{'productsource':{'type':'basedata','entity':'bos_entityobject'},"
                + "'productfield':{'type':'basedata','entity':'bdtaxr_bill_fields'},'productcondition':'text','productconditionjson':'text'}}}}},"
                + "'data':{'bd_country':[{'id':1,'number':'CN','name':'China'},{'id':2,'number':'SG','name':'Singapore'}],'bos_entityobject':[{'id':'sal_invoice','number':'sal_invoice','name':'Invoice'}],"
                + "'bastax_drccountry':[{'id':5,'country':{'id':2},'status':'C','enable':'1','startdate':'2020-01-01'}],'bdtaxr_billtaxconfigs':[{'id':1,'number':'CFG1','country':{'id':1},"
                + "'callbill':{'id':'sal_invoice'},'callcondition':'A','callconditionjson':'[]','product_entity':[{'id':11,'productsource':{'id':'sal_invoice'}},{'id':12}]}]},"
                + "'steps':[{'form':'bdtaxr_billtaxconfigs','pk':1,'plugins':['kd.taxc.bdtaxr.formplugin.billtaxconfigs.BillTaxConfigsEdit'],'events':["
                + "{'select':[1],'entry':'product_entity'},{'f7':'productfield','row':1},{'operation':'productsetting'},{'select':[0],'entry':'product_entity'},{'f7':'productfield','row':0},"
                + "{'operation':'productsetting'},{'closedCallBack':'productsetting','returnData':{'callcondition':'Bill no = X','callconditionjson':'[1]'}},"
                + "{'operation':'callcondition_settting'},{'closedCallBack':'callcondition_settting','returnData':{'callcondition':'Bill no is null','callconditionjson':'[2]'}},"
                + "{'operation':'save'},{'setValue':'country','value':2},{'confirm':'country','result':'Yes'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // The messages come in event order: the F7 on row 1 first, then productsetting on row 1.
        assertEquals("[\"请选择业务要素来源！\",\"请先选择业务要素来源！\"]", JSONPath.eval(s, "$.messages[*].text").toString());
        // forms[0] is the F7 list opened for row 0, which receives that row's source bill.
        assertEquals("sal_invoice", JSONPath.eval(s, "$.forms[0].params.billNumber"));
        // forms[1] is the productsetting dialog.
        assertEquals("bdtaxr_billtax_filter", JSONPath.eval(s, "$.forms[1].formId"));
        // forms[2] is the callcondition dialog, which receives the stored callconditionjson "[]".
        assertEquals("[]", JSONPath.eval(s, "$.forms[2].params.callconditionjson"));
        Object saved = JSONPath.eval(out, "$.store.bdtaxr_billtaxconfigs[0]");
        // The productsetting callback text is written to the selected row 0.
        assertEquals("Bill no = X", JSONPath.eval(saved, "$.product_entity[0].productcondition"));
        // The callcondition callback replaces the header JSON, from [] to [2].
        assertEquals("[2]", JSONPath.eval(saved, "$.callconditionjson"));
        // The callcondition text is also expected as the first row of callcondition_entity.
        assertEquals("Bill no is null", JSONPath.eval(saved, "$.callcondition_entity[0].condition"));
        // After the country change is confirmed, no product rows are left.
        assertEquals(0, JSONPath.eval(s, "$.values.product_entity.size()"));
        // After the change to country 2, specific_tab is expected to be visible.
        assertEquals(Boolean.TRUE, JSONPath.eval(s, "$.visible.specific_tab"));
    }
}
