/*
 * Sets the start date for overseas and group income tax templates before the default date handling
 * runs. The start date moves to the first day of its year, so a start in June becomes that year's
 * first day. For the nssb purpose it moves instead to the start of the current tax period. The new
 * date is written back before the parent build, so the default handling reads the adjusted date.
 */
package kd.taxc.bdtaxr.business.datadetails.filter.impl;

import java.util.Date;

import kd.taxc.bdtaxr.business.tctb.TaxPeriodBusiness;
import kd.taxc.bdtaxr.common.dto.RuleTimeFilterDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

/**
 * 海外及集团所得税-日期过滤服务
 */
public class OverSeasCitDateFilterServiceImpl extends DefaultDateFilterServiceImpl {

    @Override
    public void build(RuleTimeFilterDto ruleTimeFilterDto) {
        // 取数起始日期默认为起始日期所在年的第一天
        Date queryStartDate = DateUtils.getFirstDateOfYear(ruleTimeFilterDto.getStartdate());
        // The purpose is compared ignoring case; any other purpose keeps the first-day-of-year
        // date.
        if (StringUtil.equalsIgnoreCase(ruleTimeFilterDto.getDraftpurpose(), "nssb")) {
            // 纳税申报起始日期,需要获取当前属期的起始日期
            queryStartDate = TaxPeriodBusiness.getTaxPeriodStartMonthAndDay(ruleTimeFilterDto.getOrgId(),
                    ruleTimeFilterDto.getTaxationsys(), ruleTimeFilterDto.getTaxcategory(),
                    ruleTimeFilterDto.getStartdate());

        }
        ruleTimeFilterDto.setStartdate(queryStartDate);
        super.build(ruleTimeFilterDto);
    }
}
