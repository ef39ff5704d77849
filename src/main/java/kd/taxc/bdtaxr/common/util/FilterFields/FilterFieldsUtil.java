/*
 * Lists every property of an entity in metadata order, keyed by property name, each wrapped in a
 * FieldsColumnVo. Basedata properties also carry the id of the entity they reference. Nothing is
 * filtered out, so all properties are returned.
 */
package kd.taxc.bdtaxr.common.util.FilterFields;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.taxc.bdtaxr.common.vo.FieldsColumnVo;

/** 实体可作过滤条件的字段：字段编码 -> 属性（基础资料字段带其基础资料实体） */
public class FilterFieldsUtil {
    public static Map<String, FieldsColumnVo> getFilterColumns(String entityNumber) {
        Map<String, FieldsColumnVo> columns = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            FieldsColumnVo vo = new FieldsColumnVo();
            vo.setFieldEntityProperty(property);
            if (property instanceof BasedataProp) {
                vo.setBaseEntityId(((BasedataProp) property).getBaseEntityId());
            }
            columns.put(property.getName(), vo);
        }
        return columns;
    }
}
