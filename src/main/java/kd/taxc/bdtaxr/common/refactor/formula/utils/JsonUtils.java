/*
 * Converts JSON text into maps with fastjson; null or blank input returns an empty map without
 * parsing.
 */
package kd.taxc.bdtaxr.common.refactor.formula.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * 公式相关的 JSON 转换
 */
public class JsonUtils {

    /** JSON 对象串转为 key->文本值 的 Map，空串得空 Map */
    public static Map<String, String> strToMap(String json) {
        Map<String, String> map = new HashMap<>(16);
        if (json == null || json.trim().isEmpty()) {
            return map;
        }
        JSONObject obj = JSON.parseObject(json);
        for (Map.Entry<String, Object> e : obj.entrySet()) {
            // Values become their toString text, so nested objects or arrays turn into their JSON
            // text and null stays null.
            map.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        }
        return map;
    }

    /** 模板 formula_tag 串：{"calculate":{key:FormulaVo},"validate":{...},"cellType":{...}} */
    public static Map<String, Map<String, FormulaVo>> strToMapFormula(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new HashMap<>(4);
        }
        // The TypeReference keeps the nested generic types, so inner values are bound as FormulaVo
        // objects.
        return JSON.parseObject(json, new TypeReference<Map<String, Map<String, FormulaVo>>>() {});
    }
}
