/*
 * Drives the multi-type declaration page through scripted scenarios built on one consumption-tax
 * template fixture, and checks what the page renders and caches. Each test starts from DATA and
 * may rewrite parts of it by plain string replacement: the template type, request fields, cell
 * keys or the cached keys. It then appends the events and closing brackets, runs the text through
 * Scenarios and reads the first step's result with JSONPath. DATA itself is never changed, since
 * each replace builds a new string. Some tests reuse the 2.0 fixture and helpers of
 * TaxDeclarePluginTest.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MultiDeclarePluginTest {
    /** A 3.0 (TSC001) template: xfs#xse = 100, xfs#ynse = xse * 0.1, a dynamic row xfsmx#1 whose item is a material. */
    static final String DATA = TaxDeclarePluginTest.q("{'user':{'id':1,'name':'u','orgId':100},'data':{"
            + "'tctb_tax_main':[{'id':1,'orgid':{'id':100,'name':'华东公司'},'status':'C','enable':'1'}],'tpo_model':[{'id':7,'number':'TSC001'}],"
            + "'tpo_template':[{'id':1,'number':'X1','name':'消费税','model':{'id':7},'type':{'id':'xfs','number':'xfs'},'startdate':'2020-01-01',"
            + "'content_tag':'{`sheets`:{`S1`:{`name`:`S1`,`index`:0,`rowCount`:3,`columnCount`:2,`data`:{`dataTable`:{"
            + "`0`:{`0`:{`value`:`销售额`},`1`:{`value`:`${xfs#xse}`}},`1`:{`0`:{`value`:`税额`},`1`:{`value`:`${xfs#ynse}`}},"
            + "`2`:{`0`:{`value`:`${xfsmx#1#item}`},`1`:{`value`:`${xfsmx#1#amount}`}}}}}}}'}],"
            + "'tpo_template_rule_fetch':[{'id':41,'template':{'id':1},'reportitem':{'id':51,'number':'xfs#xse'},'formula':{'id':61,'formula':'100'}},"
            + "{'id':42,'template':{'id':1},'reportitem':{'id':52,'number':'xfs#ynse'},'formula':{'id':62,'formula':'{Q[xfs#xse]}*0.1'}}],"
            + "'tpo_template_rule_style':[{'id':71,'template':{'id':1},'reportitem':{'id':81,'number':'xfsmx#item'},'formula':{'id':91,'celltype':'5',"
            + "'formula':'[{`val`:`bd_material`,`quickaddnew`:`true`}]'}}],"
            + "'bdtaxr_template_dynrow':[{'id':5,'template_id':1,'dynrow_no':'xfsmx#1','start_row':'1','enable':'1','seq_no':1}],"
            + "'bd_material':[{'id':301,'number':'M1','name':'烟'},{'id':302,'number':'M2','name':'酒'},{'id':303,'number':'M3','name':'油'}]},"
            + "'steps':[{'form':'bdtaxr_declare_multi','parent':{'form':'tcct_declare','plugins':[]},'cache':['showData'],'params':{'declareRequestData':"
            + "'{`orgId`:100,`modelId`:7,`templateType`:`xfs`,`skssqq`:`2026-01-01`,`skssqz`:`2026-01-31`,`operation`:`edit`,`refresh`:true,`uniKey`:`k`}'},"
            + "'events':[");

    /**
     * DATA stops inside the step's open events array, so the suffix closes, in order, the events,
     * the step object, the steps array and the root. Thus run("") gives a step with no events, and
     * the result is the map of step 0.
     */
    static Map<String, Object> run(String events) {
        return Scenarios.step(Scenarios.run(DATA + events + "]}]}"), 0);
    }

    /** The page on the template of another type. */
    static Map<String, Object> run(String type, String events) {
        // Swaps the type in two spellings: the single-quoted 'xfs' of the template's type id and
        // number, and the escaped \"xfs\" of templateType inside declareRequestData. Cell keys
        // such as 'xfs#xse' contain neither exact token, so the grid keys stay the same. For
        // example, run("gljysb", "") still reads xfs#xse.
        return Scenarios.step(Scenarios.run((DATA + events + "]}]}").replace("'xfs'", "'" + type + "'").replace("\\\"xfs\\\"", "\\\"" + type + "\\\"")), 0);
    }

    static JSONObject shown(Map<String, Object> s) {
        // The showData cache entry is JSON text of the shown cell values keyed by cell key, so
        // parsing it gives values such as xfs#ynse directly.
        return JSON.parseObject((String) JSONPath.eval(s, "$.cache.showData"));
    }

    /**
     * The 3.0 page loads and computes the grid (also of a type whose declaration service adds formula parameters),
     * a cell change recalculates.
     */
    @Test
    public void loadsAndEditsTheGrid() {
        // This is run("sdsjt_jt", "") written out; the rule formulas are unchanged, so xse still
        // evaluates to 100 on that type.
        Map<String, Object> s = Scenarios.step(Scenarios.run(DATA.replace("'xfs'", "'sdsjt_jt'").replace("\\\"xfs\\\"", "\\\"sdsjt_jt\\\"") + "]}]}"), 0);
        assertEquals("100", JSONPath.eval(s, "$.controls.customcontrolap.data.data['xfs#xse'].v"));
        s = run("");
        assertEquals("100", JSONPath.eval(s, "$.controls.customcontrolap.data.data['xfs#xse'].v"));
        assertEquals("10", JSONPath.eval(s, "$.controls.customcontrolap.data.data['xfs#ynse'].v"));
        assertEquals("[0]", String.valueOf(JSONPath.eval(s, "$.parent.clientCallBacks")));
        // Setting xse to 200 recalculates ynse to 200 * 0.1 = 20, both in the cached showData and
        // in the control data.
        s = run("{'customEvent':'changeData','args':{'cellKey':'xfs#xse','value':'200'}}");
        assertEquals("20", shown(s).get("xfs#ynse"));
        assertEquals("20", JSONPath.eval(s, "$.controls.customcontrolap.data.data['xfs#ynse'].v"));
    }

    /**
     * With the extension points of other apps (tcvat, ictm, tccit) the 3.0 pages of zzsybnsr, gljysb and gljydg compute,
     * add and delete rows and hand a button's result on to "changeDataFunc"; the 2.0 pages of zzsybnsr and qysdsnb compute (task) and
     * recalculate a cell change.
     */
    @Test
    public void otherAppsExtensionPointsCompute() {
        // Two addRow events on xfsmx#1, then deleting both cells (item and amount) of row 2. On
        // gljysb this leaves a dynamic-row count of 1, as asserted below.
        String events = "{'customEvent':'addRow','args':{'data':'xfsmx#1'}},{'customEvent':'addRow','args':{'data':'xfsmx#1'}},{'customEvent':'delRow',"
                + "'args':{'data':[{'cellKey':'xfsmx#2#item','dynRowNo':'xfsmx#1'},{'cellKey':'xfsmx#2#amount','dynRowNo':'xfsmx#1'}]}}";
        assertEquals("10", JSONPath.eval(run("zzsybnsr", ""), "$.controls.customcontrolap.data.data['xfs#ynse'].v"));
        assertEquals(1, JSONPath.eval(run("gljysb", events), "$.controls.customcontrolap.data.dynRowDataList['xfsmx#1']"));
        assertEquals("[changeDataFunc]", String.valueOf(run("gljydg", "{'customEvent':'dynButtonClick','args':{'data':'b1'}}").get("clientCallBacks")));
        // Reuses the 2.0 fixture: changing xse to 200 makes bqynse 200 * 0.13 = 26. Replacing qtsf
        // retargets the template type, and the type is the assertion message, so a failure names
        // it.
        String grid = TaxDeclarePluginTest.grid("{'customEvent':'changeData','args':{'cellKey':'tcvat_nsrxx#1#xse','value':'200'}}");
        for (String type : new String[]{"zzsybnsr", "qysdsnb"}) {
            assertEquals(type, "26", TaxDeclarePluginTest.cell(Scenarios.step(Scenarios.run(grid.replace("qtsf", type)), 0), "tcvat_nsrxx#1#bqynse"));
        }
    }

    /** A 3.0 history version (tpo_history_sbb) shows its own saved cells, dynamic rows included. */
    @Test
    public void showsHistoryVersion() {
        // The first replace puts a tpo_history_sbb table right after "'data':{". The second turns
        // the edit request into a read of history record 21 without refresh. So 77 and 4 come from
        // the saved entries, not from the fetch rule's 100.
        JSONObject data = shown(Scenarios.step(Scenarios.run(DATA.replace("'data':{", "'data':{'tpo_history_sbb':[{'id':21,'templateid':'1',"
                + "'entryentity':[{'id':211,'cellnumber':'xfs#xse','value':'77'},{'id':212,'cellnumber':'xfsmx#2#amount','dynrowno':'xfsmx#1','value':'4'}]}],")
                .replace("edit\\\",\\\"refresh\\\":true", "read\\\",\\\"refresh\\\":false,\\\"dataSource\\\":\\\"history\\\",\\\"id\\\":21")
                + "]}]}"), 0));
        assertEquals("77|4", data.get("xfs#xse") + "|" + data.get("xfsmx#2#amount"));
    }

    /** Picking several materials on a quick-add row fills the row and adds a filled row for each further one. */
    @Test
    public void quickAddFillsNewRows() {
        // After one added row, the picker on the quick-add item cell returns three materials. The
        // first fills row 1 and each further one gets a new row, so 301, 302 and 303 land in rows
        // 1, 2 and 3.
        JSONObject data = shown(run("{'customEvent':'addRow','args':{'data':'xfsmx#1'}},{'customEvent':'showBaseData','args':{'formulaVo':"
                + "{'formulaKey':'xfsmx#1#item','formulaName':'[{\"val\":\"bd_material\",\"quickaddnew\":\"true\"}]'},'value':''}},"
                + "{'closedCallBack':'showBaseData','selectedRows':[301,302,303],'entity':'bd_material'}"));
        assertEquals("301", data.get("xfsmx#1#item"));
        assertEquals("302", data.get("xfsmx#2#item"));
        assertEquals("303", data.get("xfsmx#3#item"));
    }

    /** A preferential item picked on a second dynamic row that duplicates the first row's is refused and not kept for the save. */
    @Test
    public void duplicateItemIsNotKeptForSave() {
        // Template of one pick on row %d: open the material picker for that row's item cell, then
        // close it with material 301 selected.
        String pick = "{'customEvent':'showBaseData','args':{'formulaVo':{'formulaKey':'xfsmx#%d#item','formulaName':'[{\"val\":\"bd_material\"}]'},"
                + "'value':''}},{'closedCallBack':'showBaseData','selectedRows':[301],'entity':'bd_material'}";
        // Caches updata_cellid as well, so it can be read. It also renames xfsmx to
        // tccit_qysds_ext_dyn everywhere: template, dynamic-row definition, style rule and events.
        // Both rows pick 301; row 1 keeps it, while row 2 is refused and has no key at all.
        Map<String, Object> s = Scenarios.step(Scenarios.run((DATA.replace("'cache':['showData']", "'cache':['showData','updata_cellid']")
                + "{'customEvent':'addRow','args':{'data':'xfsmx#1'}},{'customEvent':'addRow','args':{'data':'xfsmx#1'}}," + String.format(pick, 1) + "," + String.format(pick, 2) + "]}]}")
                .replace("xfsmx", "tccit_qysds_ext_dyn")), 0);
        assertEquals("已存在相同优惠项目，请重新选择", JSONPath.eval(s, "$.messages[0].text"));
        JSONObject updated = JSON.parseObject((String) JSONPath.eval(s, "$.cache.updata_cellid"));
        assertEquals("301", updated.get("tccit_qysds_ext_dyn#1#item"));
        assertNull(updated.get("tccit_qysds_ext_dyn#2#item"));
    }

    /** On an income-tax provision page the cells that the request's lockCellList names are locked, the others not. */
    @Test
    public void locksTheListedCells() {
        // Switches the type to sdsjt_jt, adds a businessMap whose lockCellList is JSON array text
        // naming xfs#ynse, and gives both value cells a style object. The \\` pairs become escaped
        // quotes one nesting level deeper after q, because the list is a string inside
        // declareRequestData.
        String data = DATA.replace("'type':{'id':'xfs','number':'xfs'}", "'type':{'id':'sdsjt_jt','number':'sdsjt_jt'}")
                .replace(TaxDeclarePluginTest.q("`templateType`:`xfs`"), TaxDeclarePluginTest.q("`templateType`:`sdsjt_jt`,`businessMap`:{`lockCellList`:`[\\`xfs#ynse\\`]`}"))
                .replace(TaxDeclarePluginTest.q("#xse}`}"), TaxDeclarePluginTest.q("#xse}`,`style`:{}}"))
                .replace(TaxDeclarePluginTest.q("#ynse}`}"), TaxDeclarePluginTest.q("#ynse}`,`style`:{}}"));
        Object rows = JSONPath.eval(Scenarios.step(Scenarios.run(data + "]}]}"), 0), "$.controls.customcontrolap.data.template[0].rowList");
        // rowList[0][1] is the xse value cell and rowList[1][1] the ynse value cell.
        assertNull(JSONPath.eval(rows, "$[0][1].style.locked"));
        assertEquals(true, JSONPath.eval(rows, "$[1][1].style.locked"));
    }
}
