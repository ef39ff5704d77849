package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import host.Orm;
import host.Store;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Host stand-in (Kingdee Cosmic platform): records to JSON text (a list of their plain maps) and back, of a given type. */
public class DynamicObjectSerializeUtil {
    public static String serialize(Object[] objs, DynamicObjectType type) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : objs) {
            list.add(Store.toMap((DynamicObject) o));
        }
        return JSON.toJSONString(list);
    }

    @SuppressWarnings("unchecked")
    public static Object[] deserialize(String text, DynamicObjectType type) {
        JSONArray list = JSON.parseArray(text);
        Object[] objs = new Object[list.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = Orm.fromMap(type, (Map<String, Object>) list.get(i));
        }
        return objs;
    }
}
