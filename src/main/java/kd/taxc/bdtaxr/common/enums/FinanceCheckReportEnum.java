/*
 * Pairs a financial statement tab name with a map from template number to check report id. No
 * constants are declared, so values() is empty and the type holds no data at run time.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Map;

/**
 * 财务报表页签（实体）与各财报模板下的校验报表（tcvvt_check_report）id。
 * 本模块未登记任何财报页签。
 */
public enum FinanceCheckReportEnum {
    ;

    private final String name;
    /**
     * Stored as passed, so getTemplateNumToCheckReportId returns the same map object the
     * constructor received.
     */
    private final Map<String, Long> templateNumToCheckReportId;

    FinanceCheckReportEnum(String name, Map<String, Long> templateNumToCheckReportId) {
        this.name = name;
        this.templateNumToCheckReportId = templateNumToCheckReportId;
    }

    public String getName() {
        return name;
    }

    public Map<String, Long> getTemplateNumToCheckReportId() {
        return templateNumToCheckReportId;
    }
}
