/*
 * Runs pay record 11 with PayRecordFormPlugin twice. The first run downloads the inventory
 * template. The second uploads a copy of that template that Apache POI has filled with one row
 * matching the record. The test checks the late-fee values and the two ticket numbers the form
 * then shows.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class PayRecordFormPluginTest {
    /**
     * %s takes the events of the single step. The record has deadline 2024-02-15, paydate
     * 2024-02-25 and yjje 1000.
     */
    static final String DATA = "{'data':{'bdtaxr_pay_record':[{'id':11,'billno':'PR1','sbbid':'1','taxtype':'yhs','org':{'id':100,'number':'HD','name':'华东公司'},"
            + "'skssqq':'2024-01-01','skssqz':'2024-01-31','yjje':1000.0,'syqjje':0.0,'paystatus':'1','deadline':'2024-02-15','paydate':'2024-02-25',"
            + "'electrictaxno':'','yspzno':'','gsznj':0.0,'delaynum':0,'isdelay':'0'}]},'steps':[{'form':'bdtaxr_pay_record',"
            + "'plugins':['kd.taxc.bdtaxr.formplugin.declare.PayRecordFormPlugin'],'pk':11,'events':[%s]}]}";

    /** The late fee is shown; the inventory template downloads, and filled in and uploaded it gives the ticket numbers. */
    @Test
    public void showsLateFeeAndReadsInventory() throws Exception {
        // The download URL is opened as a local file path, so the run is expected to give one.
        String url = (String) JSONPath.eval(Scenarios.step(Scenarios.run(String.format(DATA, "{'operation':'download'}")), 0), "$.urls[0]");
        File filled = File.createTempFile("inventory", ".xlsx");
        filled.deleteOnExit();
        // Both streams close when the block ends, and the workbook is written before that.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(url)); OutputStream o = new FileOutputStream(filled)) {
            // The data row goes at index 1, under row 0 of the first sheet.
            Row r = wb.getSheetAt(0).createRow(1);
            // Column 0 holds the org number HD, matching the record's org.
            r.createCell(0).setCellValue("HD");
            r.createCell(4).setCellValue("印花税");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            // Columns 6 and 7 hold the period, matching the record's skssqq and skssqz.
            r.createCell(6).setCellValue(f.parse("2024-01-01"));
            r.createCell(7).setCellValue(f.parse("2024-01-31"));
            // Columns 14 and 15 hold the two numbers expected back as electrictaxno and yspzno.
            r.createCell(14).setCellValue("E123");
            r.createCell(15).setCellValue("Y456");
            wb.write(o);
        }
        Map<String, Object> s = Scenarios.step(Scenarios.run(String.format(DATA, "{'upload':'attachmentpanel','file':'" + filled.getPath() + "'}")), 0);
        // There are 10 days from the 2024-02-15 deadline to the 2024-02-25 paydate.
        assertEquals(10, JSONPath.eval(s, "$.values.delaynum"));
        // On yjje 1000 over those 10 days, the late fee is expected as 5.00.
        assertEquals("5.00", String.valueOf(JSONPath.eval(s, "$.values.gsznj")));
        assertEquals("E123", JSONPath.eval(s, "$.values.electrictaxno"));
        assertEquals("Y456", JSONPath.eval(s, "$.values.yspzno"));
    }
}
