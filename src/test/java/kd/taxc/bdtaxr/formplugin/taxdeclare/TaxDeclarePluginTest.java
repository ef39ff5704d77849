/*
 * Drives the 2.0 declaration page and its re-fetch task through scripted scenarios on one
 * template. The template has a fetch formula, a dependent formula, a check formula and one dynamic
 * row. grid() wraps the request REQ and an event list into the single page step. Tests alter that
 * text by string replacement and read step 0 with JSONPath or cell(). DATA, q, grid and cell are
 * also used by MultiDeclarePluginTest.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TaxDeclarePluginTest {
    /** A 2.0 template: xse = 100, bqynse = xse * 0.13 (checked < 20), a dynamic row tcvat_ybnsr_jsxm#2 (code, amount). */
    static final String DATA = q("{'user':{'id':1,'name':'u','orgId':100},'data':{'tctb_tax_main':[{'id':1,'orgid':{'id':100,'name':'华东公司'},"
            + "'status':'C','enable':'1','registeraddress':'a','registertime':'2020-01-01','actualaddress':'b','taxoffice':{'id':1},"
            + "'registertype':{'id':1},'codeandname':{'id':1},'accountingstandards':{'id':1},'taxorg':{'id':5,'org':{'id':100,'name':'华东公司'}}}],"
            + "'bdtaxr_template_type':[{'id':10,'number':'qtsf','maintable':'tcvat_nsrxx','entryentity':[{'id':11,'entityid':'tcvat_nsrxx'},"
            + "{'id':12,'entityid':'tcvat_ybnsr_jsxm'}]}],'bdtaxr_template_main':[{'id':1,'number':'T1','name':'模板','type':{'id':10},"
            + "'content_tag':'{`sheets`:{`S1`:{`name`:`S1`,`index`:0,`rowCount`:3,`columnCount`:2,`data`:{`dataTable`:{"
            + "`0`:{`0`:{`value`:`销售额`},`1`:{`value`:`${tcvat_nsrxx#1#xse}`}},`1`:{`0`:{`value`:`税额`},`1`:{`value`:`${tcvat_nsrxx#1#bqynse}`}},"
            + "`2`:{`0`:{`value`:`${tcvat_ybnsr_jsxm#2#code}`},`1`:{`value`:`${tcvat_ybnsr_jsxm#2#amount}`}}}}}}}'}],"
            + "'bdtaxr_template_dynrow':[{'id':5,'template_id':1,'dynrow_no':'tcvat_ybnsr_jsxm#2','start_row':'2','enable':'1','seq_no':1}],"
            + "'bdtaxr_formula_edit':[{'id':31,'templateid':'1','formulatype':'1','formulakey':'tcvat_nsrxx#1#xse','formula':'100'},"
            + "{'id':32,'templateid':'1','formulatype':'1','formulakey':'tcvat_nsrxx#1#bqynse','formula':'{Q[tcvat_nsrxx#1#xse]}*0.13'},"
            + "{'id':33,'templateid':'1','formulatype':'2','formulakey':'tcvat_nsrxx#1#bqynse','formula':'{Q[tcvat_nsrxx#1#bqynse]}<20',"
            + "'title':'税额过大','content':'税额不得超过20'}]},'steps':[");
    /**
     * REQ is left without its closing brace so callers can append fields first: grid closes it
     * with "}", and the re-fetch test adds metaDataMap.
     */
    static final String REQ = "{`id`:900,`orgId`:100,`templateType`:`qtsf`,`templateId`:1,`skssqq`:`2026-01-01`,`skssqz`:`2026-01-31`,"
            + "`operation`:`edit`,`refresh`:true";

    /**
     * Backticks stand for quotes nested inside a JSON string value, and q turns each into an
     * escaped quote, so `a` becomes \"a\".
     */
    static String q(String s) {
        return s.replace("`", "\\\"");
    }

    static String grid(String events) {
        // The step caches updata_cellid_save so tests can read what would be saved. Events are
        // appended after q is applied, so they carry their own escaping.
        return DATA + q("{'form':'bdtaxr_declare','params':{'declareRequestData':'" + REQ + "}'},'cache':['updata_cellid_save'],'events':[")
                + events + "]}]}";
    }

    static Object cell(Map<String, Object> step, String key) {
        return JSONPath.eval(step, "$.controls.customcontrolap.data.data['" + key + "'].v");
    }

    /** The page dispatches the calculation task and renders its result: template, computed cells, checks; no template, no page. */
    @Test
    public void computesAndRendersTheGrid() {
        // With no events the grid is rendered: xse is 100 and bqynse is 100 * 0.13 = 13. The check
        // 13 < 20 holds, so no risk warning is listed.
        Map<String, Object> s = Scenarios.step(Scenarios.run(grid("")), 0);
        assertEquals("[taskcloseback]", String.valueOf(s.get("clientCallBacks")));
        assertEquals("T1", JSONPath.eval(s, "$.controls.customcontrolap.data.templateNumber"));
        assertEquals("100", cell(s, "tcvat_nsrxx#1#xse"));
        assertEquals("13", cell(s, "tcvat_nsrxx#1#bqynse"));
        assertEquals(0, JSONPath.eval(s, "$.controls.customcontrolap.data.riskwarning.size()"));
        // The second run removes templateId from the request; the page then reports the
        // no-template message instead of a grid.
        s = Scenarios.step(Scenarios.run(grid("").replace("'templateType\\\":\\\"qtsf", "'templateType\\\":\\\"yhs")
                .replace("\\\"templateId\\\":1,", "")), 0);
        assertEquals("当前所属税期申报表模板尚未维护，暂不支持申报", s.get("message"));
    }

    /** A cell change recalculates its dependants and checks; rows are added and deleted; all in the page cache only. */
    @Test
    public void editsCellsAndRows() {
        // In order: xse goes to 200, two rows are added, row 3 gets amount 9, then row 2 is
        // deleted. The former row 3 moves up, so its 9 is read at #2#amount, the row count is 1
        // and the save cache has no #3#amount key. bqynse becomes 26, fails the < 20 check and
        // adds the titled warning.
        Map<String, Object> out = Scenarios.run(grid("{'customEvent':'changeData','args':{'cellKey':'tcvat_nsrxx#1#xse','value':'200'}},"
                + "{'customEvent':'addRow','args':{'data':'tcvat_ybnsr_jsxm#2'}},{'customEvent':'addRow','args':{'data':'tcvat_ybnsr_jsxm#2'}},"
                + "{'customEvent':'changeData','args':{'cellKey':'tcvat_ybnsr_jsxm#3#amount','value':'9'}},{'customEvent':'delRow','args':{'data':["
                + "{'cellKey':'tcvat_ybnsr_jsxm#2#code','dynRowNo':'tcvat_ybnsr_jsxm#2'},{'cellKey':'tcvat_ybnsr_jsxm#2#amount','dynRowNo':'tcvat_ybnsr_jsxm#2'}]}}"));
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("200", cell(s, "tcvat_nsrxx#1#xse"));
        assertEquals("26", cell(s, "tcvat_nsrxx#1#bqynse"));
        assertEquals("税额过大", JSONPath.eval(s, "$.controls.customcontrolap.data.riskwarning[0].title"));
        assertEquals(1, JSONPath.eval(s, "$.controls.customcontrolap.data.dynRowDataList['tcvat_ybnsr_jsxm#2']"));
        assertEquals("9", cell(s, "tcvat_ybnsr_jsxm#2#amount"));
        JSONObject saved = JSON.parseObject((String) JSONPath.eval(s, "$.cache.updata_cellid_save"));
        assertEquals("26", saved.get("tcvat_nsrxx#1#bqynse"));
        assertFalse(saved.containsKey("tcvat_ybnsr_jsxm#3#amount"));
        // An empty store shows that every edit stayed in the page cache and nothing was written.
        assertEquals("{}", out.get("store").toString());
    }

    /** A preferential item picked on a second dynamic row that duplicates the first row's is refused and not kept for the save. */
    @Test
    public void duplicateItemIsNotKeptForSave() {
        // Quotes inside the formulaName string are escaped by hand as \", since events do not pass
        // through q.
        String pick = "{'customEvent':'showBaseData','args':{'formulaVo':{'formulaKey':'tcvat_ybnsr_jsxm#%d#code','formulaName':'[{\\\"val\\\":\\\"bd_material\\\"}]'},"
                + "'value':''}},{'closedCallBack':'showBaseData','selectedRows':[301],'entity':'bd_material'}";
        // One added row gives rows 2 and 3, and both pick 301. The replaces switch the cache to
        // updata_cellid, rename the entity to tccit_qysds_ext_dyn and code to item, declare item
        // as a text field and add material 301. Row 3's refused pick is left as an empty string.
        Map<String, Object> s = Scenarios.step(Scenarios.run(grid("{'customEvent':'addRow','args':{'data':'tcvat_ybnsr_jsxm#2'}}," + String.format(pick, 2) + ","
                + String.format(pick, 3)).replace("'cache':['updata_cellid_save']", "'cache':['updata_cellid']")
                .replace("tcvat_ybnsr_jsxm", "tccit_qysds_ext_dyn").replace("#code", "#item").replace("{'user'", "{'meta':{'tccit_qysds_ext_dyn':{'fields':{'item':'text'}}},'user'")
                .replace("'data':{", "'data':{'bd_material':[{'id':301,'number':'M301','name':'物料'}],")), 0);
        assertEquals("已存在相同优惠项目，请重新选择", JSONPath.eval(s, "$.messages[0].text"));
        JSONObject updated = JSON.parseObject((String) JSONPath.eval(s, "$.cache.updata_cellid"));
        assertEquals("301", updated.get("tccit_qysds_ext_dyn#2#item"));
        assertEquals("", updated.get("tccit_qysds_ext_dyn#3#item"));
    }

    /** A value failing the date check reloads the page and is not queued for the change callback. */
    @Test
    public void refusesInvalidDate() {
        // Meta declares tcvat_dates.d as a date, so 'x' fails. The callbacks then hold only
        // taskcloseback, with no change callback queued.
        Map<String, Object> s = Scenarios.step(Scenarios.run(grid("{'customEvent':'changeData','args':{'cellKey':'tcvat_dates#1#d','value':'x'}}")
                .replace("{'user'", "{'meta':{'tcvat_dates':{'fields':{'d':'date'}}},'user'")), 0);
        assertEquals("[taskcloseback]", String.valueOf(s.get("clientCallBacks")));
    }

    /** Re-fetch keeps the manual cells and recalculates the rest; the page shows that result without calculating again. */
    @Test
    public void reFetchKeepsManualCells() {
        // Runs TaxDeclareReFetchDataTask directly. The stored data has xse 100 and bqynse 13, and
        // the update map sets xse to 300 as a manual cell. bqynse is then recalculated to 300 *
        // 0.13 = 39.
        Map<String, Object> task = Scenarios.step(Scenarios.run(DATA + q("{'task':'kd.taxc.bdtaxr.formplugin.taxdeclare.TaxDeclareReFetchDataTask',"
                + "'params':{'declareRequest':'" + REQ + ",`metaDataMap`:{`tcvat_nsrxx`:`tcvat_nsrxx`}}','updateMap':'{`tcvat_nsrxx#1#xse`:`300`}',"
                + "'declareData':'{`id`:900,`templateId`:1,`data`:{`tcvat_nsrxx#1#xse`:`100`,`tcvat_nsrxx#1#bqynse`:`13`},`paramMap`:{}}'}}]}")), 0);
        JSONObject data = (JSONObject) task.get("data");
        assertEquals("39", JSON.parseObject(data.getString("updata_cellid_save")).get("tcvat_nsrxx#1#bqynse"));
        JSONObject params = new JSONObject();
        // Each non-string value of the task result is turned into JSON text, so every param handed
        // to the page with reFetchData is a string.
        data.forEach((k, v) -> params.put(k, v instanceof String ? v : JSON.toJSONString(v)));
        params.put("customEvent", "reFetchData");
        JSONObject step = new JSONObject();
        step.put("form", "bdtaxr_declare");
        step.put("params", params);
        step.put("parent", JSON.parseObject("{'form':'tcvat_declare','plugins':[]}"));
        // One step follows DATA, and "]}" closes the steps array and the root. No clientCallBacks
        // key means no calculation task was dispatched; the page shows 300 and 39 as received.
        Map<String, Object> s = Scenarios.step(Scenarios.run(DATA + step.toJSONString() + "]}"), 0);
        assertEquals("300", cell(s, "tcvat_nsrxx#1#xse"));
        assertEquals("39", cell(s, "tcvat_nsrxx#1#bqynse"));
        assertFalse(s.containsKey("clientCallBacks"));
        assertTrue((Boolean) JSONPath.eval(s, "$.parent.enable.save"));
    }
}
