package kd.taxc.bdtaxr.common.utils;

/** Same utility as {@link kd.taxc.bdtaxr.common.util.number.BigDecimalUtil}, under the package some callers import. */
public class BigDecimalUtil extends kd.taxc.bdtaxr.common.util.number.BigDecimalUtil {
}
