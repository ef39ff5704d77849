package kd.taxc.bdtaxr.common.utils.string;

/** Same utility as {@link kd.taxc.bdtaxr.common.util.string.StringUtil}, under the package some callers import. */
public class StringUtil extends kd.taxc.bdtaxr.common.util.string.StringUtil {
}
