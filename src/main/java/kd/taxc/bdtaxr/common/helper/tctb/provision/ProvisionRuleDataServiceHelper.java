/*
 * Finds provision rules for each query by loading the share plans that contain the query's
 * organization and keeping their enabled rules for the query's tax type and taxation system.
 */
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 计提规则：组织所在计提共享方案中该税收制度、税种的可用规则（每个查询一条结果，同一规则只列一次） */
public class ProvisionRuleDataServiceHelper {
    public static TaxResult<List<ProvisionRuleResultDto>> getProvisionRules(List<ProvisionRuleQueryDto> queries) {
        // Results follow the order of the queries, one per query, even when a query matches no
        // rule.
        List<ProvisionRuleResultDto> results = new ArrayList<>(queries.size());
        for (ProvisionRuleQueryDto query : queries) {
            ProvisionRuleResultDto result = new ProvisionRuleResultDto();
            result.setOrgId(query.getOrgId());
            result.setTemplateType(query.getTemplateType());
            // Seen ids reset for each query, so a rule shared by two plans is listed once per
            // query but may appear under several queries.
            List<Object> seen = new ArrayList<>();
            for (DynamicObject plan : ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIds(
                    Collections.singletonList(query.getOrgId())).getData()) {
                for (DynamicObject row : plan.getDynamicObjectCollection("ruleentity")) {
                    DynamicObject rule = row.getDynamicObject("rule");
                    // Dates are passed as null, so the rule's validity period is not checked here.
                    if (ProvisionSharePlanDataServiceHelper.matches(rule, query.getTaxtype(), query.getTaxationsysId(), null, null)
                            && !seen.contains(rule.getPkValue())) {
                        seen.add(rule.getPkValue());
                        result.getRules().add(rule);
                    }
                }
            }
            results.add(result);
        }
        return TaxResult.success(results);
    }
}
