/*
 * Empty checks inherited from EmptyCheckUtils, plus a Long conversion.
 */
package kd.taxc.bdtaxr.common.utils;

/** 对象工具：空值判断（同 EmptyCheckUtils）与转 Long */
public class ObjectUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
    /** 数值或数字文本转 Long，空值为 0 */
    public static Long toLong(Object obj) {
        if (obj instanceof Number) {
            // Decimals are truncated: 3.9 gives 3.
            return ((Number) obj).longValue();
        }
        // Text is trimmed and parsed, so "12.5" or "abc" throws NumberFormatException.
        return isEmpty(obj) ? 0L : Long.valueOf(obj.toString().trim());
    }
}
