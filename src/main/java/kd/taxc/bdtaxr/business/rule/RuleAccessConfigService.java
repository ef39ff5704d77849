/*
 * Contract for finding an org's applicable rule configs, given separate filters for the configs
 * and the sharing plans.
 */
package kd.taxc.bdtaxr.business.rule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @Description 取数规则匹配
 *
 */
public interface RuleAccessConfigService {
    List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter);
}
