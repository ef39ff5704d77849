/*
 * Operation codes for declaration main-table sync events, each carrying its lowercase code text;
 * getEnumByKey maps a code back to its constant by scanning every value in declaration order.
 */
package kd.taxc.bdtaxr.common.enums.tpo;

/**
 * 申报主表的操作（操作编码），用于 2.0/3.0 主表同步事件。
 */
public enum DeclareOperationEnum {
    SAVE("save"),
    DELETE("delete"),
    SUBMIT("submit"),
    UNSUBMIT("unsubmit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    APPLY("apply"),
    CANCELAPPLY("cancelapply"),
    PAY("pay"),
    CANCELPAY("cancelpay"),
    INVALID("invalid"),
    RECTIFY("rectify");

    private final String operation;

    DeclareOperationEnum(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    /** 按操作编码取，未知为 null */
    public static DeclareOperationEnum getEnumByKey(String key) {
        for (DeclareOperationEnum e : values()) {
            // Matching ignores case, so "Submit" gives SUBMIT; a null key never matches, and the
            // method then returns null.
            if (e.operation.equalsIgnoreCase(key)) {
                return e;
            }
        }
        return null;
    }
}
