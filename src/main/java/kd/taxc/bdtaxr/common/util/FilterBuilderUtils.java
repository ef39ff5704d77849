/*
 * Rebuilds a saved filter condition from its JSON, then compiles it into a QFilter against the
 * named entity's metadata.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/** 过滤条件（过滤控件保存的 FilterCondition JSON）转为实体上的 QFilter */
public class FilterBuilderUtils {
    @SuppressWarnings("unchecked")
    public static QFilter buildFilter(String conditionJson, String entityNumber) {
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(conditionJson, Map.class);
        List<IDataEntityType> types = new ArrayList<>(2);
        // Both FilterCondition and SimpleFilterRow are registered so that the condition and its
        // nested rows deserialize into typed objects.
        types.add(OrmUtils.getDataEntityType(FilterCondition.class));
        types.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        FilterCondition condition = (FilterCondition) new DcJsonSerializer(types).deserializeFromMap(map, null);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        builder.buildFilter(true);
        // The filter must be built before getQFilter is read.
        return builder.getQFilter();
    }

    /**
     * Same as buildFilter, with the parameters in the other order.
     */
    public static QFilter getCustomQFilter(String entityNumber, String conditionJson) {
        return buildFilter(conditionJson, entityNumber);
    }
}
