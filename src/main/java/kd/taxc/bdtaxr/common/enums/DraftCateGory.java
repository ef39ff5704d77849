/*
 * Groups draft types under a category code and owning app, and finds the category of a draft type
 * by scanning constants in declaration order. Unlike DeclareCateGory, matching here is
 * case-sensitive and the draft types are not exposed.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 应税清单的底稿类别：类别编码、所属应用、包含的底稿类型。
 */
public enum DraftCateGory {
    ZZS("zzs", "tcvat", "draft_zzsybnsr", "draft_zzsxgmnsr", "draft_zzsybnsr_ybhz", "draft_zzsybnsr_hz_zjg",
            "draft_zzsybnsr_yz_zjg", "draft_zzsybnsr_yz_fzjg"),
    QYSDSJB("qysdsjb", "tccit", "draft_qysdsjb"),
    QYSDSNB("qysdsnb", "tccit", "draft_qysdsnb");

    private final String category;
    private final String appId;
    /**
     * Private with no getter, so valueOfDraftType is the only reader.
     */
    private final String[] draftTypes;

    DraftCateGory(String category, String appId, String... draftTypes) {
        this.category = category;
        this.appId = appId;
        this.draftTypes = draftTypes;
    }

    public String getCategory() {
        return category;
    }

    public String getAppId() {
        return appId;
    }

    /** 底稿类型所属类别，未登记为 null */
    public static DraftCateGory valueOfDraftType(String draftType) {
        for (DraftCateGory e : values()) {
            for (String t : e.draftTypes) {
                // Case-sensitive, so "DRAFT_QYSDSJB" or null returns null, while "draft_qysdsjb"
                // returns QYSDSJB.
                if (t.equals(draftType)) {
                    return e;
                }
            }
        }
        return null;
    }
}
