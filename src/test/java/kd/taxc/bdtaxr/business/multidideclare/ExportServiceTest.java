/*
 * Checks ExportService workbook output from a spreadsheet JSON template: an import template built
 * from stored template 3106, and a result workbook filled with declared values. The template's one
 * sheet holds labels in column 0 and ${key} placeholders in column 1, and FIELDS says how each key
 * is formatted. Tests open the written files with POI and compare displayed cell text.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class ExportServiceTest {
    /**
     * Sheet 主表 as JSON: row 0 holds headers, rows 1 and 2 a label plus a placeholder for zb#1#ynse
     * and zb#1#sbrq.
     */
    static final String SHEETS = "{\"sheets\":{\"主表\":{\"name\":\"主表\",\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"项目\"},"
            + "\"1\":{\"value\":\"金额\"}},\"1\":{\"0\":{\"value\":\"应纳税额\"},\"1\":{\"value\":\"${zb#1#ynse}\"}},"
            + "\"2\":{\"0\":{\"value\":\"申报日期\"},\"1\":{\"value\":\"${zb#1#sbrq}\"}}}}}}}";
    /**
     * ynse is a decimal shown with two places; sbrq is a date with its own display pattern.
     */
    static final String FIELDS = "{'ynse':{'fieldName':'ynse','fieldType':'decimal','scale':2},'sbrq':{'fieldName':'sbrq','fieldType':'date','format':'yyyy年MM月dd日'}}";

    /**
     * Gives the text as POI would display it; a missing row makes getRow return null and the call
     * throws NullPointerException.
     */
    static String cell(Sheet sheet, int row, int col) {
        return new DataFormatter().formatCellValue(sheet.getRow(row).getCell(col));
    }

    /** The 3.0 import template (with its hidden template id sheet) and a result export with the values (a blank date left blank). */
    @Test
    public void buildsImportTemplateAndResultWorkbook() throws Exception {
        // nanoTime keeps the file name distinct per run.
        File result = new File(System.getProperty("java.io.tmpdir"), "bs6-" + System.nanoTime() + ".xlsx");
        // Quotes are escaped so the template JSON fits inside a double-quoted string of the spec.
        String sheets = SHEETS.replace("\"", "\\\"");
        Map<String, Object> out = Scenarios.run("{'data':{'tpo_template':[{'id':3106,'number':'T1','modifytime':'2026-11-01 10:06:00',"
                + "'content_tag':\"" + sheets + "\"}]},'steps':["
                + "{'call':'kd.taxc.bdtaxr.business.multidideclare.ExportService','method':'getbuildExcelPath','args':['IMPORT',3106," + FIELDS + ",{},'导入模板',{}]},"
                + "{'call':'kd.taxc.bdtaxr.business.multidideclare.ExportService','method':'buildExcel','args':['RESULT',3106,\"" + sheets + "\",null,"
                + FIELDS + ",'" + result.getPath() + "',{},{'zb#1#ynse':'1234.5','zb#1#sbrq':''},[],{}]}]}");
        String url = (String) JSONPath.eval(out, "$.steps[0]");
        assertEquals(url, JSONPath.eval(out, "$.files[0]"));
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url))) {
            // With no value given, the decimal field still shows its scale: 0.00.
            assertEquals("应纳税额|0.00", cell(wb.getSheet("主表"), 1, 0) + "|" + cell(wb.getSheet("主表"), 1, 1));
            Sheet hidden = wb.getSheet(ExportService.HIDDEN_SHEET_NAME);
            assertEquals(true, wb.isSheetHidden(wb.getSheetIndex(hidden)));
            // The hidden sheet holds the template id in its first cell.
            assertEquals("3106", cell(hidden, 0, 0));
        }
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(result))) {
            // 1234.5 is padded to scale 2 as 1234.50, and the empty date stays an empty cell.
            assertEquals("金额|1234.50|", cell(wb.getSheet("主表"), 0, 1) + "|" + cell(wb.getSheet("主表"), 1, 1) + "|" + cell(wb.getSheet("主表"), 2, 1));
        }
        result.delete();
    }

    /** A result export whose template holds a one-cell span (the template export skips it) still writes the workbook. */
    @Test
    public void resultExportSkipsOneCellSpan() throws Exception {
        File result = new File(System.getProperty("java.io.tmpdir"), "bs6-" + System.nanoTime() + ".xlsx");
        // Inserts a spans list with a single-cell span on row 1, column 1, which is the ynse cell,
        // before the sheet object closes.
        String sheets = SHEETS.replace("}}}}}}}", "}}}},\"spans\":[{\"row\":1,\"col\":1,\"rowCount\":1,\"colCount\":1}]}}}").replace("\"", "\\\"");
        Scenarios.run("{'data':{'tpo_template':[{'id':3106,'number':'T1'}]},'steps':[{'call':'kd.taxc.bdtaxr.business.multidideclare.ExportService',"
                + "'method':'buildExcel','args':['RESULT',3106,\"" + sheets + "\",null," + FIELDS + ",'" + result.getPath() + "',{},{'zb#1#ynse':'1234.5'},[],{}]}]}");
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(result))) {
            assertEquals("1234.50", cell(wb.getSheet("主表"), 1, 1));
        }
        result.delete();
    }
}
