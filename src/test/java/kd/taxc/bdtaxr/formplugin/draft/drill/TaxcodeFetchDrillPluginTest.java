/*
 * Opens bdtaxr_rule_fetch_taxcode for cell TAB1#1#ynse over two bdtaxr_tax_details rows. It checks
 * that the second range is shown, with its rate as a fraction, and that minimumtax is hidden.
 */
package kd.taxc.bdtaxr.formplugin.draft.drill;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxcodeFetchDrillPluginTest {
    /** The rate drill shows the cell's rate ranges as fractions and hides the minimum tax; its caption is the rate type. */
    @Test
    public void showsRateRanges() {
        // The placeholders are id, range and an integer taxrate.
        String d = "{'id':%d,'templateid':7000000001,'reportkey':'TAB1#1#ynse','skssqq':'2024-01-01','skssqz':'2024-12-31','orgid':100,'datastatus':'0',"
                + "'range':'%s','taxrate':%d,'taxcodetype':{'id':1},'taxratetype':{'id':2,'name':'累进税率'}}";
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'data':{'bdtaxr_tax_details':[" + String.format(d, 95, "0-100万", 5) + ","
                + String.format(d, 96, "100万以上", 10) + "]},'steps':[{'form':'bdtaxr_rule_fetch_taxcode','params':{'templateId':7000000001,'org':100,"
                + "'skssqq':'2024-01-01','skssqz':'2024-12-31','cellid':'TAB1#1#ynse','operation':'edit'}}]}"), 0);
        assertEquals("100万以上", JSONPath.eval(s, "$.values.detailentryentity[1].range"));
        // The stored rate of 10 is shown as 0.1, which is 10 divided by 100.
        assertEquals(0.1, ((Number) JSONPath.eval(s, "$.values.detailentryentity[1].taxrate")).doubleValue(), 1e-9);
        assertEquals(false, JSONPath.eval(s, "$.visible.minimumtax"));
    }
}
