/*
 * Log types for abnormal bills found while syncing declaration main tables; each constant carries
 * fixed text, read through getType.
 */
package kd.taxc.bdtaxr.common.enums.tpo;

/**
 * 申报主表同步（2.0 -> 3.0）的异常单据日志类型。
 */
public enum DeclareUpgradeLogTypeEnum {
    NUMBER_REPEAT("billno repeat"),
    ID_REPEAT("id repeat"),
    DELAY("delay");

    private final String type;

    DeclareUpgradeLogTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
