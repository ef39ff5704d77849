/*
 * Drives the multi-file import dialog bdtaxr_import_dialog_mult from start to finish. Each test
 * seeds an org whose tax number is 91310000X, a tpo_template whose spread puts one ${key} in each
 * row of sheet S1, and an existing tpo_declare_main_tsc row. It then builds a matching xlsx with
 * ImportFiles, selects the template row, uploads the file and presses OK. The assertions read the
 * dialog's messages, the stored declaration and any MQ message from the returned scenario map.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MultiImportDeclareReportPluginTest {
    /** A 3.0 template type without its own import rules (gljysb, a year's report) is imported into the 3.0 main table; the import goes out by MQ. */
    @Test
    public void importsIntoModelMainTable() throws Exception {
        String m = "tpo_declare_main_tsc";
        // Cell text follows ImportFiles.template, which puts key i in row i, column 1 of S1. So
        // rows 0 to 3 carry the tax number, the period start, the period end and ybtse 88, and
        // cell A1 of the TEMPLATE_ID sheet names template 8.
        String file = ImportFiles.xlsx("S1|0|1|91310000X", "S1|1|1|2024-01-01", "S1|2|1|2024-12-31", "S1|3|1|88", "TEMPLATE_ID|0|0|8");
        // The seeded declaration is for org 101 and the year 2023, not the file's org 100 and 2024
        // period, so the script answers no override confirm.
        Map<String, Object> out = Scenarios.run("{'data':{" + ImportFiles.TAX_MAIN + ",'tpo_template':[{'id':8,'number':'GL1','name':'关联表',"
                + "'type':{'id':'gljysb','number':'gljysb'},'startdate':'2020-01-01','enddate':'2099-12-31','content_tag':'"
                + ImportFiles.template(m + "#nsrsbh", m + "#skssqq", m + "#skssqz", m + "#ybtse") + "','entryentity':[{'id':81,'rowcol':'" + m
                + "#nsrsbh'},{'id':82,'rowcol':'" + m + "#skssqq'},{'id':83,'rowcol':'" + m + "#skssqz'},{'id':84,'rowcol':'" + m + "#ybtse'}]}],"
                + "'" + m + "':[{'id':3,'billno':'G0','org':{'id':101},'templatetype':'gljysb','templateid':8,'skssqq':'2023-01-01','skssqz':'2023-12-31',"
                + "'ybtse':1.5,'datatype':'1','declarestatus':'declared','paystatus':'paid','billstatus':'C'}]},'steps':[{'form':'bdtaxr_import_dialog_mult',"
                + "'params':{'source':'declare','templatetypelist':['gljysb']},'events':[{'select':[0],'entry':'entryent'},"
                + "{'upload':'btnupload','file':'" + file + "'},{'click':'btnok'}]}]}");
        assertEquals("导入成功。", JSONPath.eval(Scenarios.step(out, 0), "$.messages[0].text"));
        Map<?, ?> saved = (Map<?, ?>) JSONPath.eval(out, "$.store." + m + "[0]");
        assertEquals("88", String.valueOf(saved.get("ybtse")));
        assertEquals("2024-01-01", String.valueOf(saved.get("skssqq")));
        assertEquals("editing", saved.get("declarestatus"));
        assertEquals("2", saved.get("datatype"));
        // The expected message is built from the saved id, so the check covers the whole payload:
        // the id list, the fixed model id and the import event.
        assertEquals("{\"ids\":[" + saved.get("id") + "],\"modelId\":1472330177106149376,\"event\":\"import\"}", JSONPath.eval(out, "$.mq[0].message"));
    }

    /** An excise import over a declaration with its four tax-category entries puts each amount in its entry, the sum in bqybtse. */
    @Test
    public void importedExciseFillsEachTaxCategory() throws Exception {
        String m = "tpo_declare_main_tsc";
        // Three header keys come first, then four amount keys that share the column part xfsbqsfe;
        // their order sets spreadsheet rows 0 to 6.
        String[] keys = {m + "#nsrsbh", m + "#skssqq", m + "#skssqz", "xfsbqybtse#xfsbqsfe", "cswhjssbqybtse#xfsbqsfe", "jyffjbqybtfe#xfsbqsfe",
            "dfjyfjbqybtfe#xfsbqsfe"};
        StringBuilder rowcols = new StringBuilder();
        // Entry ids run from 81 to 87, with one rowcol for each key in the same order.
        for (int i = 0; i < keys.length; i++) {
            rowcols.append(i > 0 ? "," : "").append("{'id':").append(81 + i).append(",'rowcol':'").append(keys[i]).append("'}");
        }
        String file = ImportFiles.xlsx("S1|0|1|91310000X", "S1|1|1|2024-01-01", "S1|2|1|2024-01-31", "S1|3|1|200", "S1|4|1|9", "S1|5|1|4", "S1|6|1|1",
                "TEMPLATE_ID|0|0|8");
        // The seeded declaration has the same org 100 and January 2024 period as the file, and the
        // scripted Yes answers the override prompt so the import writes into it.
        Map<String, Object> out = Scenarios.run("{'data':{" + ImportFiles.TAX_MAIN + ",'tpo_template':[{'id':8,'number':'XF1','name':'消费税',"
                + "'type':{'id':'xfsjfj','number':'xfsjfj'},'startdate':'2020-01-01','content_tag':'" + ImportFiles.template(keys) + "','entryentity':["
                + rowcols + "]}],'" + m + "':[{'id':3,'billno':'X0','org':{'id':100},'templatetype':'xfsjfj','templateid':8,'skssqq':'2024-01-01',"
                + "'skssqz':'2024-01-31','billstatus':'A','entryentity':[{'id':31,'taxcategory':20},{'id':32,'taxcategory':2},{'id':33,'taxcategory':6},"
                + "{'id':34,'taxcategory':19}]}]},'steps':[{'form':'bdtaxr_import_dialog_mult',"
                + "'params':{'source':'declare','templatetypelist':['xfsjfj']},'events':[{'select':[0],'entry':'entryent'},{'upload':'btnupload','file':'"
                + file + "'},{'click':'btnok'},{'confirm':'sbboverridereport','result':'Yes'}]}]}");
        // Entries keep their seeded order, with tax categories 20, 2, 6 and 19, so bqdybtse reads
        // 1, 200, 9, 4, not the file's 200, 9, 4, 1.
        assertEquals("[1,200,9,4]", String.valueOf(JSONPath.eval(out, "$.store." + m + "[0].entryentity.bqdybtse")));
        // 214 is 200 + 9 + 4 + 1, the sum of the four imported amounts.
        assertEquals(214, ((Number) JSONPath.eval(out, "$.store." + m + "[0].bqybtse")).intValue());
    }
}
