/*
 * Drives the 3.0 import dialog with a generated workbook and checks the message the template
 * type's import rules leave in step 0. importing builds template 8 from the given spread content
 * and cell keys. It seeds the tax main record, a tax org and draft model TSD001 beside any extra
 * data. It then scripts the dialog in order: select row 0 of entryent, upload the file, click OK.
 * One test runs the rdesd_gxqyyhmx checks for a missing auxiliary ledger and then an existing
 * draft of the same period. The other runs the sdsjt_jt checks, which match deferred-tax rows on
 * an extra sheet before asking for an adjust period.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import host.Runner;
import host.Scenarios;
import kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare.ImportFiles;

/** The template type's import rules check the Excel imported through the 3.0 import dialog. */
public class DeclareReportImportFactoryTest {
    /**
     * Draft main entity; each cell key joins an entity and a field with #.
     */
    static final String M = "tpo_declare_main_tsd";

    /**
     * Imports the file through the 3.0 import dialog with template 8 of the type (spread content, its cell keys) into
     * the draft model TSD001; more data as JSON ("'entity':[..]," or ""). Gives the run's output.
     */
    public static Map<String, Object> importing(String type, String content, String[] keys, String file, String data) {
        // content_tag is set after parsing, so the spread JSON is stored as a value and never
        // spliced into the quoted template text.
        JSONObject template = JSON.parseObject("{'id':8,'number':'T8','name':'T8','type':{'id':'" + type + "','number':'" + type
                + "'},'startdate':'2020-01-01','enddate':'2099-12-31','entryentity':[]}").fluentPut("content_tag", content);
        // Each key becomes one entry row in order, with ids starting at 81; the three MAIN keys
        // get 81, 82 and 83.
        for (int i = 0; i < keys.length; i++) {
            template.getJSONArray("entryentity").add(JSON.parseObject("{'id':" + (81 + i) + ",'rowcol':'" + keys[i] + "'}"));
        }
        // data is placed directly in front of ImportFiles.TAX_MAIN, so a non-empty value must end
        // with a comma, as in "'entity':[..],".
        JSONObject scenario = JSON.parseObject("{'data':{" + data
                + ImportFiles.TAX_MAIN + ",'bastax_taxorg':[{'id':100,'org':{'id':100,'name':'华东公司','number':'HD'}}],'tpo_model':[{'id':2,'number':'TSD001'}]},'steps':[{'form':'bdtaxr_import_dialog_mult',"
                + "'params':{'source':'declare','templatetypelist':['" + type + "']},'events':[{'select':[0],'entry':'entryent'},"
                + "{'upload':'btnupload','file':'" + file + "'},{'click':'btnok'}]}]}");
        // put replaces any tpo_template list that data may have supplied with the single template
        // built here.
        scenario.getJSONObject("data").put("tpo_template", new Object[] {template});
        return Runner.run(scenario);
    }

    /**
     * The three main-table cell keys shared by mainFile and the hi-tech discount test.
     */
    static String[] MAIN = {M + "#nsrsbh", M + "#skssqq", M + "#skssqz"};

    /**
     * Cells are given as sheet|row|column|value; the TEMPLATE_ID cell holds 8, the id of the
     * template that importing builds.
     */
    public static String mainFile() throws Exception {
        return ImportFiles.xlsx("S1|0|1|91310000X", "S1|1|1|2024-01-01", "S1|2|1|2024-01-31", "TEMPLATE_ID|0|0|8");
    }

    @Test
    public void hitechDiscountImportNeedsTheAuxiliaryLedgerAndNoDraftOfThePeriod() throws Exception {
        // Org and period fields shared by both draft rows in the second call.
        String period = "'org':{'id':100},'skssqq':'2024-01-01','skssqz':'2024-01-31'";
        // With no extra data, the import stops at the auxiliary-ledger message for the org and
        // period read from the file.
        assertEquals(true, message(importing("rdesd_gxqyyhmx", ImportFiles.template(MAIN), MAIN, mainFile(), ""))
                .contains("华东公司 2024-01-01 2024-01-31辅助账未创建，请先编制辅助账。"));
        // Draft FZ1 of type hnte_fzzhz with billstatus C supplies the ledger for the same org and
        // period. The check then moves on and reports YH1, an existing rdesd_gxqyyhmx draft of
        // that period.
        assertEquals(true, message(importing("rdesd_gxqyyhmx", ImportFiles.template(MAIN), MAIN, mainFile(), "'" + M + "':[{'id':3,'billno':'FZ1',"
                + period + ",'templatetype':'hnte_fzzhz','billstatus':'C'},{'id':4,'billno':'YH1'," + period + ",'templatetype':'rdesd_gxqyyhmx'}],"))
                .contains("已存在底稿：YH1。"));
    }

    @Test
    public void provisionImportMatchesTheDeferredTaxRowsThenChecksTheAdjustPeriod() throws Exception {
        String sheet = "递延所得税未确认";
        // The last two keys are the rows that the extra sheet places at rows 1 and 3, column 1.
        String[] keys = {M + "#nsrsbh", M + "#skssqq", M + "#skssqz", "dysdswqr_gaapzsxcy_sh_xm#xm", "dysdswqr_zsxcy_sh_xm#xm"};
        // The main template is parsed twice: once to keep as the outer object and once to take its
        // sheets, to which the extra sheet is added at index 1.
        String content = JSON.parseObject(ImportFiles.template(keys[0], keys[1], keys[2])).fluentPut("sheets", JSON.parseObject(
                ImportFiles.template(keys[0], keys[1], keys[2])).getJSONObject("sheets").fluentPut(sheet, JSON.parseObject("{'name':'" + sheet
                + "','index':1,'data':{'dataTable':{'1':{'1':{'value':'${" + keys[3] + "}'}},'3':{'1':{'value':'${" + keys[4] + "}'}}}}}")))
                .toJSONString();
        // On the extra sheet, column 0 holds the row labels on rows 0, 2 and 4, and column 1 holds
        // values a and b on rows 1 and 3, under the two keys.
        String file = ImportFiles.xlsx("S1|0|1|91310000X", "S1|1|1|2024-01-01", "S1|2|1|2024-01-31", sheet + "|0|0|GAAP暂时性差异",
                sheet + "|1|1|a", sheet + "|2|0|暂时性差异（税后）", sheet + "|3|1|b", sheet + "|4|0|可弥补亏损", "TEMPLATE_ID|0|0|8");
        // The file gives no adjust period, so the message must end with that error, trailing CRLF
        // included.
        assertEquals(true, message(importing("sdsjt_jt", content, keys, file, "")).endsWith("错误信息：请填写正确的调整期。\r\n"));
    }

    /**
     * JSONPath gives null when step 0 has no message, and String.valueOf then returns "null", so
     * the callers' contains and endsWith checks fail rather than throw.
     */
    static String message(Map<String, Object> out) {
        return String.valueOf(JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
    }
}
