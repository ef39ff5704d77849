/*
 * Looks up template type descriptions by code; the enum has no constants, and its single method
 * reads TemplateTypeConstant's type-name map.
 */
package kd.taxc.bdtaxr.common.taxdeclare.constant;

import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;

/**
 * 模板类型编码到其描述（引入界面的类型下拉），取模板类型名称。
 */
public enum TemplateTypeMappingEnum {
    ;

    /** 模板类型描述，未登记的类型返回 null */
    public static String getDescByCode(String code) {
        return TemplateTypeConstant.getNsrtypemap().get(code);
    }
}
