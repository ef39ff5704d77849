/*
 * Reads old declaration-page results through one shared instance: the JSON text under resultData
 * in the page cache is turned into a string map by JsonUtils.strToMap.
 */
package kd.taxc.bdtaxr.common.formula.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;

/**
 * 旧版申报页面的计算结果缓存(页面缓存 resultData)
 */
public class CacheUtils {
    private static final CacheUtils INSTANCE = new CacheUtils();

    public static CacheUtils getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getDataResult(IPageCache pageCache) {
        return JsonUtils.strToMap(pageCache.get("resultData"));
    }
}
