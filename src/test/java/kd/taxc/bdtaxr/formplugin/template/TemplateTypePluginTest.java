/*
 * Runs the template type form with its plug-in across two steps and checks the messages, the child
 * form it opens and the single stored type with its entities. The first step saves three times.
 * The second step reopens the saved record by its number as pk.
 */
package kd.taxc.bdtaxr.formplugin.template;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class TemplateTypePluginTest {
    /** A type needs a unique number and entities (added from the entity tree); it is saved under its number and edited later. */
    @Test
    public void savesTypeWithEntities() {
        // Shared step prefix ending in a comma, so each use appends either events or a pk followed
        // by events.
        String open = "{'form':'bdtaxr_template_type','plugins':['kd.taxc.bdtaxr.formplugin.template.TemplateTypePlugin'],";
        // The first save uses number yhs, which the seeded type already has. The second save uses
        // zzs but has no entities yet. The add click opens the entity tree, and its close callback
        // returns two entities before the third save. The second step loads pk zzs and renames it.
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_template_type':[{'id':'yhs','number':'yhs','name':'Stamp'}]},"
                + "'steps':[" + open + "'events':[{'setValue':'number','value':'yhs'},{'setValue':'name','value':'VAT'},{'itemClick':'save'},{'setValue':'number','value':'zzs'},"
                + "{'itemClick':'save'},{'itemClick':'add'},{'closedCallBack':'tpo_entity_tree','returnData':[{'id':'tpo_ewb','name':'Table A'},{'id':'tpo_ewc','name':'Table C'}]},"
                + "{'itemClick':'save'}]}," + open + "'pk':'zzs','events':[{'setValue':'name','value':'VAT general'},{'itemClick':'save'}]}]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // There is one message per save, in order: duplicate number, no entities, then success.
        assertEquals("[\"模板类型编码不能重复\",\"请先添加实体。\",\"保存成功。\"]", JSONPath.eval(s, "$.messages[*].text").toString());
        // The add click opened the entity tree as the first child form.
        assertEquals("tpo_entity_tree", JSONPath.eval(s, "$.forms[0].formId"));
        Object type = JSONPath.eval(out, "$.store.bdtaxr_template_type[0]");
        // The saved id equals the number zzs, and the name comes from the edit in the second step.
        assertEquals("zzs|VAT general", JSONPath.eval(type, "$.id") + "|" + JSONPath.eval(type, "$.name"));
        // Entity ids keep the order the tree callback returned them in.
        assertEquals("[\"tpo_ewb\",\"tpo_ewc\"]", JSONPath.eval(type, "$.entryentity[*].entityid").toString());
        // A single stored type shows that the reopened form wrote onto zzs instead of adding a
        // second type.
        assertEquals(1, JSONPath.eval(out, "$.store.bdtaxr_template_type.size()"));
    }
}
