package kd.taxc.bdtaxr.common.util.json;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** JSON 序列化（fastjson） */
public class JsonUtil {
    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
