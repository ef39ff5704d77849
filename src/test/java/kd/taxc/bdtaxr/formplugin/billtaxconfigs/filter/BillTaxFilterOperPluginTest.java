/*
 * Opens bdtaxr_billtax_filter three times in one scenario: with no params, with billNumber
 * sal_invoice while condition rows are edited, and with a stored condition JSON. It checks the
 * cancel reason, the required-cell message, the combo assist list, and the condition text and JSON
 * given back as returnData.
 */
package kd.taxc.bdtaxr.formplugin.billtaxconfigs.filter;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BillTaxFilterOperPluginTest {
    /**
     * OPEN leaves the params object open so each step can append more params and close it itself.
     */
    static final String OPEN = "{'form':'bdtaxr_billtax_filter','params':{'billNumber':'sal_invoice'";

    /** Condition rows (combo values picked from the assist list) become the returned JSON and text; required cells checked. */
    @Test
    public void returnsConditionJsonAndText() {
        // In step 1, row 0 is fully set with logic 1, but row 1 only gets field 13, so the first
        // btnok fails. Clicking row 1's value cell for the combo field opens the assist list. The
        // pick then fills row 1, and its right bracket is set before the second btnok. Step 2
        // reopens the form with one stored row: field 13 with condition 2, is null.
        Map<String, Object> out = Scenarios.run("{'meta':{'sal_invoice':{'fields':{'billno':{'type':'text','name':'Bill no'},'invoicetype':{'type':'combo','name':'Type','items':{'1':'Special','2':'Plain'}}}},"
                + "'bdtaxr_billtax_filter':{'fields':{'entryentity':{'type':'entry','fields':{'leftbracket':'text','field':{'type':'basedata','entity':'bdtaxr_bill_fields'},"
                + "'condition':{'type':'basedata','entity':'bdtaxr_comparetype'},'value':'text','truevalue':'text','rightbracket':'text','logic':'text','fieldtype':'text'}}}}},"
                + "'data':{'bdtaxr_comparetype':[{'id':1,'number':'=','name':'等于'},{'id':2,'number':'is null','name':'为空'}],"
                + "'bdtaxr_bill_fields':[{'id':11,'billnumber':'sal_invoice','number':'billno','name':'Bill no'},{'id':13,'billnumber':'sal_invoice','number':'invoicetype','name':'Type'}]},"
                + "'steps':[{'form':'bdtaxr_billtax_filter','events':[]}," + OPEN + "},'events':[{'operation':'newentry'},{'operation':'newentry'},"
                + "{'setValue':'leftbracket','value':'(','row':0},{'setValue':'field','value':11,'row':0},{'setValue':'value','value':'FP001','row':0},{'setValue':'logic','value':'1','row':0},"
                + "{'setValue':'field','value':13,'row':1},{'click':'btnok'},{'cellClick':'entryentity','field':'value','row':1},"
                + "{'closedCallBack':'settingCombo#1','selectedRows':[1000001],'entity':'bdtaxr_combo_assist'},{'setValue':'rightbracket','value':')','row':1},{'click':'btnok'}]},"
                + OPEN + ",'callconditionjson':\"[{'leftBracket':'(','field':13,'conditon':2,'conditonNumber':'is null','value':[''],'valueCn':'','rightBracket':')'}]\"},"
                + "'events':[{'click':'btnok'}]}]}");
        // Without a billNumber the first open is cancelled with this message.
        assertEquals("请匹配单据编码。", JSONPath.eval(Scenarios.step(out, 0), "$.cancelled"));
        Map<String, Object> s = Scenarios.step(out, 1);
        // Row index 1 is reported as row 2.
        assertEquals("第2行有必填内容未设置。", JSONPath.eval(s, "$.messages[0].text"));
        // The assist list rows are the combo keys 1 and 2 from the sal_invoice meta.
        assertEquals("[\"1\",\"2\"]", JSONPath.eval(s, "$.forms[0].view.controls.billlistap.rows[*].number").toString());
        // Fields and combo values appear by name, so invoicetype value 1 shows as Special, and
        // logic 1 joins the two rows.
        assertEquals("(Bill no 等于 FP001 或者 Type 等于 Special)", JSONPath.eval(s, "$.returnData.callcondition"));
        // In the JSON, row 1's value is kept as the combo key "1" inside an array.
        assertEquals("[\"1\"]", JSONPath.eval(JSON.parse((String) JSONPath.eval(s, "$.returnData.callconditionjson")), "$[1].value").toString());
        // With is null no value text is written, leaving a space before the closing bracket.
        assertEquals("(Type 为空 )", JSONPath.eval(Scenarios.step(out, 2), "$.returnData.callcondition"));
        // The value cell of row 0 is disabled for the is null condition.
        assertEquals(Boolean.FALSE, JSONPath.eval(Scenarios.step(out, 2), "$.enable['value#0']"));
    }
}
