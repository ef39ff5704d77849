/*
 * Opens the declaration print page under a declaration parent and checks the spreadsheet JSON it
 * caches. The template-type record maps qtsf to its main table and entry table. The parent's
 * dynRowList tells where the dynamic rows of tcvat_ybnsr_jsxm start.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class DeclarePrintPluginTest {
    /** The print page (opened from a declaration page with a dynamic-row cache) fills its template with the saved declaration. */
    @Test
    public void printsTheSavedDeclarationReadOnly() {
        String data = TaxDeclarePluginTest.DATA.replace("'bdtaxr_template_type':", "'tpo_template_type':[{'id':10,'number':'qtsf',"
                + "'maintable':'tcvat_nsrxx','entryentity':[{'id':11,'entityid':'tcvat_nsrxx'},{'id':12,'entityid':'tcvat_ybnsr_jsxm'}]}],"
                + "'tcvat_nsrxx':[{'id':900,'type':'qtsf','ewblxh':'1','xse':200,'bqynse':26}],"
                + "'tcvat_ybnsr_jsxm':[{'id':201,'sbbid':'900','ewblxh':'2','code':'A','amount':5}],'bdtaxr_template_type':");
        // The step's 'cache' entry lists spreadap_json, the key read back below.
        Map<String, Object> s = Scenarios.step(Scenarios.run(data + "{'form':'bdtaxr_declare_print','parent':{'form':'tcvat_declare','plugins':[],"
                + "'events':[{'cache':{'dynRowList':[{'dynRowNo':'tcvat_ybnsr_jsxm#2','startRow':2}]}}]},"
                + "'params':{'templateId':'1','templateType':'qtsf','sbbid':'900'},'cache':['spreadap_json']}]}"), 0);
        // dataTable is keyed by row index and then column index, both as strings.
        JSONObject rows = JSON.parseObject((String) JSONPath.eval(s, "$.cache.spreadap_json")).getJSONObject("sheets")
                .getJSONObject("S1").getJSONObject("data").getJSONObject("dataTable");
        assertEquals("200", JSONPath.eval(rows, "$.0.1.value"));
        assertEquals("26", JSONPath.eval(rows, "$.1.1.value"));
        // Row 2 is the dynamic row. Record 201, with sbbid 900 and ewblxh 2, fills code and amount
        // there, which matches startRow 2.
        assertEquals("A", JSONPath.eval(rows, "$.2.0.value"));
        assertEquals("5", JSONPath.eval(rows, "$.2.1.value"));
        assertEquals("销售额", JSONPath.eval(rows, "$.0.0.value"));
    }
}
