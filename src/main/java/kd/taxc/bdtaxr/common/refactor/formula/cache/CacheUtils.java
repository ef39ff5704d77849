/*
 * Process-wide static cache in a ConcurrentHashMap, shared by every caller in the JVM; null keys
 * and values are dropped before they reach the map, since that map rejects nulls.
 */
package kd.taxc.bdtaxr.common.refactor.formula.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内的模板/公式缓存
 */
public class CacheUtils {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>(64);

    public static void put(String key, Object value) {
        if (key != null && value != null) {
            CACHE.put(key, value);
        }
    }

    public static Object get(String key) {
        return key == null ? null : CACHE.get(key);
    }

    /** 模板下缓存的单元格数据(key->值)，没有时为空 Map */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getDataResult(Object templateId) {
        // String.valueOf makes 5 and "5" the same key. A non-Map value gives a fresh empty map
        // that is not stored, so writes into it are not kept.
        Object data = get(String.valueOf(templateId));
        return data instanceof Map ? (Map<String, String>) data : new HashMap<>(0);
    }
}
