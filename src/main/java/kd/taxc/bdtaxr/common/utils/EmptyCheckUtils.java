package kd.taxc.bdtaxr.common.utils;

/** Same utility as {@link kd.taxc.bdtaxr.common.util.EmptyCheckUtils}, under the package some callers import. */
public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
