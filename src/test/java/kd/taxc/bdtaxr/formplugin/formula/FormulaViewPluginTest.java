/*
 * Tests the formula preview. Parameters entered as key/value rows are substituted into the
 * formula, which is then run, and the result or failure is written to the code editor together
 * with a log of the parameter values.
 */
package kd.taxc.bdtaxr.formplugin.formula;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONPath;

import host.Scenarios;

public class FormulaViewPluginTest {
    /** A formula is test-run with the parameters of the entry; unset parameters and failures are shown. */
    @Test
    public void previewsFormulaWithParameters() {
        // The formula references two parameters as '#a' and '#b'.
        String open = "{'form':'bdtaxr_formulaview','plugins':['kd.taxc.bdtaxr.formplugin.formula.FormulaViewPlugin'],'params':{'formula':\"'#a' + '#b' * 2\"},'events':[";
        // The key 'a ' carries a trailing space, yet the log shows {P[a]}, so keys are expected to
        // be trimmed.
        String rows = "{'operation':'newentry'},{'operation':'newentry'},{'setValue':'keyfield','value':'a ','row':0},{'setValue':'valuefield','value':'3','row':0},"
                + "{'setValue':'keyfield','value':'b','row':1},{'setValue':'valuefield','value':'4','row':1},{'click':'btnok'}";
        // The first btnok runs before any row is filled, so it must report parameter a as unset.
        // The second step sets formula_tag to an incomplete formula instead of using the param.
        Map<String, Object> out = Scenarios.run("{'data':{'bdtaxr_formulaview':[{'id':99,'formula_tag':'','entryentity':[{'keyfield':'','valuefield':''}]}]},'steps':["
                + open + "{'click':'btnok'}," + rows + "]}," + open + rows + ",{'setValue':'formula_tag','value':\"'#a' +\"},{'click':'btnok'}]}]}");
        Map<String, Object> ok = Scenarios.step(out, 0);
        assertEquals("参数a未设置", JSONPath.eval(ok, "$.messages[0].text"));
        // Traced: 3 + 4 * 2 = 11, and the log lists each parameter.
        assertEquals("运行成功。得到结果: 11\n运行日志如下：\n{P[a]} = 3\n{P[b]} = 4", JSONPath.eval(ok, "$.controls.codeeditap.text"));
        // Only a appears in the log, because the shortened formula no longer references b.
        assertEquals("运行失败。\n运行日志如下：\n{P[a]} = 3\nIncomplete formula '#a' +", JSONPath.eval(Scenarios.step(out, 1), "$.controls.codeeditap.text"));
    }
}
