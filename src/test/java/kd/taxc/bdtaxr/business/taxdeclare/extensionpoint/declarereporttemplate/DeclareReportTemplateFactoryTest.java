package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate;

import static org.junit.Assert.assertEquals;
import static kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactoryTest.*;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** The template type's template hook locks cells by the data when the declaration grid shows a sheet. */
public class DeclareReportTemplateFactoryTest {
    @Test
    public void consumptionTaxSurchargeLocksTheReductionCellsOfNonPilotEnterprises() {
        // S2 at index 1 holds the two cells under test, in row 0 of its rowList.
        JSONObject scenario = grid("xfsjfj", "{" + sheet("S1", 0, "xfsthirdrow#1#x") + ","
                + sheet("S2", 1, "xfsfourthrow#xfszzsybnsr", "xfscswhjss#xfsjzbl") + "}");
        // The selectSheet data "1" picks the sheet at index 1, which is the one read back below.
        scenario.put("steps", JSON.parseArray("[{'form':'bdtaxr_declare','params':{'declareRequestData':" + JSON.toJSONString(
                request("xfsjfj", "")) + "},'events':[{'customEvent':'selectSheet','args':'{\"data\":\"1\"}'}]}]"));
        // Converting the step to JSON lets the control data be navigated with getJSONObject.
        JSONObject out = (JSONObject) JSON.toJSON(Scenarios.step(Runner.run(scenario), 0));
        JSONArray cells = out.getJSONObject("controls").getJSONObject("customcontrolap").getJSONObject("data")
                .getJSONArray("template").getJSONObject(1).getJSONArray("rowList").getJSONArray(0);
        // not a small-scale taxpayer: the general-taxpayer cell stays open; not a pilot enterprise: its cells are locked
        assertEquals(Boolean.FALSE, cells.getJSONObject(0).getJSONObject("style").getBoolean("locked"));
        assertEquals(Boolean.TRUE, cells.getJSONObject(1).getJSONObject("style").getBoolean("locked"));
    }
}
