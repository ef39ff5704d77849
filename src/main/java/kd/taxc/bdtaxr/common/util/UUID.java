/*
 * Gives the JDK random UUID as its hyphenated 36-character string.
 */
package kd.taxc.bdtaxr.common.util;

/** 随机唯一标识（字符串） */
public class UUID {
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
