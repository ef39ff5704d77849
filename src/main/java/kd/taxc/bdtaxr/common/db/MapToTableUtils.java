/*
 * Flattens entity tables into one string map, walking each table's rows and each row's properties
 * in turn. Nested collections are skipped and nulls become empty strings.
 */
package kd.taxc.bdtaxr.common.db;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** 各表数据转为申报数据（键 实体#行号#字段，行号取 ewblxh，没有时按顺序从 1 起）；引用取 id，日期为 yyyy-MM-dd */
public class MapToTableUtils {
    public static Map<String, String> tableToMapNew(Map<String, DynamicObjectCollection> tables, Map<String, String> metaMap) {
        Map<String, String> data = new HashMap<>();
        for (Map.Entry<String, DynamicObjectCollection> table : tables.entrySet()) {
            // A null metaMap keeps every table; otherwise only tables whose entity is a key of
            // metaMap are flattened.
            if (metaMap != null && !metaMap.containsKey(table.getKey())) {
                continue;
            }
            List<DynamicObject> rows = table.getValue();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                String no = row.containsProperty("ewblxh") ? row.getString("ewblxh") : null;
                // E.g. the third row of table t with no or empty ewblxh gets prefix t#3#, while
                // ewblxh 5 gives t#5#. Two rows with the same ewblxh overwrite each other's keys.
                String prefix = table.getKey() + "#" + (no == null || no.isEmpty() ? String.valueOf(i + 1) : no) + "#";
                for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                    Object v = row.get(p.getName());
                    if (v instanceof DynamicObjectCollection) {
                        continue;
                    }
                    v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof Date ? DateUtils.format((Date) v) : v;
                    data.put(prefix + p.getName(), v == null ? "" : String.valueOf(v));
                }
            }
        }
        return data;
    }
}
