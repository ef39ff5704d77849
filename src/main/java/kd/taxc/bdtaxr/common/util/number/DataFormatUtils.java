/*
 * Turns cell values into storage text by passing them with the field metadata to Context.format,
 * and writes dates directly as yyyy-MM-dd. For display, date fields that have a format pattern
 * have that text re-rendered with the pattern. The batch method applies the storage step to every
 * entry of a map.
 */
package kd.taxc.bdtaxr.common.util.number;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/** 单元格值按字段类型规范化：金额按精度、整数取整、日期；显示用日期按字段格式，入库用 yyyy-MM-dd */
public class DataFormatUtils {
    public static String formatInteger(Object value, String pattern) {
        // The pattern follows DecimalFormat rules, so "#,##0" groups thousands.
        return new DecimalFormat(pattern).format(Context.num(value));
    }

    public static String dataFormatByFieldType(Object value, EntityField field) {
        String text = dataToDbTypeFormat(value, field);
        // Only date fields with a non-empty formatStr are reformatted. The stored text is parsed
        // loosely as yyyy-MM-dd, and text that does not parse is returned unchanged.
        if (field != null && "date".equalsIgnoreCase(field.getFieldType()) && !text.isEmpty()
                && field.getFormatStr() != null && !field.getFormatStr().isEmpty()) {
            Date date = DateUtils.stringToDate2(text);
            return date == null ? text : DateUtils.format(date, field.getFormatStr());
        }
        return text;
    }

    public static String dataToDbTypeFormat(Object value, EntityField field) {
        if (value instanceof Date) {
            // Date values skip Context and become yyyy-MM-dd text directly.
            return DateUtils.format((Date) value);
        }
        // Null is passed as an empty string, and a null result becomes "".
        String text = Context.format(value == null ? "" : value.toString(), field);
        return text == null ? "" : text;
    }

    public static Map<String, String> batchDataToDbTypeFormat(Map<String, String> data, Map<String, EntityField> typeMap) {
        Map<String, String> result = new HashMap<>(data.size() * 2);
        // A key missing from typeMap, or a null typeMap, formats that value with a null field.
        data.forEach((k, v) -> result.put(k, dataToDbTypeFormat(v, typeMap == null ? null : typeMap.get(k))));
        return result;
    }
}
