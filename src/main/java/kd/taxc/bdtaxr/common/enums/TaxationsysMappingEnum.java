/*
 * Maps a country code to a taxation system id. CHN has a fixed id; the other constants query
 * bd_taxationsys by number.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;

/**
 * 国家与税收制度（bd_taxationsys）的对应；未给定id的按编码查税收制度。
 */
public enum TaxationsysMappingEnum {
    CHN("CHN", AccrualConstant.TAXSYSTEM_CHINA),
    /**
     * The constant name JAP differs from its code "JPN"; the code is the value queried.
     */
    JAP("JPN", null),
    DEU("DEU", null),
    GBR("GBR", null);

    private final String number;
    private final Long id;

    TaxationsysMappingEnum(String number, Long id) {
        this.number = number;
        this.id = id;
    }

    public Long getId() {
        if (id != null) {
            return id;
        }
        // Runs on every call for constants without a fixed id, and no result is cached. A missing
        // system yields 0, not null.
        DynamicObject sys = QueryServiceHelper.queryOne("bd_taxationsys", "id", new QFilter[]{new QFilter("number", "=", number)});
        return sys == null ? 0L : sys.getLong("id");
    }
}
