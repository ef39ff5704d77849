/*
 * Delegates entirely to fastjson's TypeUtils.castToJavaBean, so the conversion rules are
 * fastjson's.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

/** Map 转 Java Bean（按属性名） */
public class BeanMapUtils {
    public static <T> T mapToBean(Map<String, Object> map, Class<T> clazz) {
        return TypeUtils.castToJavaBean(map, clazz);
    }
}
