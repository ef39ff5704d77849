/*
 * Runs every engine returned by registerRuleEngineService on the same parameter object, in list
 * order, and collects one result per engine; subclasses decide which engines take part.
 */
package kd.taxc.bdtaxr.business.rule.impl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.rule.RuleCalculateService;
import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

/**
 * @Description 规则匹配服务
 *
 */
public abstract class AbstractRuleCalculateService implements RuleCalculateService {

    /**
     * 需实现
     * @return
     */
    protected abstract List<RuleEngineService> registerRuleEngineService();

    @Override
    public List<RuleFetchMainDto> calculateRuleAccess(RuleEngineParamDto ruleEngineParamDto){
        List<RuleFetchMainDto> list = new ArrayList<>(1);
        // The engine list is requested afresh on each run, and an empty list gives an empty
        // result.
        List<RuleEngineService> ruleEngineServiceList = this.registerRuleEngineService();
        for (RuleEngineService service: ruleEngineServiceList) {
            list.add(service.businessHandler(ruleEngineParamDto));
        }
        return list;
    }

}
