/*
 * Maps each tax application id to the template types listed under it in the declaration query
 * list. Some lists come from TemplateTypeEnum and some are written out here; corporate income tax
 * is split into a prepayment entry and an annual entry, and land value tax has its own entry.
 */
package kd.taxc.bdtaxr.common.taxdeclare.constant;

import kd.taxc.bdtaxr.common.constant.TemplateTypeEnum;

/**
 * 申报查询列表按应用（企业所得税按预缴/汇缴，土地增值税单列）列出的模板类型。
 */
public enum TaxTypeEnum {
    TCVAT("tcvat", TemplateTypeEnum.TCVAT.getTemplates()),
    TCCIT_YJ("tccit_yj", "qysdsjb", "qysds_hdzs_jb"),
    TCCIT_HJ("tccit_hj", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb"),
    TCRET("tcret", "ccxws", "fcscztdsys", "szys_a", "szys_b"),
    TCRET_LAT("tcret_lat", "latyj", "latqs", "latwp"),
    TCSD("tcsd", TemplateTypeEnum.TCSD.getTemplates()),
    TCCT("tcct", TemplateTypeEnum.TCCT.getTemplates()),
    TOTF("totf", TemplateTypeEnum.TOTF.getTemplates()),
    TCNFEP("tcnfep", TemplateTypeEnum.TCNFEP.getTemplates());

    private final String appId;
    private final String[] templates;

    TaxTypeEnum(String appId, String... templates) {
        this.appId = appId;
        this.templates = templates;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getTemplates() {
        // Returns the stored array itself, so a caller that modifies it changes the constant for
        // every other user.
        return templates;
    }

    /** 按应用取，未登记为 null */
    public static TaxTypeEnum valueOfAppId(String appId) {
        // Scans the constants in declaration order. An unknown id, or null, gives null, because
        // every appId here is a non-null literal.
        for (TaxTypeEnum e : values()) {
            if (e.appId.equals(appId)) {
                return e;
            }
        }
        return null;
    }
}
