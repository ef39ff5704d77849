package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowFormulaVo;

/**
 * 动态行校验逻辑
 */
public interface DynamicRowCheckService {

    /**
     * 执行校验
     *
     * @param checkVo
     * @param formulaVo
     * @param formulaContext
     * @return
     */
    Map<String, String> check(DynamicRowCheckVo checkVo, DynamicRowFormulaVo formulaVo, SimpleFormulaContext formulaContext);
}
