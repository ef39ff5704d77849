/*
 * Evaluates one formula against a caller-supplied value map, which the constructor copies into the
 * inherited data map, and turns any runtime failure into an empty result.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * 按给定数据直接计算单个公式(如动态行校验条件)，逻辑结果为 1/0
 */
public class SimpleFormulaContext extends Context {

    public SimpleFormulaContext(Map<String, String> dataMap) {
        if (dataMap != null) {
            data.putAll(dataMap);
        }
    }

    public String calculate(FormulaVo formulaVo) {
        try {
            return text(eval(formulaVo.getFormula(), formulaVo.getFormulaKey()));
        } catch (RuntimeException e) {
            // The failure message is stored under the formula key in the inherited error map, and
            // the caller gets an empty string instead of an exception.
            errorInfo.put(formulaVo.getFormulaKey(), e.getMessage());
            return "";
        }
    }
}
