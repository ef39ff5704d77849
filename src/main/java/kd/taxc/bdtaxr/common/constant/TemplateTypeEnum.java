/*
 * Groups declaration template types by the tax cloud app that owns them. getAppidByTemplate scans
 * the constants in declaration order and returns the first owner whose list contains the type,
 * ignoring case.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 申报模板类型按税务云应用归类。
 */
public enum TemplateTypeEnum {
    TCVAT("tcvat", "zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg",
            "zzsyjskb", "zzstz", "VAT_RTA", "jzjt_tssqb", "jzjt_tsjsdg", "ncpdg", "ncpdg_import"),
    TCCIT("tccit", "qysdsjb", "qysds_hdzs_jb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb", "CITRTA", "rdesd_yhmx",
            "rdesd_gxqyyhmx", "hnte_fzzhz"),
    ITP("itp", "sdsjt_bd", "sdsjt_jt", "jtysbbd_bd", "jtysbbd_jt", "gljydg", "gljysb"),
    TCRET("tcret", "ccxws", "fcscztdsys", "szys_a", "szys_b", "latyj", "latqs", "latwp"),
    TCSD("tcsd", "yhs"),
    TCCT("tcct", "xfsjfj"),
    TOTF("totf", "tcept", "tcrt", "yys", "tcvvt", "tvpt", "whsyjsf", "qtsf_tysbb", "qtsf_fsstysbb", "totf_cjrjybzj"),
    TCNFEP("tcnfep", "dkdj", "kjqysds"),
    TCVVT("tcvvt", "FR0001", "FR0002", "FR0003", "FR0004", "FR0005", "FR0006", "FR0007", "FR0008", "FR0009", "FR0010",
            "FR0011", "zdsybs_yd", "zdsybs_jd", "qhjtydbs"),
    TCETR("tcetr", "etrsc", "etrscsum"),
    GTCP("gtcp", "Overseas_CIT", "Overseas_VAT", "USA_CIT", "Overseas_CIT_RTA", "Overseas_VAT_RTA", "USA_CIT_RTA");

    private final String appid;
    private final String[] templates;

    /**
     * The varargs array is kept as given, and getTemplates returns that same array.
     */
    TemplateTypeEnum(String appid, String... templates) {
        this.appid = appid;
        this.templates = templates;
    }

    public String getAppid() {
        return appid;
    }

    public String[] getTemplates() {
        return templates;
    }

    /** 模板类型所属应用，未登记的返回 null */
    public static String getAppidByTemplate(String templateType) {
        // The first match in declaration order wins, ignoring case. "vat_rta" gives "tcvat", and
        // "tcvvt" gives "totf" because TOTF lists it before the TCVVT constant; a null type
        // matches nothing.
        for (TemplateTypeEnum e : values()) {
            for (String t : e.templates) {
                if (t.equalsIgnoreCase(templateType)) {
                    return e.appid;
                }
            }
        }
        return null;
    }
}
