/*
 * Maps each tax cloud app id to the tax category code used for org checks. Apps with a null code
 * fall back to the template type passed in.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 税务云应用与其组织校验使用的税种类别编码（多税种应用无固定类别，按模板类型校验）。
 */
public enum TaxAppEnum {
    TCVAT("tcvat", "zzs"),
    TCCIT("tccit", "qysds"),
    ITP("itp", "qysds"),
    TCNFEP("tcnfep", "qysds"),
    TCCT("tcct", "xfs"),
    TCSD("tcsd", "yhs"),
    TCRET("tcret", null),
    TOTF("totf", null),
    GTCP("gtcp", null),
    TPO("tpo", null);

    private final String appid;
    private final String categoryCode;

    TaxAppEnum(String appid, String categoryCode) {
        this.appid = appid;
        this.categoryCode = categoryCode;
    }

    public String getAppid() {
        return appid;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    /**
     * Matching is exact and case-sensitive; an unknown or null appid returns null.
     */
    public static TaxAppEnum getEnumInstanceByAppid(String appid) {
        for (TaxAppEnum e : values()) {
            if (e.appid.equals(appid)) {
                return e;
            }
        }
        return null;
    }

    /** 应用的税种类别；多税种应用取模板类型 */
    public static String getCategoryType(String appid, String templatetype) {
        TaxAppEnum e = getEnumInstanceByAppid(appid);
        // For example, ("tcvat", x) gives "zzs", while ("tcret", "fcs") and an unknown app with
        // "fcs" both give "fcs".
        return e == null || e.categoryCode == null ? templatetype : e.categoryCode;
    }
}
