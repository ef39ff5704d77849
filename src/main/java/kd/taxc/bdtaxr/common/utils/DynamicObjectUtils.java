/*
 * Small accessors for DynamicObject fields: plain set, date fields as formatted text and reference
 * fields as their primary key.
 */
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** DynamicObject 取值/赋值：日期转 yyyy-MM-dd 文本、引用对象取主键 */
public class DynamicObjectUtils {
    public static void setValue(DynamicObject obj, String key, Object value) {
        obj.set(key, value);
    }

    public static String getDateStringValue(DynamicObject obj, String key) {
        return DateUtils.format(obj.getDate(key));
    }

    /** 引用对象的主键，未填为 0 */
    public static Long getDynamicObjectValue(DynamicObject obj, String key) {
        DynamicObject ref = obj.getDynamicObject(key);
        // The key's text is parsed as a Long, so a non-numeric primary key throws
        // NumberFormatException; an empty reference gives 0, which the string variant returns as
        // "0".
        return ref == null ? 0L : Long.valueOf(String.valueOf(ref.getPkValue()));
    }

    public static String getDynamicObjectStringValue(DynamicObject obj, String key) {
        return String.valueOf(getDynamicObjectValue(obj, key));
    }
}
