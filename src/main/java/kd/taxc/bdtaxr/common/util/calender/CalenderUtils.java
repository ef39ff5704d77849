/*
 * Computes a deadline as the 15th of a month counted forward from the period end date; a null end
 * date gives null.
 */
package kd.taxc.bdtaxr.common.util.calender;

import java.util.Date;

import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** 办税日历：申报缴款期限为所属期止后第 n 个月的 15 日（n=1 为当期期限，延期缴纳最长至 n=4） */
public class CalenderUtils {
    public static Date getTaxCalenderDate(long orgId, Date skssqz, String taxType, String taxLimit, int monthsAfter) {
        if (skssqz == null) {
            return null;
        }
        // Example: skssqz 2024-03-31 with monthsAfter 1 rolls to April, then the first of April
        // plus 14 days gives 2024-04-15.
        return DateUtils.addDay(DateUtils.getFirstDateOfMonth(DateUtils.addMonth(skssqz, monthsAfter)), 14);
    }
}
