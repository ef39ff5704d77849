/*
 * Gives each amount-conversion option for fetched data a one-character code, "1" to "5", that is
 * compared against stored fetchtype values.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 规则取数的金额换算类型（取数明细的 fetchtype）。
 */
public enum DataType {
    /** 价税分离取数 */
    JSFLQS("1"),
    /** 除以税率得税基 */
    CYSLDSQS("2"),
    /** 由税额换算含税价 */
    SEHSHSJ("3"),
    /** 由含税价换算税额 */
    HSJHSSE("4"),
    /** 由不含税价换算税额 */
    BHSJHSSE("5");

    /**
     * Kept as text rather than a number so it compares directly with the stored fetchtype string.
     */
    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
