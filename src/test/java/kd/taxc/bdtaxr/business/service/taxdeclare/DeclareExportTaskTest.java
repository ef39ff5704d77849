/*
 * Checks DeclareExportTask as a background task: it reads the saved 2.0 return 500 for template 1
 * from the shared data and writes its values into a copy of the template workbook.
 */
package kd.taxc.bdtaxr.business.service.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImplTest;

public class DeclareExportTaskTest {
    /** The background export writes the saved 2.0 declaration into the template's workbook and reports its path. */
    @Test
    public void exportsSavedDeclarationToWorkbook() throws Exception {
        // Return 500 holds xse 200 and bqynse 26; the request model is a JSON string built from
        // the shared request plus the id, template and entity map.
        Map<String, Object> out = Scenarios.run("{" + TaxDeclareDataServiceImplTest.DATA + ",'tcvat_nsrxx':[{'id':500,'ewblxh':'1','xse':'200','bqynse':'26','templateid':1}]},"
                + "'steps':[{'task':'kd.taxc.bdtaxr.business.service.taxdeclare.DeclareExportTask','params':{'isNewTemplate':true,'requestModel':'{"
                + TaxDeclareDataServiceImplTest.REQ + ",\"id\":500,\"templateId\":1,\"metaDataMap\":{\"tcvat_nsrxx\":\"tcvat_nsrxx\"}}'}}]}");
        // Progress reaches 100 and the task data reports success.
        assertEquals("100|true", JSONPath.eval(out, "$.steps[0].progress") + "|" + JSONPath.eval(out, "$.steps[0].data.success"));
        // templateHtml holds the path of the written workbook.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream((String) JSONPath.eval(out, "$.steps[0].data.templateHtml")))) {
            Sheet s = wb.getSheet("S1");
            DataFormatter f = new DataFormatter();
            // Column 0 holds the labels and column 1 the values, 200 and 26.
            assertEquals("销售额 200|税额 26", f.formatCellValue(s.getRow(0).getCell(0)) + " " + f.formatCellValue(s.getRow(0).getCell(1)) + "|"
                    + f.formatCellValue(s.getRow(1).getCell(0)) + " " + f.formatCellValue(s.getRow(1).getCell(1)));
        }
    }
}
