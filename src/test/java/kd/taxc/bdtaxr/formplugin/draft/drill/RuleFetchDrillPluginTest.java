/*
 * Opens the bdtaxr_rule_fetch_dialog drill for cell S1#3#1 in edit mode over one fetch summary
 * with two cards. It sets an adjustment on the second card, exports and saves, then checks the
 * details shown, the recalculated card total, the export target and the returnData.
 */
package kd.taxc.bdtaxr.formplugin.draft.drill;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class RuleFetchDrillPluginTest {
    /** The fetch drill shows the cell's cards and details; an adjustment recalculates the sums, export lists the cards, save returns them. */
    @Test
    public void adjustsCardAndReturnsSums() {
        // The placeholders are id, cardname, cardruleid, cardamount and details. %4$s repeats
        // cardamount as the starting cardtotalamount.
        String card = "{'id':%d,'cardname':'%s','cardruleid':%d,'cardrulename':'R','cardamount':%s,'cardadjustamount':0.0,'cardtotalamount':%4$s,"
                + "'adjustexplain':'','detailentryentity':[%s]}";
        // Card 311 holds 100 and one detail row, and card 312 holds 50 and no details. The edit
        // puts −10.5 on row 1.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'data':{'bdtaxr_rule_fetch_main':[{'id':3000000000,'templateid':7000000001,'org':100,"
                + "'skssqq':'2024-01-01','skssqz':'2024-01-31'}],'bdtaxr_rule_fetch_summary':[{'id':301,'rulefetchmainid':3000000000,'reportitem':'S1#3#1',"
                + "'originamount':150.0,'adjustamount':0.0,'lastamount':150.0,'ruletable':'T','ruleid':'R','ruleitem':'I','editentryentity':[],'cardentryentity':["
                + String.format(card, 311, "销项", 5100000001L, "100.0", "{'id':3111,'bizname':'发票','detailfetchamount':100.0,'filtercondition':'金额>0'}") + ","
                + String.format(card, 312, "进项", 5100000002L, "50.0", "") + "]}]},'steps':[{'form':'bdtaxr_rule_fetch_dialog',"
                + "'params':{'org':'100','skssqq':'2024-01-01','skssqz':'2024-01-31','templateId':7000000001,'cellid':'S1#3#1',"
                + "'operation':'edit'},'parent':{'form':'tcvat_declare_page','parent':{'form':'tcvat_declare_list'}},'events':[{'setValue':'cardadjustamount',"
                + "'value':-10.5,'row':1},{'operation':'export'},{'operation':'save'}]}]}"), 0);
        // The detail grid shows the first card's detail.
        assertEquals("发票", JSONPath.eval(s, "$.values.detailentryentity[0].bizname"));
        // Card 312's total is 50 + (−10.5) = 39.5.
        assertEquals(39.5, ((Number) JSONPath.eval(s, "$.values.cardentryentity[1].cardtotalamount")).doubleValue(), 1e-9);
        // Export opens a list of bdtaxr_rule_fetch_card.
        assertEquals("bdtaxr_rule_fetch_card", JSONPath.eval(s, "$.forms[0].billFormId"));
        // The sum is 100 + 39.5 = 139.5, returned as a string under the key adjustsumamout.
        assertEquals("139.5", JSONPath.eval(s, "$.returnData.adjustsumamout"));
        // The only adjustment made, −10.5, is the returned adjustamount.
        assertEquals("-10.5", JSONPath.eval(s, "$.returnData.adjustamount"));
        assertEquals(true, JSONPath.eval(s, "$.closed"));
    }
}
