/*
 * Drives the filter-condition form through scripted scenarios and checks what it returns. Each
 * test hands Scenarios.run one spec holding field metadata ('meta'), seed records ('data') and
 * form steps with their UI events ('steps'). Scenarios.step then yields one step's result, which
 * the assertions read with fastjson JSONPath.
 */
package kd.taxc.bdtaxr.formplugin.rule;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BillFilterOperPluginTest {
    /** The grid offers the source's filter fields with their business names; the entered condition comes back as JSON and text. */
    @Test
    public void returnsFilterValueAndDescription() {
        // Shared opening of both steps, left open after entityId: the first step closes its params
        // with '}' at once, while the second first adds a preset filterJson.
        String open = "{'form':'tctb_filtercondition','params':{'entityNumber':'sim_vatinvoice','entityId':10000000009";
        // Only datasource entries of table 10000000009 with wherestate '1' become columns, so
        // entry 4 of table 8 (remark) is never offered. Row 0 opens a bracket and carries logic
        // '1', and row 1 closes the bracket.
        Map<String, Object> out = Scenarios.run("{'meta':{'sim_vatinvoice':{'fields':{'billno':{'type':'text','name':'Bill no'},'amount':{'type':'decimal','name':'Amount'},"
                + "'buyer':{'type':'basedata','entity':'bd_customer','name':'Buyer'},'remark':'text'}},'bd_customer':{'fields':{'number':{'type':'text','name':'Code'},'name':'text'}}},"
                + "'data':{'bdtaxr_datasource_entry':[{'id':1,'tableid':10000000009,'wherestate':'1','fieldname':'billno','bizsubname':'发票号'},"
                + "{'id':2,'tableid':10000000009,'wherestate':'1','fieldname':'buyer','bizsubname':'购方'},{'id':3,'tableid':10000000009,'wherestate':'1','fieldname':'amount','bizsubname':'金额'},"
                + "{'id':4,'tableid':8,'wherestate':'1','fieldname':'remark','bizsubname':'x'}]},'steps':[" + open + "},'events':[{'filterRows':'filtergridap','rows':["
                + "{'leftBracket':'(','fieldName':'billno','compareType':'60','value':[{'value':'FP'}],'logic':'1'},{'fieldName':'amount','compareType':'67','value':[{'value':'100'}],"
                + "'rightBracket':')'},{'fieldName':'buyer.number','compareType':'17','value':[{'value':'C1'},{'value':'C2'}]}]},{'click':'btnok'}]},"
                + open + ",'filterJson':\"{'filterRow':[{'compareType':'83','fieldName':'amount','value':[{'value':'5'}]}]}\"},'events':[{'click':'btnok'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // Direct fields take their bizsubname. The base-data field buyer is expanded into
        // bd_customer's fields, each captioned as buyer's meta name plus the sub-field's meta
        // name. The sub-field name has no meta name, so its key is used, giving Buyername.
        assertEquals("[\"金额\",\"发票号\",\"BuyerCode\",\"Buyername\"]", JSONPath.eval(s, "$.controls.filtergridap.filterColumns[*].fieldCaption").toString());
        // Row 0's logic '1' joins with OR inside the brackets, the row without logic joins with
        // AND, and the last row's two values are joined by ';'.
        assertEquals("(发票号 以……开始 FP OR 金额 等于 100) AND BuyerCode 在……中 C1;C2", JSONPath.eval(s, "$.returnData.filterdescription"));
        // filtervalue is itself a JSON string, so it is parsed before the third row's second value
        // is read.
        assertEquals("C2", JSONPath.eval(com.alibaba.fastjson.JSON.parse((String) JSONPath.eval(s, "$.returnData.filtervalue")),
                "$.filterRow[2].value[1].value"));
        // Pressing OK without edits returns the preset filterJson's single row as text.
        assertEquals("金额 不等于 5", JSONPath.eval(Scenarios.step(out, 1), "$.returnData.filterdescription"));
    }

    /**
     * The invoice-type selection list of a condition opens with the types that the condition holds selected; a list of records
     * with an invoice type selects only those of the types that the source entity allows (sim_vatinvoice: not 99).
     */
    @Test
    public void invoiceTypeListShowsConditionTypesSelected() {
        // In this step template, %1$s is the base-data field and %2$s and %3$s are the two numbers
        // in its row's values. filterF7 then opens the selection list for that field on row 0.
        String step = "{'form':'tctb_filtercondition','params':{'entityNumber':'sim_vatinvoice'},'events':[{'filterRows':'filtergridap','rows':[{'fieldName':"
                + "'%1$s.number','compareType':'17','value':[{'value':'%2$s'},{'value':'%3$s'}]}]},{'filterF7':'filtergridap','field':'%1$s.number','row':0}]}";
        Map<String, Object> out = Scenarios.run("{'meta':{'sim_vatinvoice':{'fields':{'invoicetype':{'type':'basedata','entity':'bd_invoicetype'},"
                + "'orig':{'type':'basedata','entity':'sim_original'}}},'sim_original':{'fields':{'invoicetype':{'type':'basedata','entity':'bd_invoicetype'}}}},"
                + "'data':{'bd_invoicetype':[{'id':51,'number':'01'},{'id':52,'number':'04'},{'id':53,'number':'10'},{'id':54,'number':'99'}],'sim_original':["
                + "{'id':61,'number':'A','invoicetype':{'id':51}},{'id':62,'number':'B','invoicetype':{'id':54}}]},'steps':["
                + String.format(step, "invoicetype", "01", "10") + "," + String.format(step, "orig", "A", "B") + "]}");
        assertEquals("bd_invoicetype", JSONPath.eval(Scenarios.step(out, 0), "$.forms[0].billFormId"));
        // 51 and 53 are the ids of numbers 01 and 10.
        assertEquals("[51, 53]", JSONPath.eval(Scenarios.step(out, 0), "$.forms[0].view.controls.billlistap.selected").toString());
        // Of sim_original records A and B, only 61 is selected, because 62 carries invoice type
        // 54, the '99' one.
        assertEquals("[61]", JSONPath.eval(Scenarios.step(out, 1), "$.forms[0].view.controls.billlistap.selected").toString());
    }
}
