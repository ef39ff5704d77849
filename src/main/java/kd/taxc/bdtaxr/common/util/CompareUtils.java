/*
 * Decides whether two declaration data maps agree on every cell key of a template. It uses the
 * template's field metadata to compare decimal cells by value and all other cells as trimmed text.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 申报数据比较（键 表#行#字段） */
public class CompareUtils {
    /** 模板所有单元格两份数据都相同时为 true */
    public static boolean compare(Long templateId, Map<String, String> data1, Map<String, String> data2) {
        // Field types come from the template metadata. Keys with no field entry are compared as
        // text.
        Map<String, EntityField> entityFieldMap = TemplateUtils.getAllEntity(TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId));
        for (String key : TemplateFormulaServiceHelper.getTemplateKeys(templateId).keySet()) {
            // Stops at the first differing key.
            if (isDiff(key, data1, data2, entityFieldMap.get(key))) {
                return false;
            }
        }
        return true;
    }

    /** 金额字段按数值比较（空为 0），其余按去空格文本比较（空为 ""） */
    public static boolean isDiff(String key, Map<String, String> data1, Map<String, String> data2, EntityField entityField) {
        String v1 = StringUtil.trim(data1.get(key));
        String v2 = StringUtil.trim(data2.get(key));
        if (entityField != null && "Decimal".equals(entityField.getFieldType())) {
            // compareTo ignores scale, so "1.50" and "1.5" count as equal.
            return BigDecimalUtil.toBigDecimal(v1).compareTo(BigDecimalUtil.toBigDecimal(v2)) != 0;
        }
        return !(v1 == null ? "" : v1).equals(v2 == null ? "" : v2);
    }
}
