/*
 * Handles dynamic rows of a template. It reads the enabled row settings, works out each one's
 * start row, fills them with saved table rows and flattens those rows into cell values for
 * formulas. matchDyn maps a cell key to the setting whose table matches and whose start row is at
 * or below the key's row. handleCopyFormula rewrites a template-row formula for a later row, and
 * it expands references to other dynamic rows by the row lists already loaded. So getInitedDynData
 * must run before copying if those expansions are to cover any rows.
 */
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 动态行：模板的动态行设置(bdtaxr_template_dynrow)与动态行单元格键的处理。
 * 单元格键为 表#行号#字段，动态行编号为 表#起始行；表中行号不小于起始行的行都属于该动态行。
 */
public class DynamicRowService {
    private static final String DYNROW_ENTITY = "bdtaxr_template_dynrow";

    /** 模板启用的动态行设置(行数据为空) */
    public static List<DynamicRowModel> getDynRowSetList(Long templateId) {
        // Only enabled settings are read, ordered by seq_no. That order decides which setting
        // matchDyn returns when two share a table.
        DynamicObjectCollection rows = QueryServiceHelper.query(DYNROW_ENTITY, "dynrow_no,start_row,disablefrontop",
                new QFilter[]{new QFilter("template_id", "=", templateId), new QFilter("enable", "=", "1")}, "seq_no");
        List<DynamicRowModel> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String dynRowNo = row.getString("dynrow_no");
            String start = row.getString("start_row");
            String[] split = dynRowNo.split("#");
            DynamicRowModel model = new DynamicRowModel();
            model.setDynRowNo(dynRowNo);
            model.setDisablefrontop("1".equals(row.getString("disablefrontop")));
            // The start row comes from start_row if it is all digits after trimming. Otherwise the
            // second part of dynrow_no is used if that is all digits, and failing both it is 1.
            // For example, a blank start_row and dynrow_no t#5 give 5.
            model.setStartRow(Long.valueOf(start != null && start.trim().matches("\\d+") ? start.trim()
                    : split.length > 1 && split[1].matches("\\d+") ? split[1] : "1"));
            list.add(model);
        }
        return list;
    }

    /** 模板的动态行编号 */
    public static List<String> getDynRowNoList(Long templateId) {
        List<String> list = new ArrayList<>();
        for (DynamicRowModel model : getDynRowSetList(templateId)) {
            list.add(model.getDynRowNo());
        }
        return list;
    }

    /** 已保存的表数据(表 -> 行)装入模板的动态行 */
    public static List<DynamicRowModel> getInitedDynData(Map<String, DynamicObjectCollection> tableData, Long templateId) {
        List<DynamicRowModel> list = getDynRowSetList(templateId);
        for (DynamicRowModel model : list) {
            String entity = model.getDynRowNo().split("#")[0];
            DynamicObjectCollection rows = tableData == null ? null : tableData.get(entity);
            // Keying by the numeric row number sorts rows ascending whatever the query order is. A
            // repeated ewblxh keeps only the last row read.
            TreeMap<Long, Map<String, String>> rowMap = new TreeMap<>();
            if (rows != null) {
                for (DynamicObject row : rows) {
                    String ewblxh = row.getString("ewblxh");
                    // Rows with no ewblxh, a non-numeric one, or one below the start row are
                    // skipped. A digit string beyond the range of long makes Long.parseLong throw.
                    if (ewblxh == null || !ewblxh.matches("\\d+") || Long.parseLong(ewblxh) < startRow(model)) {
                        continue;
                    }
                    Map<String, String> cells = new HashMap<>(16);
                    // Every property except id, ewblxh and nested collections becomes a
                    // table#row#field entry. A referenced object is stored as its primary key, and
                    // a null value is kept as null.
                    for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                        Object v = row.get(p.getName());
                        if (!"id".equals(p.getName()) && !"ewblxh".equals(p.getName()) && !(v instanceof DynamicObjectCollection)) {
                            cells.put(entity + "#" + ewblxh + "#" + p.getName(),
                                    v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v == null ? null : v.toString());
                        }
                    }
                    rowMap.put(Long.parseLong(ewblxh), cells);
                }
            }
            // List position follows ascending row number with gaps closed up, so saved rows 5 and
            // 7 become positions 0 and 1.
            model.setRowList(new ArrayList<>(rowMap.values()));
        }
        return list;
    }

    /** 各动态行已有的单元格值(键 -> 值)，供公式参数使用 */
    public static Map<String, Object> getDynRowData(List<DynamicRowModel> dynRowList) {
        Map<String, Object> map = new HashMap<>(64);
        if (dynRowList != null) {
            for (DynamicRowModel model : dynRowList) {
                if (model.getRowList() != null) {
                    for (Map<String, String> row : model.getRowList()) {
                        // When two settings hold the same key, the later one in the list
                        // overwrites the earlier.
                        map.putAll(row);
                    }
                }
            }
        }
        return map;
    }

    /** 单元格键所属的动态行，不属于任何动态行时为 null */
    public static DynamicRowModel matchDyn(List<DynamicRowModel> dynRowList, String cellKey) {
        if (dynRowList == null || cellKey == null) {
            return null;
        }
        String[] split = cellKey.split("#");
        // A key needs at least three parts and a numeric middle part to belong to any dynamic row.
        if (split.length < 3 || !split[1].matches("\\d+")) {
            return null;
        }
        // The first setting on the same table whose start row is at or below the key's row wins.
        // For example, t#12#amt matches a setting t#10 that starts at row 10.
        for (DynamicRowModel model : dynRowList) {
            if (model != null && model.getDynRowNo() != null && model.getDynRowNo().split("#")[0].equals(split[0])
                    && Long.parseLong(split[1]) >= startRow(model)) {
                return model;
            }
        }
        return null;
    }

    /** 换成第 row 行的单元格键：表#row#字段 */
    public static String getNewKey(String cellKey, long row) {
        // Everything between the first and last # is replaced by the new row, so t#10#amt with row
        // 12 becomes t#12#amt.
        int first = cellKey.indexOf('#');
        int last = cellKey.lastIndexOf('#');
        return cellKey.substring(0, first + 1) + row + cellKey.substring(last);
    }

    /**
     * 把动态行模板行上的公式复制到该动态行第 rowIndex 行(从 1 起)：本表不带行号的引用 {X[表#字段]} 与模板行的引用
     * 换成当前行；对其他动态行模板行的引用展开成该动态行全部行(逗号分隔，如 sum 的参数)。rowModel 为空时只做展开。
     */
    public static String handleCopyFormula(String formula, String formulaKey, DynamicRowModel rowModel, int rowIndex,
                                           List<DynamicRowModel> dynRowList) {
        if (formula == null) {
            return null;
        }
        // With rowModel null, entity is null and no reference can match the own-table branches, so
        // only expansion of other dynamic rows takes place.
        String entity = rowModel == null ? null : rowModel.getDynRowNo().split("#")[0];
        // Row numbers count from the start row, so start row 10 and rowIndex 3 give row 12.
        long row = rowModel == null ? 0 : startRow(rowModel) + rowIndex - 1;
        Matcher m = ParseUtils.REF.matcher(formula);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Group 1 is used as the reference type and group 2 as the key inside the brackets,
            // and replacements are rebuilt as {type[key]}.
            String type = m.group(1);
            String[] split = m.group(2).split("#");
            String replace = m.group();
            // A two-part reference to the copied row's own table gets the current row inserted:
            // {X[t#amt]} becomes {X[t#12#amt]}.
            if (split.length == 2 && split[0].equals(entity)) {
                replace = "{" + type + "[" + split[0] + "#" + row + "#" + split[1] + "]}";
            } else if (split.length == 3 && split[1].matches("\\d+")) {
                DynamicRowModel target = matchDyn(dynRowList, m.group(2));
                // Only references pointing exactly at a dynamic row's start row are rewritten;
                // references to any other row are left as written.
                if (target != null && Long.parseLong(split[1]) == startRow(target)) {
                    if (split[0].equals(entity)) {
                        replace = "{" + type + "[" + getNewKey(m.group(2), row) + "]}";
                    } else {
                        // A reference to another table's template row becomes one reference per
                        // loaded row of that dynamic row. For example, start row 5 with three rows
                        // gives {X[u#5#f]},{X[u#6#f]},{X[u#7#f]}, and a setting with no rows gives
                        // 0.
                        int size = target.getRowList() == null ? 0 : target.getRowList().size();
                        List<String> all = new ArrayList<>(size);
                        for (int i = 0; i < size; i++) {
                            all.add("{" + type + "[" + getNewKey(m.group(2), startRow(target) + i) + "]}");
                        }
                        replace = all.isEmpty() ? "0" : String.join(",", all);
                    }
                }
            }
            // quoteReplacement keeps any $ or \ in the rebuilt text literal instead of treating it
            // as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        // Copies the text after the last reference unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    private static long startRow(DynamicRowModel model) {
        // A missing start row counts as row 1.
        return model.getStartRow() == null ? 1L : model.getStartRow();
    }
}
