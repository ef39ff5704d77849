/*
 * Groups declaration template types under a category code and owning app, and resolves either a
 * template type or a category code back to its constant. Both lookups scan constants in
 * declaration order and return the first match, so a template type listed under two constants
 * would resolve to the earlier one. Template-type matching ignores case; category matching does
 * not.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 应税清单的申报表类别：类别编码、所属应用、包含的申报模板类型。
 */
public enum DeclareCateGory {
    ZZS("zzs", "tcvat", "zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg"),
    QYSDSJB("qysdsjb", "tccit", "qysdsjb", "qysds_hdzs_jb"),
    QYSDSNB("qysdsnb", "tccit", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb"),
    XFSJFJ("xfsjfj", "tcct", "xfsjfj"),
    CCXWS("ccxws", "tcret", "ccxws"),
    WHSYJSF("whsyjsf", "totf", "whsyjsf"),
    QTSF("qtsf", "totf", "qtsf_tysbb", "qtsf_fsstysbb"),
    CJRJYBZJ("cjrjybzj", "totf", "totf_cjrjybzj"),
    OVERSEAS_CIT("Overseas_CIT", "gtcp", "Overseas_CIT", "USA_CIT"),
    OVERSEAS_VAT("Overseas_VAT", "gtcp", "Overseas_VAT");

    private final String category;
    private final String appId;
    /**
     * Built by Arrays.asList, so the list has a fixed size: add or remove through getTemplateType
     * throws UnsupportedOperationException, while set would change the shared constant for every
     * caller.
     */
    private final List<String> templateType;

    DeclareCateGory(String category, String appId, String... templateTypes) {
        this.category = category;
        this.appId = appId;
        this.templateType = Arrays.asList(templateTypes);
    }

    public String getCategory() {
        return category;
    }

    public String getAppId() {
        return appId;
    }

    public List<String> getTemplateType() {
        return templateType;
    }

    /** 申报模板类型所属类别（不区分大小写），未登记为 null */
    public static DeclareCateGory valueOfTemplateType(String templateType) {
        for (DeclareCateGory e : values()) {
            for (String t : e.templateType) {
                // A null argument gives false for every entry and so falls through to a null
                // result; "USA_cit" matches "USA_CIT" and returns OVERSEAS_CIT.
                if (t.equalsIgnoreCase(templateType)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** 按类别编码取，未登记为 null */
    public static DeclareCateGory valueOfCode(String code) {
        for (DeclareCateGory e : values()) {
            // Exact, case-sensitive match: "overseas_cit" returns null, and only "Overseas_CIT"
            // finds OVERSEAS_CIT; null also returns null.
            if (e.category.equals(code)) {
                return e;
            }
        }
        return null;
    }
}
