/*
 * Contract for services that fill in the date filtering of a RuleTimeFilterDto in place.
 */
package kd.taxc.bdtaxr.business.datadetails.filter;

import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;

/**
 * 日期过滤接口
 */
public interface DateFilterService {

    void build(RuleTimeFilterDto ruleTimeFilterDto);
}
