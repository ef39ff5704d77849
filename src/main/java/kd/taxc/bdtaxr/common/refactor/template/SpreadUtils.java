/*
 * Turns spreadsheet template JSON into Sheet objects. getSheets parses the named styles once and
 * walks the sheets in document order, skipping hidden ones and those not matching the requested
 * name. It fills each Sheet with its size, frozen panes, column widths, rows of cells and the
 * entity names its fill-in cells refer to. Named styles inherit from parents defined before them,
 * and every cell gets its own style copy. Results are sorted by sheet index, which also becomes
 * the id of the sheet and of each of its cells.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;

/**
 * 模板电子表格 JSON(content_tag)的解析。结构：{"sheets":{名称:{name,index,rowCount,columnCount,frozenRowCount,
 * frozenColCount,visible,columns:[{size}],spans:[{row,rowCount,col,colCount}],data:{dataTable:{行:{列:{value,style}}}}}},
 * "namedStyles":[{name,...}]}；填写项单元格的值写作 ${表#行号#字段}(百分比显示为 ${...}%)。
 */
public class SpreadUtils {

    /** 客户端回传的表格 JSON：带引号的 JSON 串时取其内容 */
    public static String getJson(String spreadJson) {
        // A value starting with a quote is a JSON string wrapping the table JSON, and parsing it
        // as a String unescapes it, so the quoted text of {} yields {}.
        if (spreadJson != null && spreadJson.trim().startsWith("\"")) {
            return JSON.parseObject(spreadJson, String.class);
        }
        return spreadJson;
    }

    /** 各 sheet 名称 -> sheet 属性(保持原顺序) */
    @SuppressWarnings("rawtypes")
    public static LinkedHashMap<String, LinkedHashMap> getTemplateSheetMapFromJsonString(String json) {
        LinkedHashMap<String, LinkedHashMap> map = new LinkedHashMap<>();
        // OrderedField keeps the sheets in document order; JSON that parses to null yields an
        // empty map.
        JSONObject root = JSON.parseObject(json, Feature.OrderedField);
        JSONObject sheets = root == null ? null : root.getJSONObject("sheets");
        if (sheets != null) {
            for (Map.Entry<String, Object> e : sheets.entrySet()) {
                // Nested values such as columns and data stay JSONArray and JSONObject instances,
                // which later methods rely on when they cast them.
                map.put(e.getKey(), new LinkedHashMap<>((JSONObject) e.getValue()));
            }
        }
        return map;
    }

    /**
     * A missing visible flag counts as visible; only the text 0 or false hides a sheet.
     */
    @SuppressWarnings("rawtypes")
    public static boolean isSheetInvisible(Map.Entry<String, LinkedHashMap> entry) {
        Object visible = entry.getValue().get("visible");
        return visible != null && ("0".equals(visible.toString()) || "false".equals(visible.toString()));
    }

    /** 命名样式 */
    public static Map<String, Style> parseStyles(JSONObject root) {
        Map<String, Style> map = new HashMap<>(16);
        JSONArray styles = root == null ? null : root.getJSONArray("namedStyles");
        if (styles != null) {
            for (int i = 0; i < styles.size(); i++) {
                JSONObject s = styles.getJSONObject(i);
                // A style can inherit only from a parent that appears earlier in the array,
                // because the parent is looked up in the map being filled. A later or unknown
                // parent leaves the style starting from defaults.
                map.put(s.getString("name"), toStyle(s, map));
            }
        }
        return map;
    }

    private static Style toStyle(JSONObject s, Map<String, Style> named) {
        Style parent = s.getString("parentName") == null ? null : named.get(s.getString("parentName"));
        // The parent is deep-copied through serialization, so the overrides below never change the
        // parent kept in the map.
        Style style = parent == null ? new Style() : (Style) org.apache.commons.lang.SerializationUtils.clone(parent);
        if (s.containsKey("hAlign")) {
            style.sethAlign(s.getInteger("hAlign"));
        }
        if (s.containsKey("vAlign")) {
            style.setvAlign(s.getInteger("vAlign"));
        }
        if (s.containsKey("formatter")) {
            style.setFormatter(s.getString("formatter"));
        }
        if (s.containsKey("backColor")) {
            style.setBackColor(s.getString("backColor"));
        }
        if (s.containsKey("foreColor")) {
            style.setForeColor(s.getString("foreColor"));
        }
        if (s.containsKey("font")) {
            style.setFont(s.getString("font"));
        }
        if (s.containsKey("locked")) {
            style.setLocked(s.getBoolean("locked"));
        }
        // A border key that is present, even with a null value, replaces the inherited border; an
        // absent key keeps it.
        style.setBorderTop(s.containsKey("borderTop") ? s.get("borderTop") : style.getBorderTop());
        style.setBorderBottom(s.containsKey("borderBottom") ? s.get("borderBottom") : style.getBorderBottom());
        style.setBorderLeft(s.containsKey("borderLeft") ? s.get("borderLeft") : style.getBorderLeft());
        style.setBorderRight(s.containsKey("borderRight") ? s.get("borderRight") : style.getBorderRight());
        return style;
    }

    /** 单元格样式：命名样式名或样式 JSON */
    public static void parseCellStyle(Map<String, Style> styleMap, Cell cell, String style) {
        // A null or empty style leaves whatever style the cell already has.
        if (style == null || style.isEmpty()) {
            return;
        }
        // Text starting with { is inline style JSON, which may name a parent among the named
        // styles. Other text is a style name, and an unknown name sets the cell's style to null.
        Style named = styleMap.get(style);
        // 每个单元格一份样式：命名样式复制后再给单元格，改一格(如锁定)不影响同样式的其他格
        cell.setStyle(style.trim().startsWith("{") ? toStyle(JSON.parseObject(style), styleMap)
                : named == null ? null : (Style) org.apache.commons.lang.SerializationUtils.clone(named));
    }

    /** 单元格值(富文本取各段文字)，${...} 值同时记为单元格键 */
    public static void handleCellRichText(Object valObj, Cell cell) {
        String text;
        // Rich text is joined from its parts in order, so parts a and b give ab; any other value
        // uses its string form.
        if (valObj instanceof JSONObject && ((JSONObject) valObj).containsKey("richText")) {
            StringBuilder sb = new StringBuilder();
            JSONArray parts = ((JSONObject) valObj).getJSONArray("richText");
            for (int i = 0; i < parts.size(); i++) {
                sb.append(parts.getJSONObject(i).getString("text"));
            }
            text = sb.toString();
        } else {
            text = valObj == null ? null : valObj.toString();
        }
        cell.setText(text);
        // Only trimmed text that starts with ${ and contains # becomes a key. For example,
        // ${t#3#amt}% loses the trailing %, then ${ and }, giving t#3#amt.
        if (text != null && text.trim().startsWith("${") && text.contains("#")) {
            cell.setCellKey(text.trim().replaceAll("\\}\\s*%$", "}").replace("${", "").replace("}", ""));
        }
    }

    /** 列宽，未设的列取默认宽度 */
    @SuppressWarnings("rawtypes")
    public static List<Integer> parseColumns(Map.Entry<String, LinkedHashMap> entry, int defaultWidth) {
        List<Integer> list = new ArrayList<>();
        Object columns = entry.getValue().get("columns");
        Object count = entry.getValue().get("columnCount");
        // Widths listed in columns come first, with missing sizes taking the default, and defaults
        // then pad up to columnCount. For example, [{size:80},{}] with columnCount 4 and default
        // 100 gives [80,100,100,100].
        int size = columns instanceof JSONArray ? ((JSONArray) columns).size() : 0;
        for (int i = 0; i < size; i++) {
            JSONObject col = ((JSONArray) columns).getJSONObject(i);
            list.add(col != null && col.getInteger("size") != null ? col.getInteger("size") : defaultWidth);
        }
        for (int i = size; count != null && i < Integer.parseInt(count.toString()); i++) {
            list.add(defaultWidth);
        }
        return list;
    }

    /** 合并单元格 */
    @SuppressWarnings("rawtypes")
    public static List<Cell> getSpanCell(Map.Entry<String, LinkedHashMap> entry) {
        List<Cell> list = new ArrayList<>();
        Object spans = entry.getValue().get("spans");
        if (spans instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) spans).size(); i++) {
                JSONObject span = ((JSONArray) spans).getJSONObject(i);
                Cell cell = new Cell();
                // Missing span fields read as 0.
                cell.setRow(span.getIntValue("row"));
                cell.setCol(span.getIntValue("col"));
                cell.setRowCount(span.getIntValue("rowCount"));
                cell.setColCount(span.getIntValue("colCount"));
                list.add(cell);
            }
        }
        return list;
    }

    /** 各行的单元格(按行号、列号排序)，键为行号；全部单元格也加入 resultList */
    @SuppressWarnings("rawtypes")
    public static Map<String, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> entry, Map<String, Style> styleMap, List<Cell> resultList) {
        Map<String, List<Cell>> map = new LinkedHashMap<>();
        Object data = entry.getValue().get("data");
        JSONObject dataTable = data instanceof JSONObject ? ((JSONObject) data).getJSONObject("dataTable") : null;
        if (dataTable == null) {
            return map;
        }
        TreeMap<Integer, JSONObject> rows = new TreeMap<>();
        // Row and column keys are parsed to integers so the TreeMaps order them numerically,
        // putting 10 after 9; a non-numeric key throws NumberFormatException.
        dataTable.forEach((k, v) -> rows.put(Integer.valueOf(k), (JSONObject) v));
        Map<String, Cell> spanMap = new HashMap<>();
        for (Cell span : getSpanCell(entry)) {
            // Spans are keyed by their top-left row#col, so only the cell where a span starts gets
            // its row and column counts.
            spanMap.put(span.getRow() + "#" + span.getCol(), span);
        }
        for (Map.Entry<Integer, JSONObject> row : rows.entrySet()) {
            TreeMap<Integer, JSONObject> cols = new TreeMap<>();
            row.getValue().forEach((k, v) -> cols.put(Integer.valueOf(k), (JSONObject) v));
            List<Cell> list = new ArrayList<>(cols.size());
            for (Map.Entry<Integer, JSONObject> col : cols.entrySet()) {
                Cell cell = new Cell();
                // getSheets later overwrites this with the id it computes for the sheet.
                cell.setSheetId(String.valueOf(entry.getValue().getOrDefault("index", "0")));
                cell.setRow(row.getKey());
                cell.setCol(col.getKey());
                Cell span = spanMap.get(row.getKey() + "#" + col.getKey());
                if (span != null) {
                    cell.setRowCount(span.getRowCount());
                    cell.setColCount(span.getColCount());
                }
                // A column entry that is JSON null still yields a cell carrying only its position.
                if (col.getValue() != null) {
                    handleCellRichText(col.getValue().get("value"), cell);
                    parseCellStyle(styleMap, cell, col.getValue().getString("style"));
                }
                list.add(cell);
            }
            // Rows without columns are left out of both the map and resultList.
            if (!list.isEmpty()) {
                map.put(String.valueOf(row.getKey()), list);
                resultList.addAll(list);
            }
        }
        return map;
    }

    /** 模板的 sheet(sheetName 为空时取全部可见 sheet)，按 index 排序，sheet id 为其 index */
    @SuppressWarnings("rawtypes")
    public static List<Sheet> getSheets(String json, String sheetName) {
        List<Sheet> list = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        Map<String, Style> styles = parseStyles(JSON.parseObject(json));
        TreeMap<Integer, Sheet> sorted = new TreeMap<>();
        for (Map.Entry<String, LinkedHashMap> entry : getTemplateSheetMapFromJsonString(json).entrySet()) {
            Map sheetMap = entry.getValue();
            // The name property, or the sheet key when it is absent, must equal sheetName; a null
            // sheetName keeps every visible sheet.
            if (isSheetInvisible(entry) || sheetName != null && !sheetName.equals(sheetMap.getOrDefault("name", entry.getKey()))) {
                continue;
            }
            Sheet sheet = new Sheet();
            // A missing index falls back to the count of sheets kept so far, such as 2 for the
            // third. Sheets sharing an index leave only the later one in the TreeMap.
            int index = Integer.parseInt(String.valueOf(sheetMap.getOrDefault("index", sorted.size())));
            sheet.setId(String.valueOf(index));
            sheet.setName(String.valueOf(sheetMap.getOrDefault("name", entry.getKey())));
            sheet.setRowNum(intOf(sheetMap.get("rowCount")));
            sheet.setColNum(intOf(sheetMap.get("columnCount")));
            sheet.setFrozenRowCount(intOf(sheetMap.get("frozenRowCount")));
            sheet.setFrozenColumnCount(intOf(sheetMap.get("frozenColCount")));
            sheet.setColWidthList(parseColumns(entry, 100));
            List<Cell> cells = new ArrayList<>();
            for (List<Cell> row : getDataCell(entry, styles, cells).values()) {
                sheet.getRowList().add(row);
            }
            for (Cell cell : cells) {
                cell.setSheetId(sheet.getId());
                if (cell.getCellKey() != null) {
                    // The entity is the key text before its first #, so t#3#amt gives t; the map
                    // holds each entity once, as both key and value.
                    String entity = cell.getCellKey().split("#")[0];
                    sheet.getEntityMap().put(entity, entity);
                }
            }
            sorted.put(index, sheet);
        }
        list.addAll(sorted.values());
        return list;
    }

    private static int intOf(Object v) {
        // A missing value counts as 0, and text that is not an integer throws
        // NumberFormatException.
        return v == null ? 0 : Integer.parseInt(v.toString());
    }
}
