/*
 * Names the advanced-setting codes of a fetch rule; each is read through getRuleConfigCode for
 * comparison with stored advancedconf values.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 取数规则的高级设置（advancedconf）。
 */
public enum RuleConfigEnum {
    /** 本年累计 */
    CUMULATIVE("cumulative"),
    /** 期初余额 */
    TOBEGIN("tobegin"),
    /** 期末余额 */
    TOEND("toend"),
    /** 上期期末数 */
    SQQMS("sqqms");

    /**
     * Lowercase text, so a comparison against stored values must match case exactly.
     */
    private final String ruleConfigCode;

    RuleConfigEnum(String ruleConfigCode) {
        this.ruleConfigCode = ruleConfigCode;
    }

    public String getRuleConfigCode() {
        return ruleConfigCode;
    }
}
