/*
 * Rewrites a serialized filter condition so that each assgrp row lists every gl_assist combination
 * sharing the assvals of the ids it was saved with. The JSON is deserialized through
 * DcJsonSerializer, rows are edited in place, and the condition is serialized back to JSON.
 */
package kd.taxc.bdtaxr.business.filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 取数规则过滤条件(微服务 RuleFilterService)。
 */
public class RuleFilterService {

    /**
     * 总账(gl_voucher/gl_balance)条件中的核算维度(assgrp)：配置时存的是当时匹配到的核算维度组合(gl_assist)id，
     * 取数时换成与之核算维度值(assvals)相同的全部组合 id，条件其余部分不变。
     */
    @SuppressWarnings("unchecked")
    public String setAssgrpConditionJson(String conditionJson) {
        // Both types must be registered so the serializer can rebuild the condition and the rows
        // nested in it.
        List<IDataEntityType> types = new ArrayList<>(2);
        types.add(OrmUtils.getDataEntityType(FilterCondition.class));
        types.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer serializer = new DcJsonSerializer(types);
        FilterCondition condition = (FilterCondition) serializer.deserializeFromMap(
                (Map<String, Object>) SerializationUtils.fromJsonString(conditionJson, Map.class), null);
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (!"assgrp".equals(row.getFieldName()) || row.getValue() == null) {
                continue;
            }
            List<Long> ids = new ArrayList<>();
            for (FilterValue value : row.getValue()) {
                String v = String.valueOf(value.getValue());
                // Only all-digit values become ids; anything else is dropped from the lookup.
                if (v.matches("\\d+")) {
                    ids.add(Long.valueOf(v));
                }
            }
            // The set removes duplicates. For example, ids 1 and 2 sharing assvals A give the
            // single value A, and the next query returns every id with A, such as 1, 2 and 7.
            Set<String> assvals = new HashSet<>();
            for (DynamicObject assist : QueryServiceHelper.query("gl_assist", "assvals", new QFilter[]{new QFilter("id", "in", ids)})) {
                assvals.add(assist.getString("assvals"));
            }
            // When none of the ids is found, the row keeps its original values.
            if (assvals.isEmpty()) {
                continue;
            }
            List<FilterValue> values = new ArrayList<>();
            for (DynamicObject assist : QueryServiceHelper.query("gl_assist", "id", new QFilter[]{new QFilter("assvals", "in", assvals)})) {
                FilterValue value = new FilterValue();
                // Ids are written back as strings, the form the digit check above reads them in.
                value.setValue(String.valueOf(assist.getLong("id")));
                values.add(value);
            }
            // Only this row's values are replaced; other rows and fields of the condition are
            // untouched.
            row.setValue(values);
        }
        return SerializationUtils.toJsonString(serializer.serializeToMap(condition, null));
    }
}
