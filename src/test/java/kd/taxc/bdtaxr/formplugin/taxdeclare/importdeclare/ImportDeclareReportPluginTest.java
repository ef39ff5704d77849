/*
 * Imports a one-row Excel file through ImportDeclareReportPlugin on bdtaxr_import_dialog, using
 * template 9 from tpo_template_old with type FR0001 and main table tdm_finance_main. The file
 * gives an org number, a year-month period text and zcze. The assertions check how these are
 * turned into org id, period end and amount, plus the datasource and template id.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class ImportDeclareReportPluginTest {
    /** A financial statement (FR0001) of an old template is imported into tdm_finance_main: org by number, period by month. */
    @Test
    public void importsFinancialStatement() throws Exception {
        String f = "tdm_finance_main";
        // The cells hold the org number HD, the period as year-month text, and zcze 500.
        String file = ImportFiles.xlsx("S1|0|1|HD", "S1|1|1|2024年01月", "S1|2|1|500");
        // bos_org maps number HD to id 100; the one existing tdm_finance_main record belongs to
        // org 101.
        Map<String, Object> out = Scenarios.run("{'data':{'tpo_template_old':[{'id':9,'number':'FR1','name':'资产负债表','type':{'id':'FR0001','number':'FR0001'},"
                + "'startdate':'2020-01-01','enddate':'2099-12-31','content_tag':'" + ImportFiles.template(f + "#1#org", f + "#1#peirod", f + "#1#zcze") + "'}],"
                + "'tpo_template_type':[{'id':'FR0001','number':'FR0001','maintable':'" + f + "'}],'bos_org':[{'id':100,'number':'HD','name':'华东公司'}],"
                + "'" + f + "':[{'id':3,'org':{'id':101},'peirod':'2023年01月','skssqq':'2023-01-01','skssqz':'2023-01-31','zcze':1.5,'type':'FR0001','templateid':9}]},"
                + "'steps':[{'form':'bdtaxr_import_dialog','plugins':['kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare.ImportDeclareReportPlugin'],"
                + "'params':{'source':'declare','templatetypelist':['FR0001']},'events':[{'select':[0],'entry':'entryent'},"
                + "{'upload':'btnupload','file':'" + file + "'},{'click':'btnok'}]}]}");
        assertEquals("导入成功。", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        Map<?, ?> saved = (Map<?, ?>) JSONPath.eval(out, "$.store." + f + "[0]");
        // The org number resolves to id 100, the month text to a skssqz at its month end, and
        // template id 9 and datasource mbyr are set on the record.
        assertEquals(100L, JSONPath.eval(saved, "$.org"));
        assertEquals("2024-01-31", String.valueOf(saved.get("skssqz")));
        assertEquals("500", String.valueOf(saved.get("zcze")));
        assertEquals("mbyr", saved.get("datasource"));
        assertEquals(9L, JSONPath.eval(saved, "$.templateid"));
    }
}
