/*
 * Exposes the id of the default mainland taxation system, taken from
 * AccrualConstant.TAXSYSTEM_CHINA.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.constant.AccrualConstant;

/**
 * 税收制度。
 */
public enum TaxationSysEnum {
    /** 中国大陆（默认税收制度） */
    CHAIN_MAINLAND(AccrualConstant.TAXSYSTEM_CHINA);

    private final Long id;

    TaxationSysEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
