/*
 * Checks that the archive export writes one xlsx file for each declared, unfiled declaration of an
 * org and period, with template placeholders filled from the bill's own fields.
 */
package kd.taxc.bdtaxr.business.archive.impl;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Scenarios;

public class ArchiveServiceImplTest {
    /** The declared, not yet filed declarations of the org and period become xlsx files (values filled in), listed with their tax data. */
    @Test
    public void writesDeclarationWorkbooks() throws Exception {
        // Template content as escaped json inside the scenario's json text. It has one sheet whose
        // cell at row 0, column 1 holds a placeholder naming field bqybtse of record 1 of the
        // declaration entity.
        String sheets = "{\\\"sheets\\\":{\\\"主表\\\":{\\\"name\\\":\\\"主表\\\",\\\"index\\\":0,\\\"data\\\":{\\\"dataTable\\\":{\\\"0\\\":{\\\"0\\\":{\\\"value\\\":\\\"应补税额\\\"},"
                + "\\\"1\\\":{\\\"value\\\":\\\"${tcvat_nsrxx#1#bqybtse}\\\"}}}}}}}";
        // Fields shared by both declarations. bqybtse of 50 is the value the placeholder should
        // resolve to.
        String d = "'org':{'id':100},'type':'fcs','templateid':'40','declarestatus':'declared','bqybtse':50";
        Map<String, Object> out = Scenarios.run("{'data':{'bos_org':[{'id':100,'number':'ORG01','name':'华东公司'}],"
                + "'bastax_taxorg':[{'id':700,'org':{'id':100},'unifiedsocialcode':'91310000XX','taxpayer':'华东公司'}],"
                + "'tpo_template_old':[{'id':40,'number':'T1','content_tag':\"" + sheets + "\"}],'tcvat_nsrxx':["
                + "{'id':1,'billno':'SBB-1','skssqq':'2026-10-01','skssqz':'2026-12-31','sbrq':'2027-01-10','archivestatus':'unfiled'," + d + "},"
                + "{'id':2,'billno':'SBB-2','skssqq':'2026-07-01','skssqz':'2026-09-30','archivestatus':'filed'," + d + "}]},'steps':["
                + "{'call':'kd.taxc.bdtaxr.business.archive.impl.ArchiveServiceImpl','method':'createDeclareTempFile','args':[100,'2026-01-01','2026-12-31','fcs',null]}]}");
        // The step's result is json array text with one descriptor per written file.
        JSONArray files = JSONArray.parseArray((String) ((List<?>) out.get("steps")).get(0));
        // Declaration 2 is already filed, so only declaration 1 is exported.
        assertEquals(1, files.size());
        JSONObject f = files.getJSONObject(0);
        // The expected period is the month of the declaration date, the tax name comes from type
        // fcs, and the file name joins tax name, org name and both period bounds.
        assertEquals("SBB-1|2027-01|91310000XX|房产税|房产税申报表_华东公司_2026-10-01_2026-12-31.xlsx", f.getString("billno") + "|" + f.getString("period") + "|"
                + f.getString("taxnumber") + "|" + f.getString("taxname") + "|" + f.getString("filename"));
        // The url is opened as a local file path, and the filled cell must read 50.
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f.getString("url")))) {
            assertEquals("50", new DataFormatter().formatCellValue(wb.getSheet("主表").getRow(0).getCell(1)));
        }
    }
}
