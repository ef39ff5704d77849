package kd.taxc.bdtaxr.formplugin.taxdeclare.importdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class MultiImportDeclareReportPluginTest {
    /** IM-2: a 3.0 template type without its own import rules (gljysb, a year's report) is imported into the 3.0 main table; the import goes out by MQ. */
    @Test
    public void importsIntoModelMainTable() throws Exception {
        String m = "tpo_declare_main_tsc";
        String file = ImportFiles.xlsx("S1|0|1|91310000X", "S1|1|1|2024-01-01", "S1|2|1|2024-12-31", "S1|3|1|88", "TEMPLATE_ID|0|0|8");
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
        assertEquals("{\"ids\":[" + saved.get("id") + "],\"modelId\":1472330177106149376,\"event\":\"import\"}", JSONPath.eval(out, "$.mq[0].message"));
    }
}
