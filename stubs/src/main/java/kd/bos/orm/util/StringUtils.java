package kd.bos.orm.util;

/** Host stand-in (Kingdee Cosmic platform): string helpers of the ORM. */
public class StringUtils {
    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }
}
