/*
 * Works out the start date of the tax year for an organization, tax system and tax category.
 * getTaxYearStartDate asks TaxcYearDataServiceHelper for the configured tax year.
 * getTaxPeriodStartMonthAndDay moves that start's month and day into the year of the given date.
 * It falls back to January 1 when nothing is configured.
 */
package kd.taxc.bdtaxr.business.tctb;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcyear.TaxcYearDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 纳税主体的纳税年度(税收制度、税种维度)：纳税年度起始月日不一定是 1 月 1 日。
 */
public class TaxPeriodBusiness {

    /** 日期所在纳税年度的起始日期；未设置纳税年度时为日期所在自然年的第一天 */
    public static Date getTaxPeriodStartMonthAndDay(Long orgId, Long taxationsys, Long taxcategory, Date date) {
        Date yearStart = getTaxYearStartDate(orgId, taxationsys, taxcategory);
        if (yearStart == null) {
            return DateUtils.getFirstDateOfYear(date);
        }
        Calendar start = Calendar.getInstance();
        start.setTime(yearStart);
        Calendar cal = Calendar.getInstance();
        // The year is taken from the truncated date, and only the month and day come from the
        // configured start.
        cal.setTime(DateUtils.trunc(date));
        int year = cal.get(Calendar.YEAR);
        // Clearing resets the time fields, so the result falls at midnight. Calendar is lenient by
        // default, so a February 29 start in a non-leap year rolls to March 1.
        cal.clear();
        cal.set(year, start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        // If this year's start is still ahead, the previous year's start is used. With a start of
        // April 1, a date in February of year Y gives April 1 of Y-1, while a date in May gives
        // April 1 of Y. A date on the start day itself keeps that day.
        if (cal.getTime().after(date)) {
            cal.add(Calendar.YEAR, -1);
        }
        return cal.getTime();
    }

    /** 纳税申报(nssb)取所属期起所在纳税年度的起始日期，其他用途取所属期起所在年的第一天 */
    public static Date getFirstDayOfYearByDraftPurpose(Long orgId, Long taxationsys, Long taxcategoryId, String draftpurpose, Date skssqq) {
        if ("nssb".equalsIgnoreCase(draftpurpose)) {
            return getTaxPeriodStartMonthAndDay(orgId, taxationsys, taxcategoryId, skssqq);
        }
        return DateUtils.getFirstDateOfYear(skssqq);
    }

    /** 按优先级匹配到的纳税年度设置的起始日期 */
    private static Date getTaxYearStartDate(Long orgId, Long taxationsys, Long taxcategory) {
        // A null or zero organization or tax system skips the lookup; taxcategory may be null.
        if (orgId == null || orgId == 0L || taxationsys == null || taxationsys == 0L) {
            return null;
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("key_orgId", orgId);
        param.put("key_taxationsysId", taxationsys);
        param.put("key_taxcategoryId", taxcategory);
        List<Map<String, Object>> params = new ArrayList<>(1);
        params.add(param);
        TaxResult<List<Map<String, Object>>> result = TaxcYearDataServiceHelper.queryTaxcyearsByPriority(params);
        if (result == null || !result.isSuccess() || result.getData() == null || result.getData().isEmpty()) {
            return null;
        }
        // Only the first result is used, and its key_taxyear must be a DynamicObject or the result
        // is null.
        Object taxYear = result.getData().get(0) == null ? null : result.getData().get(0).get("key_taxyear");
        return taxYear instanceof DynamicObject ? ((DynamicObject) taxYear).getDate("startdate") : null;
    }
}
