/*
 * Applies the standard date handling to a RuleTimeFilterDto through FilterService, first deriving
 * query dates from the advanced configuration and then setting the time rule on the same object.
 */
package kd.taxc.bdtaxr.business.datadetails.filter.impl;

import kd.taxc.bdtaxr.business.datadetails.filter.DateFilterService;
import kd.taxc.bdtaxr.business.filter.FilterService;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

/**
 * 关于日期字段的过滤
 */
public class DefaultDateFilterServiceImpl implements DateFilterService {

    private FilterService filterService = new FilterService();
    @Override
    public void build(RuleTimeFilterDto ruleTimeFilterDto) {
        // 获取时间条件过滤
        filterService.setQueryDateByAdvanceConf(ruleTimeFilterDto);
        // 设置时间规则
        filterService.setTimeRule(ruleTimeFilterDto);

    }
}
