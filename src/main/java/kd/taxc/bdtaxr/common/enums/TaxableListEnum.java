/*
 * Pairs each taxable-list item with its declaration category, its app and, where one exists, its
 * draft category. The constructor copies these strings from DeclareCateGory and DraftCateGory when
 * the constants load. Both lookups return every constant whose category equals the given code.
 * Each declaration and draft category appears once in the declared set, so a returned list holds
 * at most one entry.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.List;

/**
 * 应税清单的查询项：申报表类别（及其应用）、底稿类别（无底稿的为 null）。
 */
public enum TaxableListEnum {
    ZZS(DeclareCateGory.ZZS, DraftCateGory.ZZS),
    QYSDSJB(DeclareCateGory.QYSDSJB, DraftCateGory.QYSDSJB),
    QYSDSNB(DeclareCateGory.QYSDSNB, DraftCateGory.QYSDSNB),
    XFSJFJ(DeclareCateGory.XFSJFJ, null),
    CCXWS(DeclareCateGory.CCXWS, null),
    WHSYJSF(DeclareCateGory.WHSYJSF, null),
    QTSF(DeclareCateGory.QTSF, null),
    CJRJYBZJ(DeclareCateGory.CJRJYBZJ, null);

    private final String appId;
    private final String sbbCategory;
    private final String dgCategory;

    TaxableListEnum(DeclareCateGory sbb, DraftCateGory dg) {
        this.appId = sbb.getAppId();
        this.sbbCategory = sbb.getCategory();
        // Null here means the item has no draft; valueOfDgCode never returns such items because it
        // rejects null codes.
        this.dgCategory = dg == null ? null : dg.getCategory();
    }

    public String getAppId() {
        return appId;
    }

    public String getSbbCategory() {
        return sbbCategory;
    }

    public String getDgCategory() {
        return dgCategory;
    }

    public static List<TaxableListEnum> valueOfSbbCode(String code) {
        List<TaxableListEnum> list = new ArrayList<>(2);
        for (TaxableListEnum e : values()) {
            // A null code adds nothing, so the result is an empty list and never null.
            if (code != null && code.equals(e.sbbCategory)) {
                list.add(e);
            }
        }
        return list;
    }

    public static List<TaxableListEnum> valueOfDgCode(String code) {
        List<TaxableListEnum> list = new ArrayList<>(2);
        for (TaxableListEnum e : values()) {
            // For example, "zzs" returns [ZZS], while "xfsjfj" returns an empty list because
            // XFSJFJ has no draft category.
            if (code != null && code.equals(e.dgCategory)) {
                list.add(e);
            }
        }
        return list;
    }
}
