/*
 * Turns an operation code into its display name for operation logs, and falls back to the code
 * itself for operations it does not know.
 */
package kd.taxc.bdtaxr.common.enums;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

/**
 * 操作编码与操作名称（操作日志用）。
 */
public enum OperateCodeEnum {
    SAVE("save", "保存"),
    SUBMIT("submit", "提交"),
    UNSUBMIT("unsubmit", "撤销"),
    AUDIT("audit", "审核"),
    UNAUDIT("unaudit", "反审核"),
    DELETE("delete", "删除"),
    PRINT("print", "打印");

    private final String code;
    private final MultiLangEnumBridge name;

    OperateCodeEnum(String code, String name) {
        this.code = code;
        // The resource key is built from the code, e.g. SAVE uses "OperateCodeEnum_save" in
        // "taxc-bdtaxr-common".
        this.name = new MultiLangEnumBridge(name, "OperateCodeEnum_" + code, "taxc-bdtaxr-common");
    }

    /** 操作名称，未登记的操作返回编码本身 */
    public static String getByCode(String code) {
        for (OperateCodeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.name.loadKDString();
            }
        }
        // Unknown codes such as "export" come back unchanged, and a null code returns null.
        return code;
    }
}
