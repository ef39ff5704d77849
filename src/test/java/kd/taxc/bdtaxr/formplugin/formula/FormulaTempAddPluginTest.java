/*
 * Drives the formula template editor through a scenario. Operator buttons, a typed function and
 * picks in both trees build the formula code in largetextfield, and largetextfield1 holds the same
 * formula with display names. The metadata and template type come from
 * FormulaTempTipPluginTest.META, with an assist tree group and one assist row added.
 */
package kd.taxc.bdtaxr.formplugin.formula;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class FormulaTempAddPluginTest {
    /** Operators and cell references (picked in the switched trees) composed into the formula and its display name, returned on submit. */
    @Test
    public void composesFormulaAndDisplayName() {
        // The entityid param selects table tpo_ewb. button_change swaps the trees, so the column
        // tree gets the row node tpo_ewb#1 and the row tree gets field amount. After the operators
        // and the second function P are set, the assist tree panel is used.
        Map<String, Object> s = Scenarios.step(Scenarios.run("{" + FormulaTempTipPluginTest.META
                + "'tpo_tcvat_assist_trees':[{'id':5,'name':'Grp','taxtype':'1'}],'tpo_tcvat_assist':[{'id':6,'number':'a01','name':'Sales','group':'5','taxtype':'1'}],"
                + "'bdtaxr_formulatempadd':[{'id':99,'largetextfield':'','largetextfield1':'','type':'','entity_select':''}]},'steps':["
                + "{'form':'bdtaxr_formulatempadd','plugins':['kd.taxc.bdtaxr.formplugin.formula.FormulaTempAddPlugin'],'params':{'templateType':'zzsybnsr','entityid':'tpo_ewb'},'events':["
                + "{'setValue':'type','value':'{Q[values]}'},{'click':'khz'},{'click':'button_change'},{'treeNode':'columntree','node':'tpo_ewb#1'},{'treeNode':'rowtree','node':'amount'},"
                + "{'click':'formulaadd'},{'click':'khs'},{'setValue':'type','value':'{P[values]}'},{'click':'miv'},{'click':'formulaadd1'},{'click':'btn_submit'}]}]}"), 0);
        // Traced: '(' + {Q[tpo_ewb#1#amount]} + ')' + '*' + {P[5]}, where 5 is the id of the
        // assist tree group Grp.
        assertEquals("({Q[tpo_ewb#1#amount]})*{P[5]}", JSONPath.eval(s, "$.returnData.largetextfield"));
        // In the display name, row 1 of combo ewblxh becomes Sales, field amount becomes its name
        // Amount, and group 5 becomes Grp.
        assertEquals("({Q[Sales#Amount]})*{P[Grp]}", JSONPath.eval(s, "$.returnData.largetextfield1"));
        // The P function shows flexpanelap1, whose rowtree1 is filled with the assist group of
        // taxtype 1.
        assertEquals(Boolean.TRUE, JSONPath.eval(s, "$.visible.flexpanelap1"));
        assertEquals("Grp", JSONPath.eval(s, "$.controls.rowtree1.nodes[0].text"));
    }
}
