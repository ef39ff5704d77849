/*
 * Adds two conversions to the inherited getters and setters: copying every property of a dynamic
 * object into a map keyed by property name, and rebuilding a form's data object from serialized
 * text.
 */
package kd.taxc.bdtaxr.common.db;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/** DynamicObject 取值/赋值（同 utils.DynamicObjectUtils），另有转 Map、由 JSON 文本还原 */
public class DynamicObjectUtils extends kd.taxc.bdtaxr.common.utils.DynamicObjectUtils {
    /** 各属性的值放入 map */
    public static void transferDynamicObjectToMap(DynamicObject obj, Map<String, Object> map) {
        // Existing map entries with the same property name are overwritten, and null values are
        // still put.
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            map.put(p.getName(), obj.get(p.getName()));
        }
    }

    /** 序列化文本（单个对象或对象列表的 JSON）还原为表单实体的数据对象（列表取第一个） */
    public static DynamicObject serializeToDataEntity(String json, String formId) {
        // Text not starting with [ after trimming is wrapped as a one-element array, e.g. {"id":1}
        // becomes [{"id":1}], so deserialize always gets a list and element 0 is the first or only
        // object.
        String text = json.trim().startsWith("[") ? json : "[" + json + "]";
        return (DynamicObject) DynamicObjectSerializeUtil.deserialize(text, EntityMetadataCache.getDataEntityType(formId))[0];
    }
}
