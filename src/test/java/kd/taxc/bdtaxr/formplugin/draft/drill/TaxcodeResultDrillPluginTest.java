/*
 * Opens bdtaxr_taxcodedetail_pop for cell TAB1#1#ynse in read mode over two result records that
 * differ only in datastatus. It checks which record's intervals fill the list box, which item is
 * active, and the date text shown for it.
 */
package kd.taxc.bdtaxr.formplugin.draft.drill;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxcodeResultDrillPluginTest {
    /** The result drill lists the cell's calculation results (read data only) and shows the first one's interval. */
    @Test
    public void listsResultsOfCell() {
        // %1$d repeats the id in the entry ids and names, so id 9 gives entries 91 and 92 named
        // 上半年9 and 下半年9.
        String res = "{'id':%d,'templateid':7000000001,'reportkey':'TAB1#1#ynse','skssqq':'2024-01-01','skssqz':'2024-12-31','orgid':100,'datastatus':'%s',"
                + "'entryentity':[{'id':%1$d1,'resultname':'上半年%1$d','intervalstartdate':'2024-01-01','intervalenddate':'2024-06-30'},"
                + "{'id':%1$d2,'resultname':'下半年%1$d','intervalstartdate':'2024-07-01','intervalenddate':'2024-12-31'}]}";
        // Record 9 has datastatus 1 and record 8 has datastatus 0.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{'data':{'bdtaxr_taxcode_result':[" + String.format(res, 9, "1") + ","
                + String.format(res, 8, "0") + "]},'steps':[{'form':'bdtaxr_taxcodedetail_pop','params':{'templateId':7000000001,'org':100,"
                + "'skssqq':'2024-01-01','skssqz':'2024-12-31','cellid':'TAB1#1#ynse','operation':'read'}}]}"), 0);
        // Only record 9's entries are listed, with ids given as strings.
        assertEquals("[{\"id\":\"91\",\"name\":\"上半年9\"},{\"id\":\"92\",\"name\":\"下半年9\"}]",
                com.alibaba.fastjson.JSON.toJSONString(JSONPath.eval(s, "$.controls.listboxap.items")));
        assertEquals("91", JSONPath.eval(s, "$.controls.listboxap.activeItem"));
        // The active entry's start and end dates are joined by 至.
        assertEquals("2024-01-01至2024-06-30", JSONPath.eval(s, "$.controls.intervaldate.text"));
    }
}
