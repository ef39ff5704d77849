/*
 * Lists declaration template types whose element values refresh after import, each with table type
 * "1". Lookup is by exact, case-sensitive template type and returns null for anything not listed.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 导入后需自动刷新要素取值的申报模板及其表类型（"1" 申报表；财报等未登记的按 "2" 处理）。
 */
public enum TableTypeMapTemplateTypeEnum {
    ZZSYBNSR("zzsybnsr", "1"),
    ZZSXGMNSR("zzsxgmnsr", "1"),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz", "1"),
    QYSDSJB("qysdsjb", "1"),
    QYSDS_HDZS_JB("qysds_hdzs_jb", "1"),
    QYSDSNB("qysdsnb", "1");

    private final String templateType;
    private final String tableType;

    TableTypeMapTemplateTypeEnum(String templateType, String tableType) {
        this.templateType = templateType;
        this.tableType = tableType;
    }

    public String getTableType() {
        return tableType;
    }

    public static TableTypeMapTemplateTypeEnum getEnumByTemplateType(String templateType) {
        for (TableTypeMapTemplateTypeEnum e : values()) {
            // Null, or a different case such as "ZZSYBNSR", gives null.
            if (e.templateType.equals(templateType)) {
                return e;
            }
        }
        return null;
    }
}
