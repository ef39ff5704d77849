/*
 * Maps a declaration tax code to a localized tax name, a local tax name and a base tax id. Lookups
 * go through of, a linear scan on the code. Both nssbMatch methods return null for an unknown
 * code. Codes do not always match constant names: ZYS uses "tcrt" and CCS uses "tcvvt".
 */
package kd.taxc.bdtaxr.common.mq;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 申报税种：申报编码、税种名称、财行税申报明细上的本地税种名称、基础税种id。
 */
public enum DeclareTaxType {
    /**
     * The third value is null for taxes without a local tax name, so getLocalTaxName may return
     * null.
     */
    ZZS("zzs", "增值税", null, 1L),
    QYSDS("qysds", "企业所得税", null, 3L),
    ZYS("tcrt", "资源税", "资源税", 5L),
    FCS("fcs", "房产税", "房产税", 7L),
    YHS("yhs", "印花税", "印花税", 8L),
    CZTDSYS("cztdsys", "城镇土地使用税", "城镇土地使用税", 9L),
    TDZZS("tdzzs", "土地增值税", "土地增值税", 10L),
    CCS("tcvvt", "车船税", "车船税", 11L),
    CLGZS("clgzs", "车辆购置税", "车辆购置税", 13L),
    GDZYS("gdzys", "耕地占用税", "耕地占用税", 15L),
    QS("qs", "契税", "契税", 16L),
    YYS("yys", "烟叶税", "烟叶税", 17L),
    HBS("tcept", "环境保护税", "环境保护税", 18L),
    WHSYJSF("whsyjsf", "文化事业建设费", null, 21L),
    SZYS("tcwat", "水资源税", "水资源税", 22L),
    GHJF("ghjf", "工会经费", null, 23L),
    SLJSJJ("sljsjj", "水利建设基金", null, 24L),
    LJCLF("ljclf", "垃圾处理费", null, 25L),
    CJRJYBZJ("cjrjybzj", "残疾人就业保障金", null, 26L),
    GHCBJ("ghcbj", "工会筹备金", null, 27L),
    DWFHF("dwfhf", "堤围防护费", null, 28L);

    private final String code;
    private final MultiLangEnumBridge name;
    private final String localTaxName;
    private final Long baseTaxId;

    DeclareTaxType(String code, String name, String localTaxName, Long baseTaxId) {
        this.code = code;
        // The resource id is built from the code, for example "DeclareTaxType_zzs", so a code
        // change also changes the translation key.
        this.name = new MultiLangEnumBridge(name, "DeclareTaxType_" + code, "taxc-bdtaxr-common");
        this.localTaxName = localTaxName;
        this.baseTaxId = baseTaxId;
    }

    public String getLocalTaxName() {
        return localTaxName;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    /**
     * Matching is exact and case-sensitive. A null code matches nothing, because equals is called
     * on the constant's code.
     */
    private static DeclareTaxType of(String code) {
        for (DeclareTaxType t : values()) {
            if (t.code.equals(code)) {
                return t;
            }
        }
        return null;
    }

    /** 按申报税种编码取税种名称 */
    public static MultiLangEnumBridge nssbMatchBaseName(String code) {
        DeclareTaxType t = of(code);
        return t == null ? null : t.name;
    }

    /** 按申报税种编码取基础税种id */
    public static Long nssbMatchBaseId(String code) {
        DeclareTaxType t = of(code);
        return t == null ? null : t.baseTaxId;
    }
}
