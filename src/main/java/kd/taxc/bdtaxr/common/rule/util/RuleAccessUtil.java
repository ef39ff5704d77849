/*
 * Reads the field list of one custom data source and finds which fields are marked for each fetch
 * purpose (org, bill date, year, month). It returns a map from purpose column to field path.
 * Fields on the main entity come back bare, and fields on any other entity are prefixed with that
 * entity's name.
 */
package kd.taxc.bdtaxr.common.rule.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 自定义数据源（tctb_custom_datasource）字段的取数用途 */
public class RuleAccessUtil {
    /** 分录上标记字段用途的列：组织、单据日期、年、月 */
    private static final String[] STATES = {"orgstate", "datastate", "yearstate", "monthstate"};

    /** 用途列 -> 字段（数据源主实体以外的子实体上的字段为 子实体.字段） */
    public static Map<String, String> getTableFields(Long tableId) {
        // Each entry row comes back flattened with its header columns, so name and entityname
        // repeat on every row; the four purpose flags are aliased to their own names so that
        // row.getString(state) can read them.
        StringBuilder select = new StringBuilder("name,entityname,entryentity.fieldname as fieldname,entryentity.fieldsubname as fieldsubname");
        for (String state : STATES) {
            select.append(",entryentity.").append(state).append(" as ").append(state);
        }
        Map<String, String> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("tctb_custom_datasource", select.toString(),
                new QFilter[]{new QFilter("id", "=", tableId)})) {
            String field = row.getString("fieldname");
            if (StringUtil.isBlank(field)) {
                continue;
            }
            String sub = row.getString("fieldsubname");
            // A subentity equal to the data source name or its entity name counts as the main
            // entity, so the path stays bare.
            if (sub != null && (sub.equals(row.getString("name")) || sub.equals(row.getString("entityname")))) {
                sub = null;
            }
            for (String state : STATES) {
                String flag = row.getString(state);
                // A flag counts when it is "1" or "true" in any case. Example: fieldname bizdate,
                // fieldsubname entry and datastate true give datastate -> entry.bizdate; a later
                // row flagged for the same purpose overwrites it.
                if ("1".equals(flag) || "true".equalsIgnoreCase(flag)) {
                    map.put(state, StringUtil.isBlank(sub) ? field : sub + "." + field);
                }
            }
        }
        return map;
    }
}
