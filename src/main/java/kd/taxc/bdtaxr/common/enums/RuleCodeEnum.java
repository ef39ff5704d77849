/*
 * Recognizes the rule form ids that also serve as rule data-source type codes.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 规则界面 -> 规则数据源类型编码（tctb_datasource_pkrules 的 basedataid.billno）。
 */
public enum RuleCodeEnum {
    DEDUCT("tcvat_rule_deduct"),
    DIFF("tcvat_rule_diff"),
    JZJT_JXSE("tcvat_rule_jzjt_jxse");

    private final String formId;

    RuleCodeEnum(String formId) {
        this.formId = formId;
    }

    /** 规则界面对应的规则类型编码，未登记的界面返回 null */
    public static String getRuleType(String formId) {
        for (RuleCodeEnum e : values()) {
            if (e.formId.equals(formId)) {
                // Returns the form id itself, so this acts as a membership test: "tcvat_rule_diff"
                // gives "tcvat_rule_diff", and any other id, including null, gives null.
                return e.formId;
            }
        }
        return null;
    }
}
