/*
 * Exercises the bdtaxr_template edit form: saving with its checks, preview, formula binding and
 * export. DATA seeds two VAT templates for country 1 and org 100. Template 21, T-VAT, runs from
 * 2024-01-01 with no end and has two formulas on zb#2#ynse. Template 22, T-OLD, covers 2023. OPEN
 * reopens template 21, and SELECT puts the selected-cell cache on B2.
 */
package kd.taxc.bdtaxr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TemplatePluginTest {
    static final String ROW = "{'country':{'id':1},'org':{'id':100},'taxtype':{'id':3},'group':{'id':4},'enable':'1','status':'A',";
    /**
     * In template 21's sheet, column 1 holds ${zb#1#ynse} in row 0 and ${zb#2#ynse} in row 1.
     * Formula 81 (type 1) and formula 82 (type 2) both target zb#2#ynse.
     */
    static final String DATA = "{'data':{'bd_country':[{'id':1,'number':'CN','name':'China'}],"
            + "'bos_org':[{'id':100,'number':'HD','name':'East'}],'bd_taxcategory':[{'id':3,'number':'VAT'}],'bdtaxr_template_group':[{'id':4,'number':'G'}],"
            + "'bastax_taxorg':[{'id':70,'org':{'id':100},'unifiedsocialcode':'91310000X'}],'bdtaxr_template':[" + ROW + "'id':21,'number':'T-VAT','name':{'zh_CN':'VAT main'},"
            + "'startdate':'2024-01-01','content_tag':\"{'sheets':{'Sheet1':{'name':'Sheet1','data':{'dataTable':{'0':{'0':{'value':'Item'},'1':{'value':'${zb#1#ynse}'}},"
            + "'1':{'0':{'value':'Tax'},'1':{'value':'${zb#2#ynse}'}}}}}}}\"}," + ROW + "'id':22,'number':'T-OLD','name':{'zh_CN':'old'},'startdate':'2023-01-01','enddate':'2023-12-31'}],"
            + "'bdtaxr_formula_edit':[{'id':81,'templateid':'21','formulakey':'zb#2#ynse','formulatype':'1','formula':'{Q[zb#1#ynse]}*0.13'},"
            + "{'id':82,'templateid':'21','formulakey':'zb#2#ynse','formulatype':'2','formula':'x'}]},'steps':[";
    static final String OPEN = "{'form':'bdtaxr_template','pk':21,'cache':['spreadap_json'],'events':[";
    /**
     * Row 1, column 1 is cell B2, which holds ${zb#2#ynse}.
     */
    static final String SELECT = "{'cache':{'spreadap_selrows':[1],'spreadap_selcols':[1]}}";

    /** A template is checked, saved (with its main record and tax number) and previewed through TemplateService. */
    @Test
    public void checksSavesAndPreviews() {
        // Step 0 saves an empty new form and is refused for the missing country. Step 1 tries
        // 2023-06-01 to 2023-08-31, which lies inside T-OLD's 2023 range and is refused. It then
        // saves 2024-01-01 with no end date and previews.
        Map<String, Object> out = Scenarios.run(DATA + "{'form':'bdtaxr_template','events':[{'itemClick':'btn_save'}]}," + OPEN
                + "{'setValue':'startdate','value':'2023-06-01'},{'setValue':'enddate','value':'2023-08-31'},{'itemClick':'btn_save'},{'setValue':'startdate','value':'2024-01-01'},"
                + "{'setValue':'enddate','value':null},{'itemClick':'btn_save'},{'itemClick':'btn_view'}]}]}");
        assertEquals("请选择国家或地区", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        Map<String, Object> s = Scenarios.step(out, 1);
        assertEquals("同一国家和税种下已存在生效的模板：T-OLDold", JSONPath.eval(s, "$.messages[0].text"));
        assertEquals("保存成功", JSONPath.eval(s, "$.messages[1].text"));
        // taxno comes from the seeded bastax_taxorg unified social credit code for org 100.
        assertEquals("91310000X|VAT main", JSONPath.eval(out, "$.store.bdtaxr_template[0].taxno") + "|" + JSONPath.eval(out, "$.store.bdtaxr_template[0].name.zh_CN"));
        assertEquals("VAT main", JSONPath.eval(out, "$.store.bdtaxr_template_main[0].name"));
        String view = (String) JSONPath.eval(s, "$.forms[0].params.json");
        assertTrue(view, view.contains("\"cellKey\":\"zb#2#ynse\""));
    }

    /** A validity range that fully contains another template's range overlaps it and is refused. */
    @Test
    public void refusesRangeContainingAnotherTemplate() {
        // 2022-06-01 to 2024-06-30 covers all of T-OLD's 2023 range.
        Map<String, Object> out = Scenarios.run(DATA + OPEN + "{'setValue':'startdate','value':'2022-06-01'},{'setValue':'enddate','value':'2024-06-30'},"
                + "{'itemClick':'btn_save'}]}]}");
        assertEquals("同一国家和税种下已存在生效的模板：T-OLDold", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
    }

    /** The selected cell's formula form gets its stored formula; returned formulas are cached (saved with the template) or set on the cell; delete removes the cell's formula. */
    @Test
    public void bindsAndDeletesCellFormulas() {
        // The callback returns a type 1 calculation formula at rate 0.17 and a type 3 cell formula
        // =B1*2. After the save, the calculation formula is deleted.
        Map<String, Object> out = Scenarios.run(DATA + OPEN + SELECT + ",{'itemClick':'btn_setformula'},{'closedCallBack':'selectFormula',"
                + "'valueClass':'kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo','returnData':{'calculate':{'formulaKey':'zb#2#ynse','formula':'{Q[zb#1#ynse]}*0.17',"
                + "'formulaType':'1'},'cellType':{'formulaKey':'B2','formula':'=B1*2','formulaType':'3'}}},{'itemClick':'btn_save'},{'itemClick':'del_calculate_formula'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // The form gets formula 81, the type 1 formula with rate 0.13, not the type 2 formula 82.
        assertEquals("{Q[zb#1#ynse]}*0.13", JSONPath.eval(s, "$.forms[0].params.formula"));
        assertEquals("zb#2#ynse", JSONPath.eval(s, "$.forms[0].params.formulakey"));
        assertTrue(JSONPath.eval(out, "$.store.bdtaxr_template[0].content_tag").toString().contains("\"formula\":\"=B1*2\""));
        assertTrue(JSONPath.eval(out, "$.store.bdtaxr_template[0].formula_tag").toString().contains("{Q[zb#1#ynse]}*0.17"));
        // Only formula 81 is deleted; formula 82 is left unchanged.
        assertEquals("[{\"id\":81,\"deleted\":true}]", com.alibaba.fastjson.JSON.toJSONString(JSONPath.eval(out, "$.store.bdtaxr_formula_edit")));
    }

    /** A saved template exports as an xlsx of its sheet and as its json; an unsaved one must be saved first. */
    @Test
    @SuppressWarnings("unchecked")
    public void exportsXlsxAndJson() throws Exception {
        // Step 0 tries to download from an unsaved new form. Step 1 saves template 21, then
        // downloads the xlsx and then the json.
        Map<String, Object> out = Scenarios.run(DATA + "{'form':'bdtaxr_template','events':[{'itemClick':'btn_down'}]}," + OPEN + "{'itemClick':'btn_save'},{'itemClick':'btn_down'},{'itemClick':'down_json'}]}]}");
        assertEquals("请先保存模板", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        List<String> urls = (List<String>) Scenarios.step(out, 1).get("urls");
        assertTrue(urls.get(0), urls.get(0).endsWith("VAT main.xlsx"));
        try (XSSFWorkbook book = new XSSFWorkbook(new File(urls.get(0)))) {
            assertEquals("Tax", book.getSheet("Sheet1").getRow(1).getCell(0).getStringCellValue());
        }
        assertTrue(new String(Files.readAllBytes(new File(urls.get(1)).toPath()), StandardCharsets.UTF_8).contains("${zb#2#ynse}"));
        // Every URL handed out must also be a file the scenario recorded.
        assertEquals(urls, out.get("files"));
    }
}
