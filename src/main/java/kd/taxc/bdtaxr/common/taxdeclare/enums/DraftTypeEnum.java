/*
 * Lists the draft template types each application and draft category includes. valueOfAppId scans
 * the constants in declaration order and returns the first whose app id and category both equal
 * the arguments. tcvat has two categories here and tccit has two.
 */
package kd.taxc.bdtaxr.common.taxdeclare.enums;

/**
 * 底稿查询的底稿类型：应用、底稿分类（增值税按底稿用途 nssb/sjjt）、包含的底稿模板类型。
 */
public enum DraftTypeEnum {
    TCVAT_NSSB("tcvat", "nssb", "draft_zzsybnsr", "draft_zzsxgmnsr", "draft_zzsybnsr_ybhz", "draft_zzsybnsr_hz_zjg",
            "draft_zzsybnsr_yz_zjg", "draft_zzsybnsr_yz_fzjg"),
    TCVAT_SJJT("tcvat", "sjjt", "draft_zzsybnsr_sjjt", "draft_zzsxgmnsr_sjjt", "draft_zzsybnsr_ybhz_sjjt",
            "draft_zzsybnsr_hz_zjg_sjjt", "draft_zzsybnsr_yz_zjg_sjjt", "draft_zzsybnsr_yz_fzjg_Sjjt"),
    TCCIT_QYSDSJB("tccit", "qysdsjb", "draft_qysdsjb"),
    TCCIT_QYSDSNB("tccit", "qysdsnb", "draft_qysdsnb");

    private final String appId;
    private final String draftType;
    /**
     * getTemplates hands out this array itself, so every caller sees the same array instance.
     */
    private final String[] templates;

    DraftTypeEnum(String appId, String draftType, String... templates) {
        this.appId = appId;
        this.draftType = draftType;
        this.templates = templates;
    }

    public String getAppId() {
        return appId;
    }

    public String[] getTemplates() {
        return templates;
    }

    /** 按应用和底稿分类取，未登记为 null */
    public static DraftTypeEnum valueOfAppId(String appId, String draftType) {
        // Because equals is called on the constant's fields, a null argument never matches and
        // simply leads to null.
        for (DraftTypeEnum e : values()) {
            if (e.appId.equals(appId) && e.draftType.equals(draftType)) {
                return e;
            }
        }
        return null;
    }
}
