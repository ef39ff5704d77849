/*
 * Contract for a single rule engine that turns one parameter object into one fetch result.
 */
package kd.taxc.bdtaxr.business.rule;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * @Description 规则引擎
 *
 */
public interface RuleEngineService {
    RuleFetchMainDto businessHandler(RuleEngineParamDto ruleEngineParamDto);
}
