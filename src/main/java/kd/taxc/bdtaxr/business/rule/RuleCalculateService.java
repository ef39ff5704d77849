/*
 * Contract that runs rule matching for one engine parameter object and returns a list of fetch
 * results.
 */
package kd.taxc.bdtaxr.business.rule;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * @Description 规则匹配服务
 *
 */
public interface RuleCalculateService {
    List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto ruleEngineParamDto);
}
