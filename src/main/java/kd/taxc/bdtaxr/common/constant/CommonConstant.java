package kd.taxc.bdtaxr.common.constant;

/**
 * 通用常量。
 */
public class CommonConstant {
    /** 逗号分隔符 */
    public static final char COMMA = ',';
}
