/*
 * Holds the single constant YES with code "1", used for comparing stored boolean text.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 是/否 取值（布尔字段以 "1"/"0" 比较）。
 */
public enum BooleanEnum {
    YES("1");

    private final String code;

    BooleanEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
