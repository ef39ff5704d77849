package kd.taxc.bdtaxr.common.utils.date;

/** Same utility as {@link kd.taxc.bdtaxr.common.util.date.DateUtils}, under the package some callers import. */
public class DateUtils extends kd.taxc.bdtaxr.common.util.date.DateUtils {
}
