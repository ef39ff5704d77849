/*
 * Masks a field value according to a privacy policy row: the first keepstart and last keepend
 * characters stay visible and each one between becomes an asterisk. Null or empty values and
 * fields without a policy come back unchanged.
 */
package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按元数据脱敏：字段登记了隐私策略（bos_privacy_field：entitynumber、fieldkey、keepstart 保留前几位、keepend 保留后几位）时，
 * 其余字符以 * 显示；未登记原样返回。
 */
public class TaxcPrivacyHelper {
    public static String desensitizeByMeta(String entityNumber, String fieldKey, String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        DynamicObject policy = QueryServiceHelper.queryOne("bos_privacy_field", "keepstart,keepend", new QFilter[]{
                new QFilter("entitynumber", "=", entityNumber), new QFilter("fieldkey", "=", fieldKey)});
        if (policy == null) {
            return value;
        }
        // Both counts are clamped to the value's length, and the end count to what remains after
        // the start, so start and end never overlap.
        int start = Math.min(policy.getInt("keepstart"), value.length());
        int end = Math.min(policy.getInt("keepend"), value.length() - start);
        StringBuilder masked = new StringBuilder(value.substring(0, start));
        // Example: "1234567890" with keepstart 3 and keepend 4 gives start 3, end min(4, 7) = 4,
        // asterisks at positions 3 to 5, result "123***7890".
        for (int i = start; i < value.length() - end; i++) {
            masked.append('*');
        }
        return masked.append(value.substring(value.length() - end)).toString();
    }
}
