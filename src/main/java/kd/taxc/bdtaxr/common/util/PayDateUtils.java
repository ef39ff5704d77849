/*
 * Asks the tax calendar for the deadline derived from the period end date and the taxpayer type.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.calender.CalenderUtils;

/** 缴款期限：所属期止次月的办税日历期限 */
public class PayDateUtils {
    public static Date getPayDate(Date declareDate, Long taxAuthorityId, String nsrtype, Date skssqz) {
        return CalenderUtils.getTaxCalenderDate(0L, skssqz, nsrtype, null, 1);
    }
}
