/*
 * Runs the import dialogs of the 2.0 declaration list and the unified declaration list on an
 * uploaded Excel file. It checks the stored declaration, the MQ message and the overwrite confirm,
 * and fetches a blank template from the dialog. Each scenario starts from the DATA format string,
 * which holds template 7 over four cells and one declared row of 2023. Tests fill its %s with
 * extra rows and tables.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class ImportDeclareReportPluginNewTest {
    /**
     * %s sits after the existing tcvat_nsrxx row inside its array. A caller can add rows there or,
     * by closing the array itself, further tables; the trailing "]}" closes the last array and the
     * data object. Empty text keeps only the 2023 row.
     */
    static final String DATA = "'data':{" + ImportFiles.TAX_MAIN + ",'bdtaxr_template_main':[{'id':7,'number':'VAT7','name':'增值税表',"
            + "'type':{'id':'zzsybnsr','number':'zzsybnsr','maintable':'tcvat_nsrxx'},'startdate':'2020-01-01','enddate':'2099-12-31','content_tag':'"
            + ImportFiles.template("tcvat_nsrxx#1#nsrsbh", "tcvat_nsrxx#1#skssqq", "tcvat_nsrxx#1#skssqz", "tcvat_nsrxx#1#bqybtse") + "'}],"
            + "'tpo_template_type':[{'id':1,'number':'zzsybnsr'}],'tcvat_nsrxx':[{'id':1,'billno':'OLD','type':'zzsybnsr','org':{'id':100},'nsrsbh':'X',"
            + "'skssqq':'2023-01-01','skssqz':'2023-01-31','bqybtse':1.0,'declarestatus':'declared','billstatus':'C','templateid':'7'}%s]}";

    static String file() throws Exception {
        // The four S1 values match the template's cell keys in order: taxpayer id, period start,
        // period end and amount. The TEMPLATE_ID sheet carries 7, the template's id.
        return ImportFiles.xlsx("S1|0|1|91310000X", "S1|1|1|2024-01-01", "S1|2|1|2024-01-31", "S1|3|1|100", "TEMPLATE_ID|0|0|7");
    }

    /** Imports a quarter's small-scale VAT from the 2.0 list, the tax amount cell holding the given text. */
    static Map<String, Object> importQuarter(String amount) throws Exception {
        String file = ImportFiles.xlsx("S1|0|1|91310000X", "S1|1|1|2024-01-01", "S1|2|1|2024-03-31", "S1|3|1|" + amount, "TEMPLATE_ID|0|0|7");
        // Replacing zzsybnsr with zzsxgmnsr retypes the template, the template type and the 2023
        // row. The scenario opens the import dialog from the list, selects template row 0, uploads
        // the file and confirms.
        return Scenarios.run("{" + String.format(DATA, "").replace("zzsybnsr", "zzsxgmnsr") + ",'steps':[{'form':'tcvat_nsrxx_list',"
                + "'plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.querylist.TaxDeclareQueryListPlugin'],'params':{'billFormId':'tcvat_nsrxx','taxtype':'zzsxgmnsr'},"
                + "'events':[{'operation':'import'},{'inForm':'bdtaxr_import_dialog_new','events':[{'select':[0],'entry':'entryent'},"
                + "{'upload':'attachmentpanelap','file':'" + file + "'},{'click':'btnok'}]}]}]}");
    }

    /** The 2.0 list opens the import dialog; the uploaded Excel (a quarter's small-scale VAT) becomes a declaration, synchronised by MQ. */
    @Test
    public void importsExcelIntoNewDeclaration() throws Exception {
        Map<String, Object> out = importQuarter("100");
        assertEquals("导入成功。", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        // The new row takes the file's 100, starts as editing with datatype 2 and stores its org
        // as the plain id 100. The first MQ message names this row's id.
        Map<?, ?> saved = (Map<?, ?>) JSONPath.eval(out, "$.store.tcvat_nsrxx[0]");
        assertEquals("100", String.valueOf(saved.get("bqybtse")));
        assertEquals("editing", saved.get("declarestatus"));
        assertEquals("2", saved.get("datatype"));
        assertEquals(100L, JSONPath.eval(saved, "$.org"));
        String sync = (String) JSONPath.eval(out, "$.mq[0].message");
        assertTrue(sync, sync.contains("\"id\":" + saved.get("id")));
    }

    /** A "--" in an amount cell, which the import check lets through, is saved as zero. */
    @Test
    public void importsDashAmountAsZero() throws Exception {
        Map<String, Object> out = importQuarter("--");
        assertEquals("导入成功。", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        // "--" passes the import check and is stored as 0 in bqybtse.
        assertEquals("0", String.valueOf(JSONPath.eval(out, "$.store.tcvat_nsrxx[0].bqybtse")));
    }

    /** Through the unified dialog an existing declaration of the period (with an unpaid pay record) is overwritten after the confirm. */
    @Test
    public void unifiedImportOverwritesExistingAfterConfirm() throws Exception {
        // Adds editing declaration EX2 for January 2024, the period of file(), then closes the
        // array and adds a pay record of EX2 with paystatus 2. The events upload through btnupload
        // and answer the sbboverridereport confirm.
        Map<String, Object> out = Scenarios.run("{" + String.format(DATA, ",{'id':2,'billno':'EX2','type':'zzsybnsr','org':{'id':100},"
                + "'skssqq':'2024-01-01','skssqz':'2024-01-31','bqybtse':5.0,'declarestatus':'editing','billstatus':'A','datatype':'2'}],"
                + "'bdtaxr_pay_record':[{'id':3,'sbbid':'2','paystatus':'2'}")
                + ",'steps':[{'form':'tpo_declare_main_tsc_list','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.UnifiedDeclareReportQueryListPlugin'],"
                + "'params':{'billFormId':'tpo_declare_main_tsc'},'events':[{'operation':'import'},{'inForm':'bdtaxr_import_dialog_unif','events':["
                + "{'select':[0],'entry':'entryent'},{'upload':'btnupload','file':'" + file() + "'},{'click':'btnok'},{'confirm':'sbboverridereport'}]}]}]}");
        assertEquals("系统中已存在\r\n【华东公司】【2024-01-01】【2024-01-31】的申报表，请确认是否覆盖？",
                JSONPath.eval(Scenarios.step(out, 0), "$.forms[0].view.confirms[0].message"));
        // After the confirm the store holds one declaration row: EX2 keeps its bill number and
        // gets the file's 100 and billstatus C.
        assertEquals(1, JSONPath.eval(out, "$.store.tcvat_nsrxx.size()"));
        assertEquals("EX2", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].billno"));
        assertEquals("100", String.valueOf(JSONPath.eval(out, "$.store.tcvat_nsrxx[0].bqybtse")));
        assertEquals("C", JSONPath.eval(out, "$.store.tcvat_nsrxx[0].billstatus"));
    }

    /** The download link of a template row gives its blank import Excel with the hidden template id. */
    @Test
    public void downloadsBlankTemplate() throws Exception {
        Map<String, Object> s = Scenarios.step(Scenarios.run("{" + String.format(DATA, "") + ",'steps':[{'form':'bdtaxr_import_dialog_new',"
                + "'params':{'source':'declare','templatetypelist':['zzsybnsr']},'events':[{'hyperLink':'entryent','row':0}]}]}"), 0);
        // The returned url is opened as a local file path. Its name is the template name, its
        // hidden TEMPLATE_ID sheet holds "7" in the first cell, and S1 is the first sheet.
        String url = (String) JSONPath.eval(s, "$.urls[0]");
        assertTrue(url, url.endsWith("增值税表.xlsx"));
        try (Workbook wb = WorkbookFactory.create(new File(url))) {
            assertEquals("7", wb.getSheet("TEMPLATE_ID").getRow(0).getCell(0).getStringCellValue());
            assertTrue(wb.isSheetHidden(wb.getSheetIndex("TEMPLATE_ID")));
            assertEquals("S1", wb.getSheetName(0));
        }
    }
}
