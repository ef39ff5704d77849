/*
 * Checks FormulaServiceImpl reading and deleting template formulas over the formula data shared
 * with TaxDeclareDataServiceImplTest, plus one added cell-type formula, row 34, for template 1.
 */
package kd.taxc.bdtaxr.business.formula.impl;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImplTest;

public class FormulaServiceImplTest {
    /** Cell-type and calculation formulas of a template as JSON; a formula deleted by key and type is gone. */
    @Test
    public void queriesAndDeletesTemplateFormulas() {
        String c = "{'call':'kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl','method':";
        // The replace inserts row 34 after the entry ending in 'formula':'100'}; if the shared
        // data no longer holds that exact text, nothing is inserted and the first two checks fail.
        Map<String, Object> out = Scenarios.run("{" + TaxDeclareDataServiceImplTest.DATA.replace("'formula':'100'}", "'formula':'100'},{'id':34,'templateid':'1',"
                + "'formulatype':'3','formulakey':'tcvat_nsrxx#1#xse','formula':'1,是;0,否','celltype':'2','formulaname':'是否'}") + "},'steps':["
                + c + "'getCellFormulas','args':[1]}," + c + "'queryDBCellConfig','args':['qtsf','2026-01-01','2026-01-31','1']},"
                + c + "'queryDBFormulaByFormulaKey','args':['1','tcvat_nsrxx#1#bqynse','1']}," + c + "'deleteFormulaByKeyAndType','args':['1','tcvat_nsrxx#1#bqynse',1]},"
                + c + "'queryDBFormulaByFormulaKey','args':['1','tcvat_nsrxx#1#bqynse','1']}]}");
        // Pulls celltype and formulaname out of the cell formula JSON with a regex: 2 and the name
        // of row 34.
        assertEquals("2|是否", JSONPath.eval(out, "$.steps[0]").toString().replaceAll(".*\"cellType\":\"(\\d)\".*\"formulaName\":\"([^\"]+)\".*", "$1|$2"));
        assertEquals(true, JSONPath.eval(out, "$.steps[1]").toString().contains("\"formulaKey\":\"tcvat_nsrxx#1#xse\""));
        assertEquals("[{\"formula\":\"{Q[tcvat_nsrxx#1#xse]}*0.13\",\"formulaKey\":\"tcvat_nsrxx#1#bqynse\",\"formulaType\":\"1\"}]", JSONPath.eval(out, "$.steps[2]"));
        // Deletion reports true and a second lookup of the same key is empty.
        assertEquals("true|[]", JSONPath.eval(out, "$.steps[3]") + "|" + JSONPath.eval(out, "$.steps[4]"));
        // The deleted formula is row 32 of the shared data, only marked deleted in the store.
        assertEquals("[{\"id\":32,\"deleted\":true}]", com.alibaba.fastjson.JSON.toJSONString(JSONPath.eval(out, "$.store.bdtaxr_formula_edit")));
    }
}
