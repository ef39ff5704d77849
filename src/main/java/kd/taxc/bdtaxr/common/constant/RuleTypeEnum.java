/*
 * Pairs each rule type with the entity of its rule form, which is read through getEntry.
 */
package kd.taxc.bdtaxr.common.constant;

/**
 * 取数规则类型与其规则界面（实体）。
 */
public enum RuleTypeEnum {
    /** 减免税规则 */
    REDUCE("tcvat_rule_reduce"),
    /** 收入规则 */
    INCOME("tcvat_rule_income");

    private final String entry;

    RuleTypeEnum(String entry) {
        this.entry = entry;
    }

    public String getEntry() {
        return entry;
    }
}
