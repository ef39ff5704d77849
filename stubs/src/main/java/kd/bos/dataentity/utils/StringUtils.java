package kd.bos.dataentity.utils;

/** Host stand-in (Kingdee Cosmic platform): string helpers (done by commons-lang3). */
public class StringUtils {
    public static final String EMPTY = "";

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || org.apache.commons.lang3.StringUtils.isBlank(s.toString());
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(a, b);
    }

    public static String trimToEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.trimToEmpty(s);
    }

    public static String deleteWhitespace(String s) {
        return org.apache.commons.lang3.StringUtils.deleteWhitespace(s);
    }

    public static int ordinalIndexOf(String s, String search, int ordinal) {
        return org.apache.commons.lang3.StringUtils.ordinalIndexOf(s, search, ordinal);
    }

    public static String join(Object[] items, String separator) {
        return org.apache.commons.lang3.StringUtils.join(items, separator);
    }
}
