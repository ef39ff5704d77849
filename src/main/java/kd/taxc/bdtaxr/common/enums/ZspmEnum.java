/*
 * Finds the base tax id for a levy item name within a taxable-list category by checking whether
 * the name contains one of the registered item names.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.mq.DeclareTaxType;

/**
 * 其他税费申报明细的征收品目名称 -> 应税清单类别下的基础税种。
 */
public enum ZspmEnum {
    WHSYJSF("文化事业建设费", "qtsf", DeclareTaxType.WHSYJSF),
    GHJF("工会经费", "qtsf", DeclareTaxType.GHJF),
    SLJSJJ("水利建设基金", "qtsf", DeclareTaxType.SLJSJJ),
    LJCLF("垃圾处理费", "qtsf", DeclareTaxType.LJCLF),
    GHCBJ("工会筹备金", "qtsf", DeclareTaxType.GHCBJ),
    DWFHF("堤围防护费", "qtsf", DeclareTaxType.DWFHF),
    CJRJYBZJ("残疾人就业保障金", "cjrjybzj", DeclareTaxType.CJRJYBZJ);

    private final String zspmName;
    private final String category;
    private final DeclareTaxType taxType;

    ZspmEnum(String zspmName, String category, DeclareTaxType taxType) {
        this.zspmName = zspmName;
        this.category = category;
        this.taxType = taxType;
    }

    /** 征收品目名称（包含即匹配）在该类别下的基础税种id，未登记为 null */
    public static Long getTaxcatetoryByNameAndTemplateType(String zspmName, String category) {
        for (ZspmEnum e : values()) {
            // The category must match exactly, while the name only has to contain the registered
            // name. For example, a name containing "工会经费" under "qtsf" gives GHJF's base tax id.
            // The first match in declaration order wins. Under "cjrjybzj" only CJRJYBZJ can match,
            // and a null name or category returns null.
            if (e.category.equals(category) && zspmName != null && zspmName.contains(e.zspmName)) {
                return e.taxType.getBaseTaxId();
            }
        }
        return null;
    }
}
