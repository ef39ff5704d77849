/*
 * Tests the cell-reference picker. A line type chosen in the row tree and a field chosen in the
 * column tree are added to the text and returned on submit. META holds the shared metadata and
 * template type and is reused by FormulaTempAddPluginTest. The second step uses formulatype 2 and
 * swapped trees.
 */
package kd.taxc.bdtaxr.formplugin.formula;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class FormulaTempTipPluginTest {
    /**
     * Table tpo_ewb has combo ewblxh (1 Sales, 2 Purchase) and two decimal fields. The string ends
     * inside 'data' with a trailing comma, so callers add their own tables and close the JSON.
     */
    static final String META = "'meta':{'tpo_ewb':{'name':'Table A','fields':{'ewblxh':{'type':'combo','items':{'1':'Sales','2':'Purchase'}},'ewblname':'text','amount':{'type':'decimal','name':'Amount'},'tax':{'type':'decimal','name':'Tax'}}}},"
            + "'data':{'bdtaxr_template_type':[{'id':1,'number':'zzsybnsr','name':'VAT','entryentity':[{'id':2,'entityid':'tpo_ewb','entityname':'Table A'},{'id':3,'entityid':'tpo_ewc','entityname':'Table C'}]}],";

    /** The row (line type) and column (field) picked in the trees give the cell reference returned, also after the trees are switched. */
    @Test
    public void returnsPickedCellReference() {
        // Left unclosed so each step can add more params, such as formulatype.
        String open = "{'form':'bdtaxr_formulatemptip','plugins':['kd.taxc.bdtaxr.formplugin.formula.FormulaTempTipPlugin'],'params':{'templateType':'zzsybnsr'";
        // Picks row 2 (Purchase) of tpo_ewb and column tax, adds them, then submits.
        String pick = "{'treeNode':'rowtree','node':'tpo_ewb#2'},{'treeNode':'columntree','node':'tax'},{'click':'formulaadd'},{'click':'btn_submit'}]}";
        // In the second step, the tree names in pick are swapped through the placeholder 'x',
        // because after button_change the line node sits in the column tree and the field in the
        // row tree.
        Map<String, Object> out = Scenarios.run("{" + META + "'bdtaxr_formulatemptip':[{'id':99,'largetextfield':'','entity_select':''}]},'steps':["
                + open + "},'events':[{'setValue':'largetextfield','value':'1+'}," + pick + "," + open + ",'formulatype':'2'},'events':[{'click':'button_change'},"
                + pick.replace("'rowtree'", "'x'").replace("'columntree'", "'rowtree'").replace("'x'", "'columntree'") + "]}");
        Map<String, Object> s = Scenarios.step(out, 0);
        // The text typed first is kept and the cell is appended as {{table_line_field}}, here
        // tpo_ewb_2_tax.
        assertEquals("1+{{tpo_ewb_2_tax}}", JSONPath.eval(s, "$.returnData.largetextfield"));
        // Row tree nodes list the combo items in order, so children[1] is item 2, Purchase.
        assertEquals("Purchase", JSONPath.eval(s, "$.controls.rowtree.nodes[0].children[1].text"));
        assertEquals("Amount", JSONPath.eval(s, "$.controls.columntree.nodes[0].children[0].text"));
        // With formulatype 2 the same pick is wrapped as an F function around a Q reference.
        assertEquals("{F[{Q[tpo_ewb#2#tax]}]}", JSONPath.eval(Scenarios.step(out, 1), "$.returnData.largetextfield"));
    }
}
