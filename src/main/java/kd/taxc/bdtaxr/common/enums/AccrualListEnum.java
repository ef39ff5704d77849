/*
 * Forms a fixed table of accrual categories. Each constant carries a category code, an app id, a
 * base tax id, a book type, an entity name, a provision item number, a tax type, two flags and a
 * list of template types. The static finders scan values() in declaration order, so when several
 * constants match, the first one declared wins unless the finder ranks one kind of match above
 * another. Four constants share the base tax id from DeclareTaxType.QYSDS, and the three-argument
 * finder tells them apart by book type and template types.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

/**
 * 生征清单/计提品类：品类、应用、基础税种、账簿类型、适用的底稿模板类型、计提底稿实体、计提事项编码、
 * 组织税种编码、是否按维度计提、是否由应用自身服务查询。
 */
public enum AccrualListEnum {
    ZZS("zzs", "tcvat", DeclareTaxType.ZZS.getBaseTaxId(), "", "tpo_declare_main_tsd", null, "zzs", false, false),
    QYSDSJB("qysds", "tccit", DeclareTaxType.QYSDS.getBaseTaxId(), "", "tccit_seasonal_dg_bill", null, "qysds", false, false),
    QYSDSJTSBBD("CITRTA", "tccit", DeclareTaxType.QYSDS.getBaseTaxId(), "", "tccit_sjjt_list", null, "qysds", false, false, "CITRTA"),
    SDSJT_BD("sdsjt_bd", "itp", DeclareTaxType.QYSDS.getBaseTaxId(), "bdzt", "tpo_declare_main_tsd", null, "qysds", false, false, "sdsjt_bd"),
    SDSJT_JT("sdsjt_jt", "itp", DeclareTaxType.QYSDS.getBaseTaxId(), "jtzt", "tpo_declare_main_tsd", null, "qysds", false, false, "sdsjt_jt"),
    HW_QYSDS("Overseas_CIT_RTA", "gtcp", 1641488655174373376L, "", "tpo_declare_main_tsd", null, null, false, true, "Overseas_CIT_RTA", "USA_CIT_RTA"),
    /**
     * Its base tax id is null, so valueOfBaseTaxId never returns it and getBaseTaxIdByCategory
     * returns null for its category.
     */
    HW_ZZS("Overseas_VAT_RTA", "gtcp", null, "", "tpo_declare_main_tsd", null, null, false, true, "Overseas_VAT_RTA"),
    YHS("yhs", "tcret", DeclareTaxType.YHS.getBaseTaxId(), "", "tpo_declare_main_tsd", "yhs", null, true, false),
    FCS("fcs", "tcret", DeclareTaxType.FCS.getBaseTaxId(), "", "tpo_declare_main_tsd", "fcs", null, true, false),
    CZTDSYS("cztdsys", "tcret", DeclareTaxType.CZTDSYS.getBaseTaxId(), "", "tpo_declare_main_tsd", "cztdsys", null, true, false),
    HJBHS("hjbhs", "tcret", DeclareTaxType.HBS.getBaseTaxId(), "", "tpo_declare_main_tsd", "hjbhs", null, true, false),
    GHJF("ghjf", "totf", DeclareTaxType.GHJF.getBaseTaxId(), "", "tpo_declare_main_tsd", null, null, false, false),
    SLJSJJ("sljsjj", "totf", DeclareTaxType.SLJSJJ.getBaseTaxId(), "", "tpo_declare_main_tsd", null, null, false, false),
    LJCLF("ljclf", "totf", DeclareTaxType.LJCLF.getBaseTaxId(), "", "tpo_declare_main_tsd", null, null, false, false),
    WHSYJSF("whsyjsf", "totf", DeclareTaxType.WHSYJSF.getBaseTaxId(), "", "tpo_declare_main_tsd", null, null, false, false),
    CJRJYBZJ("cjrjybzj", "totf", DeclareTaxType.CJRJYBZJ.getBaseTaxId(), "", "tpo_declare_main_tsd", null, null, false, false),
    GHCBJ("ghcbj", "totf", DeclareTaxType.GHCBJ.getBaseTaxId(), "", "tpo_declare_main_tsd", null, null, false, false),
    DWFHF("dwfhf", "totf", DeclareTaxType.DWFHF.getBaseTaxId(), "", "tpo_declare_main_tsd", null, null, false, false);

    private final String category;
    private final String appId;
    private final Long baseTaxId;
    private final String accountsettype;
    private final String entryentity;
    private final String provistonItemNumber;
    private final String taxtype;
    private final boolean dimprovision;
    private final boolean invokeTax;
    /**
     * Built from the trailing varargs with Arrays.asList, so the list is fixed-size. Constants
     * that pass no template types get an empty list, which marks them as not tied to any template
     * type.
     */
    private final List<String> templateTypes;

    AccrualListEnum(String category, String appId, Long baseTaxId, String accountsettype, String entryentity,
                    String provistonItemNumber, String taxtype, boolean dimprovision, boolean invokeTax, String... templateTypes) {
        this.category = category;
        this.appId = appId;
        this.baseTaxId = baseTaxId;
        this.accountsettype = accountsettype;
        this.entryentity = entryentity;
        this.provistonItemNumber = provistonItemNumber;
        this.taxtype = taxtype;
        this.dimprovision = dimprovision;
        this.invokeTax = invokeTax;
        this.templateTypes = Arrays.asList(templateTypes);
    }

    public String getCategory() {
        return category;
    }

    public String getAppId() {
        return appId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }

    public String getEntryentity() {
        return entryentity;
    }

    public String getProvistonItemNumber() {
        return provistonItemNumber;
    }

    public String getTaxtype() {
        return taxtype;
    }

    public boolean isDimprovision() {
        return dimprovision;
    }

    /** 由所属应用自身的生征清单服务查询的品类 */
    public static List<AccrualListEnum> needInvokeTax() {
        List<AccrualListEnum> list = new ArrayList<>(4);
        for (AccrualListEnum e : values()) {
            if (e.invokeTax) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Matches category exactly and case-sensitively; a null or unknown category returns null
     * rather than throwing.
     */
    public static AccrualListEnum valueOfCateGory(String category) {
        for (AccrualListEnum e : values()) {
            if (e.category.equals(category)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Takes a primitive long and skips constants whose baseTaxId is null, so unboxing never fails.
     * Of the four constants built with the QYSDS id, only QYSDSJB can be returned, because it is
     * declared first.
     */
    public static AccrualListEnum valueOfBaseTaxId(long baseTaxId) {
        for (AccrualListEnum e : values()) {
            if (e.baseTaxId != null && e.baseTaxId == baseTaxId) {
                return e;
            }
        }
        return null;
    }

    public static Long getBaseTaxIdByCategory(String category) {
        AccrualListEnum e = valueOfCateGory(category);
        return e == null ? null : e.baseTaxId;
    }

    /** 按基础税种、账簿类型取（计提方案），不限模板类型的品类优先 */
    public static AccrualListEnum valueOfBaseTaxIdAndAccountsettype(Long baseTaxId, String accountsettype) {
        return valueOfBaseTaxIdAndAccountsettype(baseTaxId, accountsettype, null);
    }

    /** 按基础税种、账簿类型、底稿模板类型取：模板类型登记在品类上的优先，其次不限模板类型的品类 */
    public static AccrualListEnum valueOfBaseTaxIdAndAccountsettype(Long baseTaxId, String accountsettype, String templateType) {
        // A null book type is treated as an empty string, so it matches constants declared with an
        // empty accountsettype.
        String book = accountsettype == null ? "" : accountsettype;
        AccrualListEnum general = null;
        for (AccrualListEnum e : values()) {
            // A template match returns at once. It requires the template type to be listed on the
            // constant, and the base tax id to be null, equal to the constant's, or absent on the
            // constant. A null templateType never matches, since no constant lists null. For
            // example, templateType "CITRTA" with the QYSDS id returns QYSDSJTSBBD.
            if (e.templateTypes.contains(templateType) && (baseTaxId == null || baseTaxId.equals(e.baseTaxId) || e.baseTaxId == null)) {
                return e;
            }
            // Otherwise the loop remembers the first constant that has no template types and
            // matches both base tax id and book type. It is returned only if no constant matches
            // by template type.
            if (general == null && e.templateTypes.isEmpty() && baseTaxId != null && baseTaxId.equals(e.baseTaxId)
                    && book.equals(e.accountsettype)) {
                general = e;
            }
        }
        // The last resort ignores template types. For example, the QYSDS id with book "bdzt" finds
        // no general constant, because QYSDSJB's book type differs, and falls through to SDSJT_BD.
        if (general == null && baseTaxId != null) {
            for (AccrualListEnum e : values()) {
                if (baseTaxId.equals(e.baseTaxId) && book.equals(e.accountsettype)) {
                    return e;
                }
            }
        }
        // Returns null when nothing matched, which includes every call with a null baseTaxId that
        // has no template match.
        return general;
    }
}
