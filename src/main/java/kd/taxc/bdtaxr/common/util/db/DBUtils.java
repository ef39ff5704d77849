/*
 * Runs SQL on the taxc route. query turns every result row into an ordered map keyed by the
 * upper-cased column label. The execute, batch and id methods hand their arguments to DB, the
 * first two together with the fixed taxc route.
 */
package kd.taxc.bdtaxr.common.util.db;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** SQL 工具（税务云库 taxc）：查询为行 Map 列表（键为大写列名），执行、批量执行、取 id */
public class DBUtils {
    private static final DBRoute TAXC = DBRoute.of("taxc");

    public static List<Map<String, Object>> query(String sql) {
        // The overload without a route uses the taxc route key.
        return query(TAXC.getRouteKey(), sql);
    }

    public static List<Map<String, Object>> query(String routeKey, String sql) {
        return DB.query(DBRoute.of(routeKey), sql, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                // LinkedHashMap keeps columns in select order. Labels reflect SQL aliases, and
                // upper-casing makes lookups independent of how the database cases names. Two
                // columns with the same label collapse into one entry, and the later value wins.
                Map<String, Object> row = new LinkedHashMap<>();
                // JDBC column indexes start at 1.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static boolean execute(String sql) {
        return DB.execute(TAXC, sql);
    }

    public static int[] executeBatch(String sql, List<Object[]> params) {
        return DB.executeBatch(TAXC, sql, params);
    }

    public static long getLongId(String tableName) {
        return DB.genLongId(tableName);
    }

    public static long[] getLongIds(String tableName, int count) {
        return DB.genLongIds(tableName, count);
    }
}
