/*
 * Runs the template relation form twice through the scripted host and checks what the first run
 * shows, the field lock and the stored relations. The two runs share one store, so the second
 * relation is appended after the first. Only templates with enable '1' are seeded as selectable.
 */
package kd.taxc.bdtaxr.formplugin.template;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TemplateRelationPluginTest {
    /** Enabled templates are offered (the fixed one excluded); a relation of the pair is updated if it exists, else added. */
    @Test
    public void upsertsRelation() {
        // Seeds templates 11 and 12 as enabled and 13 as disabled, plus relation 90 for the pair
        // 11 to 12 whose re_templatenum is the stale 'old'. Step 0 opens with templateid 11 as a
        // parameter and saves once before re_templateid is set, which raises the required-field
        // message. It then sets 12 and saves again, hitting the existing pair. Step 1 opens with
        // no parameters and saves the new pair 12 to 11.
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_template':[{'id':11,'number':'T-A','enable':'1'},{'id':12,'number':'T-B','enable':'1'},{'id':13,'number':'T-C','enable':'0'}],"
                + "'bdtaxr_tmp_relation':[{'id':90,'templateid':'11','templatenum':'T-A','re_templateid':'12','re_templatenum':'old'}]},'steps':["
                + "{'form':'bdtaxr_tmp_relation','params':{'templateid':'11'},'events':[{'click':'save'},{'setValue':'re_templateid','value':'12'},{'click':'save'}]},"
                + "{'form':'bdtaxr_tmp_relation','events':[{'setValue':'templateid','value':'12'},{'setValue':'re_templateid','value':'11'},{'click':'save'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        assertEquals("有必填字段未录入，请补充完整!", JSONPath.eval(s, "$.messages[0].text"));
        // 13 is dropped because it is disabled, and 11 is dropped because it is the fixed
        // template, so only 12 is left.
        assertEquals("[12=T-B]", JSONPath.eval(s, "$.controls.re_templateid.comboItems").toString());
        assertEquals("[11=T-A, 12=T-B]", JSONPath.eval(s, "$.controls.templateid.comboItems").toString());
        // templateid is locked because it arrived as a form parameter.
        assertEquals(Boolean.FALSE, JSONPath.eval(s, "$.enable.templateid"));
        Object rel = JSONPath.eval(out, "$.store.bdtaxr_tmp_relation");
        // Id 90 is kept while re_templatenum changes from 'old' to T-B, which proves the pair was
        // updated rather than inserted.
        assertEquals("90|T-A|T-B", JSONPath.eval(rel, "$[0].id") + "|" + JSONPath.eval(rel, "$[0].templatenum") + "|" + JSONPath.eval(rel, "$[0].re_templatenum"));
        assertEquals("12>11", JSONPath.eval(rel, "$[1].templateid") + ">" + JSONPath.eval(rel, "$[1].re_templateid"));
    }
}
