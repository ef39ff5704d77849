package kd.taxc.bdtaxr.common.formula.context;

import kd.taxc.bdtaxr.common.refactor.formula.context.CheckFormulaContext;

/**
 * 旧包名的校验公式计算，同 CheckFormulaContext
 */
public class CheckFormulaContent extends CheckFormulaContext {
}
