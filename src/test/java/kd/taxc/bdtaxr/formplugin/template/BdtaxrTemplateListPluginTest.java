/*
 * Replays the toolbar of the bdtaxr_template list through BdtaxrTemplateListPlugin and checks each
 * message, the remaining list rows and every store change.
 */
package kd.taxc.bdtaxr.formplugin.template;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class BdtaxrTemplateListPluginTest {
    /** Selected templates are disabled/enabled; delete removes them with their formulas and main records; nothing selected is refused. */
    @Test
    public void deleteEnableDisable() {
        // Delete and enable with nothing selected give the two refusals. Disabling 22 and 23 sets
        // 22 to 0. Enabling 23 sets it to 1. Deleting 21 also removes its main record and formula
        // 81, whose templateid is "21".
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_template':[{'id':21,'number':'T-A','enable':'1'},{'id':22,'number':'T-B','enable':'1'},{'id':23,'number':'T-C','enable':'0'}],"
                + "'bdtaxr_template_main':[{'id':21},{'id':22}],'bdtaxr_formula_edit':[{'id':81,'templateid':'21'},{'id':82,'templateid':'22'}]},"
                + "'steps':[{'form':'bdtaxr_template','plugins':['kd.taxc.bdtaxr.formplugin.template.BdtaxrTemplateListPlugin'],'events':[{'itemClick':'tbldel'},"
                + "{'itemClick':'tblenable'},{'select':[22,23]},{'itemClick':'tbldisable'},{'select':[23]},{'itemClick':'tblenable'},{'select':[21]},{'itemClick':'tbldel'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("[\"请先选择需要删除的数据\",\"请选择数据\",\"操作成功！\",\"操作成功！\",\"删除成功\"]", JSONPath.eval(s, "$.messages[*].text").toString());
        assertEquals("[22,23]", JSONPath.eval(s, "$.controls.billlistap.rows[*].id").toString());
        // The store map goes through a TreeMap so its keys serialize in sorted order, which keeps
        // this exact string stable.
        assertEquals("{\"bdtaxr_formula_edit\":[{\"id\":81,\"deleted\":true}],\"bdtaxr_template\":[{\"id\":22,\"number\":\"T-B\",\"enable\":\"0\"},"
                + "{\"id\":23,\"number\":\"T-C\",\"enable\":\"1\"},{\"id\":21,\"deleted\":true}],\"bdtaxr_template_main\":[{\"id\":21,\"deleted\":true}]}",
                JSON.toJSONString(new java.util.TreeMap<>((Map<?, ?>) out.get("store"))));
    }
}
