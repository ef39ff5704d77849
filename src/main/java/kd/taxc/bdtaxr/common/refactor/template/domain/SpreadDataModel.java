package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Spread;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;

/**
 * Server side of a spread (sheet) control. The page cache holds the control state under "spreadKey_" keys: the sheet
 * json ({"sheets":{name:{"data":{"dataTable":{row:{col:{"value","style","formula"}}}}}}}), the selected rows and
 * columns (json int arrays "selrows"/"selcols", as the control reports them) and the selected sheet name ("sheet",
 * else the first sheet).
 */
public class SpreadDataModel implements ISpreadAction {
    /**
     * The class keeps no sheet data in fields. Every read and write goes through the page cache,
     * so the state lasts as long as the cached entries do.
     */
    private final AbstractFormPlugin plugin;
    private final String spreadKey;
    private IPageCache pageCache;

    public SpreadDataModel(AbstractFormPlugin plugin, String spreadKey, String entityName) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * A page cache set explicitly wins over the plug-in's own. It is looked up on every call, so
     * setPageCache takes effect at once.
     */
    private IPageCache cache() {
        return pageCache != null ? pageCache : plugin.getPageCache();
    }

    /**
     * Keys are prefixed with the control key, so two spreads on one page keep separate entries.
     * For example, spreadKey "spreadap" gives "spreadap_json".
     */
    private String key(String name) {
        return spreadKey + "_" + name;
    }

    /** Empty sheet, nothing selected. */
    public void init() {
        // The json is reset rather than removed, so readJson parses an empty sheets object.
        // Dropping "sheet" makes cell() fall back to the first sheet, or "Sheet1" when there is
        // none.
        cache().put(key("json"), "{\"sheets\":{}}");
        cache().remove(key("selrows"));
        cache().remove(key("selcols"));
        cache().remove(key("sheet"));
    }

    public void setSpreadJson(String json) {
        cache().put(key("json"), json);
    }

    /** Asks the spread control for its json; the client answers to the plug-in method named by "invokemethod". */
    public void getSpreadJson(Map<String, String> params) {
        // This only sends the request. The cached json stays as it is until setSpreadJson is
        // called.
        Spread spread = plugin.getView().getControl(spreadKey);
        spread.getSpreadJson(params);
    }

    public List<Integer> getSelRows() {
        return readInts(key("selrows"));
    }

    public List<Integer> getSelCols() {
        return readInts(key("selcols"));
    }

    private List<Integer> readInts(String k) {
        String s = cache().get(k);
        // A missing or empty entry gives an empty list, never null. Any other text must be a json
        // int array.
        return s == null || s.isEmpty() ? new ArrayList<>(0) : JSON.parseArray(s, Integer.class);
    }

    /** Json of the first selected cell: its key ("${a#b#c}" text without the braces), row and column. */
    public String getSelectedCellKey() {
        // The insertion order fixes the output as selectCellKey, row, col. With no row or no
        // column selected the result is "{}".
        Map<String, Object> result = new LinkedHashMap<>(4);
        List<Integer> rows = getSelRows();
        List<Integer> cols = getSelCols();
        if (!rows.isEmpty() && !cols.isEmpty()) {
            // Only the first selected row and the first selected column are read. With create off,
            // a lookup never adds nodes to the json.
            JSONObject cell = cell(readJson(), rows.get(0), cols.get(0), false);
            Object v = cell == null ? null : cell.get("value");
            String text = v == null ? "" : v.toString();
            // For example, "${tcvat_nsrxx#1#bqybtse}" gives "tcvat_nsrxx#1#bqybtse". Other values
            // pass through as their toString, and an empty cell gives "".
            if (text.startsWith("${") && text.endsWith("}")) {
                text = text.substring(2, text.length() - 1);
            }
            result.put("selectCellKey", text);
            result.put("row", rows.get(0));
            result.put("col", cols.get(0));
        }
        return JSON.toJSONString(result);
    }

    /** Cells {r, c, v}: the values written into the sheet. */
    public void updataValue(List<Map<String, Object>> cells) {
        // The json is read once, every cell is applied, and then it is written once. Missing cells
        // are created. For a duplicate r/c the last value wins. A bad r or c throws before
        // anything is written back.
        JSONObject root = readJson();
        for (Map<String, Object> c : cells) {
            cell(root, toInt(c.get("r")), toInt(c.get("c")), true).put("value", c.get("v"));
        }
        cache().put(key("json"), root.toJSONString());
    }

    /** Features {range: [{r, c}], style: {...}}: the style keys are merged into each cell style. */
    @SuppressWarnings("unchecked")
    public void setCellStyle(List<Map<String, Object>> features) {
        JSONObject root = readJson();
        for (Map<String, Object> f : features) {
            Map<String, Object> style = (Map<String, Object>) f.get("style");
            // Style keys overwrite same-named keys of the existing style. Keys not named are kept,
            // so a style can only grow here.
            for (Map<String, Object> c : (List<Map<String, Object>>) f.get("range")) {
                JSONObject cell = cell(root, toInt(c.get("r")), toInt(c.get("c")), true);
                JSONObject old = cell.getJSONObject("style");
                JSONObject merged = old == null ? new JSONObject(true) : old;
                merged.putAll(style);
                cell.put("style", merged);
            }
        }
        cache().put(key("json"), root.toJSONString());
    }

    /** Param {cell: [{r, c, f}]}: the formulas set on the cells. */
    @SuppressWarnings("unchecked")
    public void setFormula(Map<String, Object> param) {
        JSONObject root = readJson();
        // The formula is stored beside the cell's value, which is left as it is. For a duplicate
        // r/c the last formula wins.
        for (Map<String, Object> c : (List<Map<String, Object>>) param.get("cell")) {
            cell(root, toInt(c.get("r")), toInt(c.get("c")), true).put("formula", c.get("f"));
        }
        cache().put(key("json"), root.toJSONString());
    }

    private JSONObject readJson() {
        String json = cache().get(key("json"));
        // OrderedField keeps sheet, row and column keys in their order. toJSONString then writes
        // them back unchanged, so the "first sheet" stays the same one.
        return json == null || json.isEmpty() ? new JSONObject(true) : JSON.parseObject(json, Feature.OrderedField);
    }

    private static int toInt(Object o) {
        // A Number is truncated by intValue, so 2.7 gives 2. Anything else goes through its
        // string, so "3" works and null fails with NumberFormatException.
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
    }

    /** Cell json of the selected (or first) sheet; made on the way when create is set. */
    private JSONObject cell(JSONObject root, int r, int c, boolean create) {
        JSONObject sheets = child(root, "sheets", create);
        if (sheets == null) {
            return null;
        }
        // A cached sheet name wins even when sheets lacks it. That sheet is then made when create
        // is set, or the lookup gives null.
        String name = cache().get(key("sheet"));
        if (name == null) {
            name = sheets.isEmpty() ? "Sheet1" : sheets.keySet().iterator().next();
        }
        JSONObject sheet = child(sheets, name, create);
        JSONObject data = sheet == null ? null : child(sheet, "data", create);
        JSONObject table = data == null ? null : child(data, "dataTable", create);
        // Row and column keys are decimal strings. For example, r=0, c=1 reaches
        // dataTable["0"]["1"].
        JSONObject row = table == null ? null : child(table, String.valueOf(r), create);
        return row == null ? null : child(row, String.valueOf(c), create);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject child(JSONObject parent, String name, boolean create) {
        Object o = parent.get(name);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        // A plain Map is copied into an ordered JSONObject and put back in its place, so later
        // puts land in the tree that gets written.
        if (o instanceof Map) {
            JSONObject j = new JSONObject(true);
            j.putAll((Map<String, Object>) o);
            parent.put(name, j);
            return j;
        }
        // Any other value (text, number) counts as missing. With create it is replaced by an empty
        // object.
        if (!create) {
            return null;
        }
        JSONObject j = new JSONObject(true);
        parent.put(name, j);
        return j;
    }
}
