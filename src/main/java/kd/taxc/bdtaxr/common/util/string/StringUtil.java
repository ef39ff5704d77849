/*
 * String helpers: empty and blank tests, null-tolerant comparison, trimming and joining, a numeric
 * check, stack trace text and HTML escaping. Most delegate to Apache Commons Lang and accept null.
 */
package kd.taxc.bdtaxr.common.util.string;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;

/** 字符串工具 */
public class StringUtil {
    public static boolean isEmpty(CharSequence s) {
        // Empty means only null or zero length; "  " is not empty but is blank.
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return StringUtils.isBlank(s);
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String join(Collection<?> items) {
        return join(items, ",");
    }

    public static String join(Collection<?> items, String separator) {
        // A null collection gives an empty string rather than null.
        return items == null ? "" : StringUtils.join(items, separator);
    }

    /** 数值（可带符号与小数） */
    public static boolean isNumeric(String s) {
        // Surrounding spaces are ignored. Accepts " -12.5", "3." and ".5"; rejects "1e3", "1,000"
        // and a lone ".".
        return s != null && s.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    public static String getStackTraceMessage(Throwable t) {
        return ThrowableHelper.toString(t);
    }

    /** 转义 HTML 特殊字符，单元格文本按原样显示 */
    public static String escapeText(String s) {
        if (s == null) {
            return null;
        }
        // Ampersands are replaced first so those added by the later replacements are not escaped
        // again; "a<b" becomes "a&lt;b", not "a&amp;lt;b".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
