/*
 * Describes the dynamic-row check rule types: each has an id, a localized name and description,
 * and the id of the form that sets the rule up. getEnum turns a stored id back into its constant.
 * UNIQUE is the only constant, so every other id resolves to null.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 动态行检查的规则类型：id、名称、说明、规则设置界面。
 */
public enum DynamicRowCheckTypeEnum {
    /**
     * The id "unique" is the value getEnum matches; "bdtaxr_dynrow_unique" is the form opened to
     * configure which columns must not repeat.
     */
    UNIQUE("unique", new MultiLangEnumBridge("唯一性校验", "DynamicRowCheckTypeEnum_0", "taxc-bdtaxr-common"),
            new MultiLangEnumBridge("动态行按所选列组合不允许重复", "DynamicRowCheckTypeEnum_1", "taxc-bdtaxr-common"),
            "bdtaxr_dynrow_unique");

    private final String id;
    private final MultiLangEnumBridge name;
    private final MultiLangEnumBridge desc;
    private final String settingFormId;

    DynamicRowCheckTypeEnum(String id, MultiLangEnumBridge name, MultiLangEnumBridge desc, String settingFormId) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.settingFormId = settingFormId;
    }

    public String getId() {
        return id;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public static DynamicRowCheckTypeEnum getEnum(String id) {
        for (DynamicRowCheckTypeEnum e : values()) {
            // Case-sensitive, so "UNIQUE" or null does not match and the result is null.
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
