/*
 * Checks that template type qysdsjb hides sheet A06779 until a bill for it exists. The same
 * scenario runs twice, before and after an A06779 bill row is added for declaration 500. Each run
 * compares the sheetIdNames of the HTML template that the task builds.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide;

import static org.junit.Assert.assertEquals;
import static kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactoryTest.*;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** The template type's hide hook drops sheets from the template the declaration task builds. */
public class DeclareReportHideFactoryTest {
    @Test
    public void quarterlyCitHidesSheetA06779UntilItsBillExists() {
        // S1 sits at index 0 and A06779 at index 1, and those indexes are the keys of the expected
        // sheetIdNames JSON.
        String sheets = "{" + sheet("S1", 0, "tccit_qysds_zjgxx#1#ynsdse") + "," + sheet("A06779", 1, "x#1#y") + "}";
        JSONObject scenario = grid("qysdsjb", sheets);
        scenario.getJSONObject("data").put("tcvat_nsrxx", JSON.parseArray("[{'id':500,'org':{'id':100}}]"));
        assertEquals("{\"0\":\"S1\"}", sheetNames(scenario));

        // The bill's sbbid is the string '500', which matches the id 500 passed in the request, so
        // the second run also keeps index 1.
        scenario.getJSONObject("data").put("tccit_qysds_a06779_bill", JSON.parseArray("[{'id':1,'sbbid':'500'}]"));
        assertEquals("{\"0\":\"S1\",\"1\":\"A06779\"}", sheetNames(scenario));
    }

    /**
     * Each call builds a fresh task from the scenario as it stands, so the second assertion sees
     * the bill that was just added.
     */
    private static String sheetNames(JSONObject scenario) {
        return json(task(scenario, request("qysdsjb", ",'id':500")), "htmlTemplate").getString("sheetIdNames");
    }
}
