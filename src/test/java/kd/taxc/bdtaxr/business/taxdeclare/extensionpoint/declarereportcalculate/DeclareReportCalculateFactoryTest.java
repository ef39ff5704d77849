/*
 * Checks the calculation hook of template type qysdsjb by running the declaration calculation task
 * on a template built in code. grid builds the scenario data, sheet a one-row sheet of key cells,
 * request the declaration request, and task runs the task and returns its data. json parses one
 * JSON-text entry of that data, and keys picks the cell keys out of key, formula pairs. The
 * BRANCHES pairs set branch shares and amounts, and the tests vary them to see which branch
 * amounts end up in resultData.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Runner;
import host.Scenarios;

/** The template type's calculation hook adjusts the data the declaration task calculated. */
public class DeclareReportCalculateFactoryTest {
    /**
     * Class name of the calculation task that task runs as a step.
     */
    public static final String TASK = "kd.taxc.bdtaxr.formplugin.taxdeclare.TaxDeclareCalTask";

    /**
     * A scenario: template 10 of the type with the sheets (spread "sheets" object; named style "s"), its calculation
     * formulas (cell key, formula pairs) and an audited tax main of org 100.
     */
    public static JSONObject grid(String type, String sheets, String... formulas) {
        // Template 10 has type id 5 and carries the given type number. The formula list starts
        // empty and is filled below. The tax main of org 100 is audited (status C) and enabled.
        JSONObject data = JSON.parseObject("{'bdtaxr_template_main':[{'id':10,'number':'T1','startdate':'2020-01-01',"
                + "'type':{'id':5,'number':'" + type + "'}}],'bdtaxr_formula_edit':[],'tctb_tax_main':[{'id':1,'orgid':{'id':100},"
                + "'status':'C','enable':'1','taxorg':{'id':7},'taxoffice':{'id':1},'registertype':{'id':1},'registertime':'2020-01-01',"
                + "'registeraddress':'a','codeandname':{'id':1},'actualaddress':'b','accountingstandards':{'id':1}}]}");
        // content_tag is stored as JSON text. Its named style s is the style that sheet gives
        // every cell.
        data.getJSONArray("bdtaxr_template_main").getJSONObject(0).put("content_tag",
                JSON.parseObject("{'namedStyles':[{'name':'s'}],'sheets':" + sheets + "}").toJSONString());
        JSONArray rows = data.getJSONArray("bdtaxr_formula_edit");
        // formulas is read in pairs, so an odd count throws at formulas[i + 1]. Row ids run 100,
        // 102 and so on, and templateid is the text "10".
        for (int i = 0; i < formulas.length; i += 2) {
            rows.add(new JSONObject().fluentPut("id", 100 + i).fluentPut("templateid", "10").fluentPut("formulatype", "1")
                    .fluentPut("formulakey", formulas[i]).fluentPut("formula", formulas[i + 1]));
        }
        // The returned scenario has user and data but no steps; task adds the steps.
        return new JSONObject().fluentPut("user", JSON.parseObject("{'id':1,'name':'u','orgId':100}")).fluentPut("data", data);
    }

    /** A sheet with one row of cells, each "${key}" in style "s". */
    public static String sheet(String name, int index, String... keys) {
        JSONObject row = new JSONObject();
        for (int i = 0; i < keys.length; i++) {
            // Cell i of row 0 binds to keys[i] through its "${key}" value.
            row.put(String.valueOf(i), new JSONObject().fluentPut("value", "${" + keys[i] + "}").fluentPut("style", "s"));
        }
        // Returns a 'name': {...} member, which callers wrap in braces with the other sheets.
        return "'" + name + "':" + new JSONObject().fluentPut("name", name).fluentPut("index", index)
                .fluentPut("data", new JSONObject().fluentPut("dataTable", new JSONObject().fluentPut("0", row)));
    }

    /** A declaration request of org 100 for 2024 Q1 to recalculate, as JSON text, with more properties (",'k':v"). */
    public static String request(String type, String more) {
        // more must start with a comma. Parsing and writing the text back gives valid JSON with
        // double quotes.
        return JSON.parseObject("{'orgId':100,'templateType':'" + type + "','skssqq':'2024-01-01','skssqz':'2024-03-31',"
                + "'refresh':true,'operation':'edit'" + more + "}").toJSONString();
    }

    /** Runs the declaration task of the grid scenario on the request (and more name, value params); gives its data. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> task(JSONObject scenario, String request, String... params) {
        JSONObject p = new JSONObject().fluentPut("declareRequest", request);
        // params is read as name, value pairs; an odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            p.put(params[i], params[i + 1]);
        }
        // Replaces any earlier steps with the single task step. The result is the data map of step
        // 0.
        scenario.put("steps", new JSONArray().fluentAdd(new JSONObject().fluentPut("task", TASK).fluentPut("params", p)));
        return (Map<String, Object>) Scenarios.step(Runner.run(scenario), 0).get("data");
    }

    public static JSONObject json(Map<String, Object> data, String key) {
        // The entry must hold JSON text, or the cast throws.
        return JSON.parseObject((String) data.get(key));
    }

    /**
     * Each cell's formula is a constant, and the names are quoted so they act as text. With share
     * 1, the branch amounts 100 exceed the head office's allotted branch amount 90.
     */
    private static final String[] BRANCHES = {"tccit_qysds_fzjgxx#15#fpbl", "1", "tccit_qysds_fzjgxx#15#fpse", "100",
        "tccit_qysds_zjgxx#1#fzjgftdsdse", "90", "tccit_qysds_zjgxx#1#ynsdse", "80", "tccit_qysds_zjgxx#1#zjgmc", "'HQ'",
        "tccit_qysds_fzjgxx_dyn#1#fpse", "100", "tccit_qysds_fzjgxx_dyn#1#fzjgmc", "'BR'"};

    @Test
    public void quarterlyCitMovesTheBranchTailDifferenceToTheFirstBranch() {
        JSONObject result = json(task(grid("qysdsjb", "{" + sheet("S1", 0, keys(BRANCHES)) + "}", BRANCHES),
                request("qysdsjb", "")), "resultData");
        // the head office is not among the branches: the shares (100) are corrected to its branch amount (90)
        assertEquals("90.0", result.getString("tccit_qysds_fzjgxx_dyn#1#fpse"));
        assertEquals("90.0", result.getString("tccit_qysds_fzjgxx#15#fpse"));

        // With the share lowered to 0.5, the dynamic branch amount is left at 100.
        String[] partShare = BRANCHES.clone();
        partShare[1] = "0.5";
        result = json(task(grid("qysdsjb", "{" + sheet("S1", 0, keys(partShare)) + "}", partShare),
                request("qysdsjb", "")), "resultData");
        assertEquals("100", result.getString("tccit_qysds_fzjgxx_dyn#1#fpse"));
    }

    @Test
    public void quarterlyCitWritesLargeBranchAmountsInPlainNotation() {
        // Indices 3, 5 and 11 are the values of fzjgxx#15#fpse, zjgxx#1#fzjgftdsdse and
        // fzjgxx_dyn#1#fpse. They are raised to 20000000, 18000000 and 20000000.
        String[] large = BRANCHES.clone();
        large[3] = "20000000";
        large[5] = "18000000";
        large[11] = "20000000";
        JSONObject result = json(task(grid("qysdsjb", "{" + sheet("S1", 0, keys(large)) + "}", large),
                request("qysdsjb", "")), "resultData");
        // Both branch amounts are corrected to 18000000 and written as plain digits.
        assertEquals("18000000|18000000", result.getString("tccit_qysds_fzjgxx_dyn#1#fpse") + "|" + result.getString("tccit_qysds_fzjgxx#15#fpse"));
    }

    public static String[] keys(String[] pairs) {
        // Half the length of pairs, so an odd length drops its last element.
        String[] keys = new String[pairs.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = pairs[2 * i];
        }
        return keys;
    }
}
