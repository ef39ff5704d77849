/*
 * Converts objects to and from JSON text with fastjson. Raw Map and List targets are the exception
 * and are read through the platform serializer.
 */
package kd.taxc.bdtaxr.common.util.json;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.serialization.SerializationUtils;

/** JSON 序列化（fastjson） */
public class JsonUtil {
    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** Map、List 目标按平台的 JSON 读取，给普通的 LinkedHashMap、ArrayList（调用方按此强转其中各项） */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Only the exact Map or List class takes this branch; a class such as HashMap goes through
        // fastjson.
        if (clazz == Map.class || clazz == List.class) {
            return SerializationUtils.fromJsonString(json, clazz);
        }
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
