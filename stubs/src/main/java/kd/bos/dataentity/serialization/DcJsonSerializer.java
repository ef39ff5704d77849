package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.metadata.domainmodel.DomainModelBinder;

/** Host stand-in (Kingdee Cosmic platform): beans to plain maps and back (fastjson); reads as the first bean type given. */
public class DcJsonSerializer {
    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public DcJsonSerializer(DomainModelBinder binder) {
        this.types = null;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object target) {
        Class<?> type = ((DataEntityType) types.get(0)).getBeanType();
        return new JSONObject(map).toJavaObject(type);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object obj, Object base) {
        return (Map<String, Object>) JSON.toJSON(obj);
    }
}
