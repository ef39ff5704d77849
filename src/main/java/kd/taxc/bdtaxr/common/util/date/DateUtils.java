/*
 * Formats and parses dates, finds the first and last days of months, quarters, half-years and
 * years, does calendar arithmetic, and classifies a start/end pair as a standard tax period. The
 * period helpers share one private routine that rounds the month down to a multiple of the period
 * length. validDateRange, getTaxLimit, getTaxLimitTips and getSkssqzMap build on that routine and
 * on the mapping from tax limit to months. All calculations use the default Calendar and time
 * zone.
 */
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 日期工具：格式化/解析、月季半年年的首末日、日期运算、所属期（税期）判断。
 * 返回的期间首末日均为当天零点；*1 版本（getLastDateOfMonth1/getLastDateOfYear1）为当天 23:59:59。
 */
public class DateUtils {
    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";
    public static final String YYYYMM_CHINESE = "yyyy年MM月";

    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is created per call because instances of that class are not
        // thread-safe.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatHMS(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** 严格解析，格式不符（含空串）抛异常；null 返回 null */
    public static Date stringToDate(String str) {
        return stringToDate(str, YYYY_MM_DD);
    }

    /** 带时分秒的格式也接受只有日期部分的值（如按 yyyy-MM-dd HH:mm:ss 解析 2024-01-31） */
    public static Date stringToDate(String str, String pattern) {
        if (str == null) {
            return null;
        }
        // Tries the full pattern first, then only the part before the first space. For yyyy-MM-dd
        // there is no space, so the same pattern is tried twice. Example: "2024-01-31" fails
        // "yyyy-MM-dd HH:mm:ss" and then matches "yyyy-MM-dd".
        for (String p : new String[]{pattern, pattern.split(" ")[0]}) {
            SimpleDateFormat df = new SimpleDateFormat(p);
            // Non-lenient parsing makes an out-of-range value such as month 13 fail instead of
            // rolling over.
            df.setLenient(false);
            try {
                return df.parse(str.trim());
            } catch (ParseException e) {
                // 再按日期部分解析
            }
        }
        // Reached only when both attempts fail, including for blank input.
        throw new KDBizException(String.format("日期[%1$s]格式错误,正确格式为:%2$s", str, pattern));
    }

    /** 宽松解析，失败返回 null */
    public static Date stringToDate2(String str) {
        return stringToDate2(str, YYYY_MM_DD);
    }

    public static Date stringToDate2(String str, String pattern) {
        try {
            // Only the format error is caught; a null str still returns null through the inner
            // check.
            return stringToDate(str, pattern);
        } catch (KDBizException e) {
            return null;
        }
    }

    public static Date trunc(Date date) {
        return getDayFirst(date);
    }

    public static Date trunc(Date date, String pattern) {
        // Truncates by round-tripping through text. Example: 2024-03-17 formatted with "yyyy-MM"
        // gives "2024-03", which parses back to 2024-03-01 at midnight.
        return date == null ? null : stringToDate(format(date, pattern), pattern);
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /**
     * clear() resets every field, including hours and milliseconds, so the result is midnight of
     * that day; month0 is 0-based.
     */
    private static Date day(int year, int month0, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month0, day);
        return c.getTime();
    }

    /** 当年 month0 起（0 基）跨 months 个月的期间的首日或末日 */
    private static Date period(Date date, int months, boolean last) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        // Integer division rounds the 0-based month down to the period start. Example: August is
        // month 7, and with months 3, 7/3*3 = 6, so the quarter starts in July.
        int start = c.get(Calendar.MONTH) / months * months;
        if (!last) {
            return day(c.get(Calendar.YEAR), start, 1);
        }
        // Takes the first day of the period's last month, then sets that month's actual maximum
        // day, so February gets 28 or 29. Example: the half-year starting at month 0 ends in month
        // 5, June 30.
        Calendar e = cal(day(c.get(Calendar.YEAR), start + months - 1, 1));
        e.set(Calendar.DAY_OF_MONTH, e.getActualMaximum(Calendar.DAY_OF_MONTH));
        return e.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        return period(date, 1, false);
    }

    public static Date getLastDateOfMonth(Date date) {
        return period(date, 1, true);
    }

    public static Date getLastDateOfMonth1(Date date) {
        return getDayLast(getLastDateOfMonth(date));
    }

    public static Date getFirstDateOfSeason(Date date) {
        return period(date, 3, false);
    }

    public static Date getLastDateOfSeason(Date date) {
        return period(date, 3, true);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return period(date, 6, false);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return period(date, 6, true);
    }

    public static Date getFirstDateOfYear(Date date) {
        return period(date, 12, false);
    }

    public static Date getLastDateOfYear(Date date) {
        return period(date, 12, true);
    }

    public static Date getLastDateOfYear1(Date date) {
        return getDayLast(getLastDateOfYear(date));
    }

    public static Date getDayFirst(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(getDayFirst(date));
        c.add(Calendar.DAY_OF_MONTH, 1);
        // From midnight it adds one day and subtracts one second, giving 23:59:59 of the same day
        // with zero milliseconds.
        c.add(Calendar.MILLISECOND, -1000);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = cal(date);
        // Calendar.add carries into larger fields and clamps the day, so January 31 plus one month
        // gives the last day of February.
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static int getYearOfDate(Date date) {
        return cal(date).get(Calendar.YEAR);
    }

    /** 1-12 */
    public static int getMonthOfDate(Date date) {
        return cal(date).get(Calendar.MONTH) + 1;
    }

    public static int getDayOfDate(Date date) {
        return cal(date).get(Calendar.DAY_OF_MONTH);
    }

    /** end 与 start 相差的天数（按日历日） */
    public static int getDayDiff(Date start, Date end) {
        long ms = getDayFirst(end).getTime() - getDayFirst(start).getTime();
        // Both ends are taken at midnight, and rounding absorbs a one-hour daylight-saving shift.
        // Example: 2024-03-01 to 2024-03-31 gives 30.
        return (int) Math.round(ms / 86400000d);
    }

    /** d1 与 d2 相差的月数（年*12+月） */
    public static int monthOfD1MinusD2(Date d1, Date d2) {
        // Days are ignored, so January 31 and February 1 differ by 1. Example: d1 in 2024-03 and
        // d2 in 2023-12 give 2024*12+3 - (2023*12+12) = 3.
        return getYearOfDate(d1) * 12 + getMonthOfDate(d1) - getYearOfDate(d2) * 12 - getMonthOfDate(d2);
    }

    public static int getMonthDiff2(String start, String end) {
        // Both strings are parsed strictly as yyyy-MM-dd, so a malformed or blank value throws.
        // The result is the end month minus the start month.
        return monthOfD1MinusD2(stringToDate(end), stringToDate(start));
    }

    /** 是否1-5月（年度汇算期） */
    public static boolean isFront5Month(Date date) {
        return getMonthOfDate(date) <= 5;
    }

    public static boolean isFirstMonthWithinSeason(Date date) {
        // Months 1, 4, 7 and 10 leave remainder 1.
        return getMonthOfDate(date) % 3 == 1;
    }

    private static int months(String taxLimit) {
        switch (taxLimit == null ? "" : taxLimit) {
            case "month":
                return 1;
            case "season":
                return 3;
            case "halfyear":
                return 6;
            case "year":
                return 12;
            default:
                // Any other limit, null included, maps to 0, which callers treat as not a standard
                // period.
                return 0;
        }
    }

    /** 起止日期是否恰为一个 taxLimit（month/season/halfyear/year）期间 */
    public static boolean validDateRange(String taxLimit, Date start, Date end) {
        int m = months(taxLimit);
        if (m == 0 || start == null || end == null) {
            return false;
        }
        // Times of day are ignored, and the end is checked against the period that contains start.
        // Example: 2024-04-01 to 2024-06-30 with season gives true, because 3/3*3 = 3 is April;
        // with month, the end would have to be April 30.
        return getDayFirst(start).equals(period(start, m, false)) && getDayFirst(end).equals(period(start, m, true));
    }

    /** 起止日期对应的纳税期限，非标准期间返回空串 */
    public static String getTaxLimit(Date start, Date end) {
        // For a given start each length has a different last day, so at most one limit can match.
        for (String limit : new String[]{"month", "season", "halfyear", "year"}) {
            if (validDateRange(limit, start, end)) {
                return limit;
            }
        }
        return "";
    }

    /** 所属期的显示文字，如 2023年1月、2023年第1季度、2023年上半年、2023年度 */
    public static String getTaxLimitTips(Date start, Date end) {
        if (start == null || end == null) {
            return "";
        }
        int year = getYearOfDate(start);
        int month = getMonthOfDate(start);
        switch (getTaxLimit(start, end)) {
            case "month":
                return year + "年" + month + "月";
            case "season":
                // (month + 2) / 3 maps months 1-3 to 1, months 4-6 to 2, and so on; month 7 gives
                // 3.
                return year + "年第" + ((month + 2) / 3) + "季度";
            case "halfyear":
                return year + (month < 7 ? "年上半年" : "年下半年");
            case "year":
                return year + "年度";
            default:
                // A range that is not a standard period shows both dates as yyyy-MM-dd joined by
                // 至.
                return format(start) + "至" + format(end);
        }
    }

    public static String getStartToEndDate(Date start, Date end, String pattern) {
        if (start == null || end == null) {
            return "";
        }
        // A null or empty pattern falls back to yyyy-MM-dd.
        String p = pattern == null || pattern.isEmpty() ? YYYY_MM_DD : pattern;
        return format(start, p) + "~" + format(end, p);
    }

    /**
     * 计提日期所在的 cycle（month/season/halfyear/year）期间 {skssqq, skssqz}。
     * 不在所属期内按月计提（intaxperiodjt 非 true）时，只在期间最后一个月返回，其余返回空 map。
     */
    public static Map<String, Date> getSkssqzMap(Date accrualDate, String cycle, Boolean intaxperiodjt) {
        Map<String, Date> map = new HashMap<>(2);
        int m = months(cycle);
        if (accrualDate == null || m == 0) {
            return map;
        }
        Date end = period(accrualDate, m, true);
        // Example: cycle season with the flag not true. Accrual 2024-05-10 has period end
        // 2024-06-30, and month 6 ≠ 5, so the map stays empty. Accrual 2024-06-10 returns
        // 2024-04-01 to 2024-06-30.
        if (!Boolean.TRUE.equals(intaxperiodjt) && getMonthOfDate(end) != getMonthOfDate(accrualDate)) {
            return map;
        }
        map.put("skssqq", period(accrualDate, m, false));
        map.put("skssqz", end);
        return map;
    }

    /** 两个日期区间的交集 {起, 止}；无交集返回空数组。止日期为空视为无限期 */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        // A null start leaves that side open, so the other start is used; otherwise the later
        // start wins.
        Date start = start1 == null ? start2 : start2 == null || start1.after(start2) ? start1 : start2;
        // In the same way, the earlier of the two non-null ends wins.
        Date end = end1 == null ? end2 : end2 == null || end1.before(end2) ? end1 : end2;
        // Ranges that only touch still intersect. When a side is open in both ranges, the result
        // holds null there.
        if (start != null && end != null && start.after(end)) {
            return new Date[0];
        }
        return new Date[]{start, end};
    }

    /**
     * 按标记取时间范围 {起, 止}：Nd/Nw/Nm/Ny 表示截至当前的最近 N 天/周/月/年；
     * "yyyy-MM-dd,yyyy-MM-dd"（或以 ~ 分隔）为指定区间（止日取当天末）。无法识别返回 null。
     */
    public static Date[] getDateRangeByFlag(String flag) {
        if (flag == null || flag.trim().isEmpty()) {
            return null;
        }
        String f = flag.trim();
        // Example: "2024-01-01~2024-03-31" gives two parts, with the start at midnight and the end
        // at 23:59:59 on March 31. An unparsable date in either part returns null.
        String[] parts = f.split("[,~]");
        if (parts.length == 2) {
            Date start = stringToDate2(parts[0].trim());
            Date end = stringToDate2(parts[1].trim());
            return start == null || end == null ? null : new Date[]{start, getDayLast(end)};
        }
        // Only digits followed by a single unit letter are accepted, for example "3m" or "2W".
        if (!f.matches("\\d+[dwmyDWMY]")) {
            return null;
        }
        // A digit run too long for an int makes parseInt throw NumberFormatException.
        int n = Integer.parseInt(f.substring(0, f.length() - 1));
        char unit = Character.toLowerCase(f.charAt(f.length() - 1));
        int field = unit == 'd' ? Calendar.DAY_OF_MONTH : unit == 'w' ? Calendar.WEEK_OF_YEAR : unit == 'm' ? Calendar.MONTH : Calendar.YEAR;
        Date now = new Date();
        // Example: "7d" gives now minus 7 days up to now. Both ends keep the current time of day.
        return new Date[]{add(now, field, -n), now};
    }
}
