/*
 * Supports the declaration template screens and exports. It reads template content, saved report
 * data and base-data display text, and builds import-template and result Excel files through
 * ExportService. Cell keys of the form ${entity#row#field} in a template's content_tag JSON are
 * matched by KEY and resolved to metadata fields by cellFields. multiFields then turns those
 * fields into export formats before any Excel build. Several helpers only delegate to
 * ExportService or ImportService. replaceJson runs the same pattern the other way for the
 * designer, replacing names with ids before saving.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ValueMapItem;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.ExportService;
import kd.taxc.bdtaxr.business.multidideclare.ImportService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

/**
 * 申报模板的展示与引出：模板字段、引入模板/结果表 Excel、基础资料与下拉显示、设计器单元格键转换
 */
public class TemplateShowUtils {
    /**
     * Directory prefix for generated files, shared with ExportService so both sides build paths in
     * the same place.
     */
    public static final String BASE_PATH = ExportService.BASE_PATH;
    /**
     * Matches ${a#b#c} with three parts free of braces and #; for example ${t#1#f} gives groups t,
     * 1 and f, and keys with more or fewer parts are skipped.
     */
    private static final Pattern KEY = Pattern.compile("\\$\\{([^{}#]+)#([^{}#]+)#([^{}#]+)\\}");

    /**
     * Any text that is not an integer gives 0, including null, since Integer.valueOf(null) throws
     * NumberFormatException.
     */
    public static Integer getInteger(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 基础资料单元格值中的 id(多选以逗号或顿号分隔) */
    public static List<Long> getBaseDataIdList(String value) {
        List<Long> ids = new ArrayList<>();
        // Splits on commas and the Chinese enumeration comma and drops non-numeric parts, so
        // "12,abc、34" gives [12, 34]; a null value throws, and so does an all-digit part too long
        // for a long.
        for (String v : value.split("[,、]")) {
            if (v.trim().matches("\\d+")) {
                ids.add(Long.valueOf(v.trim()));
            }
        }
        return ids;
    }

    /** 下拉配置 [{"val":值,"text":显示}] -> 值 -> 显示 */
    public static Map<String, String> parseCellType(String formulaName) {
        return ExportService.parseCellType(formulaName);
    }

    /** 基础资料配置 [{"val":实体,"text":"{number}|{name}","listfilter":...}] 的第一项，无配置时为 null */
    public static Map<String, String> parseCellTypeMap(String formulaName) {
        if (formulaName == null || formulaName.trim().isEmpty()) {
            return null;
        }
        // The configuration may be one object or an array; only the first array element is used,
        // and an empty array or any other JSON gives null.
        Object json = JSON.parse(formulaName);
        JSONObject obj = json instanceof JSONObject ? (JSONObject) json
                : json instanceof List && !((List<?>) json).isEmpty() ? (JSONObject) ((List<?>) json).get(0) : null;
        if (obj == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>(8);
        // Each value is kept as its toString text, so a nested listfilter becomes its JSON text.
        obj.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        return map;
    }

    public static List<String> parseBaseDataFieldList(String fieldName) {
        return ExportService.parseBaseDataFieldList(fieldName);
    }

    public static String getDisplayText(String display, DynamicObject baseData) {
        return ExportService.getDisplayText(display, baseData);
    }

    /** 基础资料单元格的显示文本：业务数据里已有的优先，否则按配置查基础资料 */
    public static String getBaseDataDisplayText(String value, String formulaName, Map<String, String> businessMap) {
        // Empty values return at once, and a hit in businessMap, keyed by the raw cell value,
        // avoids any query.
        if (value == null || value.isEmpty()) {
            return "";
        }
        if (businessMap != null && businessMap.containsKey(value)) {
            return businessMap.get(value);
        }
        Map<String, String> config = parseCellTypeMap(formulaName);
        List<Long> ids = getBaseDataIdList(value);
        // Without a configuration or any numeric id, the raw value is returned unchanged, so free
        // text still displays.
        if (config == null || ids.isEmpty()) {
            return value;
        }
        List<String> texts = new ArrayList<>();
        // Only the fields named in the display pattern are selected, from the entity named by val.
        String fields = String.join(",", parseBaseDataFieldList(config.get("text")));
        // Texts follow the order the query returns, not the id order in the value, and ids with no
        // row add nothing.
        for (DynamicObject obj : queryData(config.get("val"), fields, new QFilter[]{new QFilter("id", "in", ids)}, null)) {
            texts.add(getDisplayText(config.get("text"), obj));
        }
        return String.join(",", texts);
    }

    /** 查基础资料数据 */
    public static DynamicObjectCollection queryData(String tableName, String selectFields, QFilter[] filters, String language) {
        return QueryServiceHelper.query(tableName, selectFields, filters);
    }

    /** 已保存的申报表数据：主表 主表#1#字段，子表 子表#行号#字段 */
    public static Map<String, String> queryData(Long templateId, String pk, String split) {
        Map<String, String> map = new HashMap<>(256);
        // Reads the template's type number and main table; an unknown template id gives an empty
        // map.
        DynamicObject row = QueryServiceHelper.queryOne("bdtaxr_template_main", "type.number,type.maintable",
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (row == null) {
            return map;
        }
        String main = row.getString("type.maintable");
        if (main != null && !main.isEmpty()) {
            // Main-table keys come back as table#field and are widened to table#1#field to match
            // cell keys, so m#amount becomes m#1#amount; pk must be numeric here or Long.valueOf
            // throws.
            TemplateUtils.dataToMap(main, "#", new QFilter[]{new QFilter("id", "=", Long.valueOf(pk))})
                    .forEach((k, v) -> map.put(k.split("#").length == 2 ? k.replace("#", "#1#") : k, v));
        }
        // Every other entity of the type is loaded by its sbbid link to pk, and its keys overwrite
        // main-table keys on collision because they are added later.
        for (String entity : TemplateUtils.queryEntityByTypeId(row.getString("type.number")).keySet()) {
            if (!entity.equals(main)) {
                map.putAll(TemplateUtils.dataToMap(entity, "#", new QFilter[]{new QFilter("sbbid", "=", pk)}));
            }
        }
        return map;
    }

    /** 3.0 模板(按报表项)的引入字段：sheet名#行#列 -> 字段 */
    public static Map<String, EntityField> queryTemplateField(Long templateId, String entity) {
        return ImportService.queryTemplateField(BusinessDataServiceHelper.loadSingle(templateId, entity));
    }

    /** 模板的引入字段：sheet名#行#列 -> 字段(含实体、行号、字段标识) */
    public static Map<String, EntityField> queryTemplateFieldByTmpId(Long templateId, String entity) {
        // The template must exist, because its content_tag JSON supplies the cell keys.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, entity);
        String json = template.getString("content_tag");
        Map<String, EntityField> fieldMap = new HashMap<>(256);
        for (Map.Entry<String, EntityField> e : cellFields(json).entrySet()) {
            // Cloned before the entity and row are set, because cellFields can return the same
            // metadata field object for many cells.
            EntityField field = e.getValue().clone();
            // Key parts are entity, row and field, so split[0] is the entity and split[1] the row
            // number.
            String[] split = e.getKey().split("#");
            field.setEntityId(split[0]);
            field.setEwblxh(split[1]);
            fieldMap.put(e.getKey(), field);
        }
        return ImportService.queryTemplateField(fieldMap, json);
    }

    /** 模板单元格键 -> 元数据字段 */
    private static Map<String, EntityField> cellFields(String json) {
        Map<String, EntityField> map = new HashMap<>(256);
        Map<String, EntityInfo> entities = new HashMap<>(16);
        // A null JSON is matched as empty text and gives an empty map.
        Matcher m = KEY.matcher(json == null ? "" : json);
        while (m.find()) {
            // Each entity's metadata is fetched once per call; computeIfAbsent stores no null
            // result, so an unknown entity is looked up again each time it appears.
            EntityInfo info = entities.computeIfAbsent(m.group(1), MetadataUtil::getEntityById);
            for (EntityField f : info == null ? Collections.<EntityField>emptyList() : info.getFieldList()) {
                // The field is matched by its id against the third key part, so a key whose field
                // is not in the metadata is left out.
                if (m.group(3).equals(f.getFieldId())) {
                    map.put(m.group(1) + "#" + m.group(2) + "#" + m.group(3), f);
                }
            }
        }
        return map;
    }

    /** 模板各 sheet 单元格原文：sheet名#行#列 -> 文本 */
    public static Map<String, String> getTemplateExcelDataMap(Long templateId) {
        Map<String, String> map = new HashMap<>(256);
        DynamicObject template = TemplateUtils.getTemplateDynamicObjectById(templateId);
        for (Sheet sheet : SpreadUtils.getSheets(template.getString("content_tag"), null)) {
            for (List<Cell> row : sheet.getRowList()) {
                for (Cell cell : row) {
                    // Cells with null text are skipped, so the map holds only cells that show
                    // something.
                    if (cell.getText() != null) {
                        map.put(sheet.getName() + "#" + cell.getRow() + "#" + cell.getCol(), cell.getText());
                    }
                }
            }
        }
        return map;
    }

    /** 空白模板 Excel(引入模板)，含模板 id 隐藏页与下拉 */
    public static InputStream getbuildExcel(String buildType, Long templateId) throws IOException {
        DynamicObject template = TemplateUtils.getTemplateDynamicObjectById(templateId);
        // A missing template is reported as an IOException carrying the id, which fits the
        // method's checked exception.
        if (template == null) {
            throw new IOException("Template not found: " + templateId);
        }
        return getbuildExcel(buildType, template);
    }

    public static InputStream getbuildExcel(String buildType, DynamicObject template) throws IOException {
        Long templateId = template.getLong("id");
        Date time = template.getDate("updatetime");
        // The name joins build type, template id and the update time in milliseconds, so a changed
        // template gets a new file name; a null update time leaves that part blank.
        File file = new File(BASE_PATH + buildType + templateId + "_" + (time == null ? "" : time.getTime()) + ".xlsx");
        String json = template.getString("content_tag");
        ExportService.buildExcel(buildType, templateId, json, null, multiFields(cellFields(json)), file,
                CacheFormulaService.getCellFormulas(templateId), null, DynamicRowService.getDynRowNoList(templateId), new HashMap<>(0));
        // The stream is opened on the file just written, and closing it is up to the caller.
        return new FileInputStream(file);
    }

    public static InputStream getDownResultExcelFile(DynamicObject template, Map<String, String> valMap) throws IOException {
        // The nulls make the full method fall back to the template's metadata fields and stored
        // cell-type formulas.
        return getDownResultExcelFileNew(template, null, valMap, null, null);
    }

    public static InputStream getDownResultExcelFileNew(DynamicObject template, List<String> hideSheets, Map<String, String> valMap,
                                                       Map<String, EntityField> typeMap, Map<String, FormulaVo> cellTypeFormulas) throws IOException {
        return new FileInputStream(downResultExcelNew(template, hideSheets, valMap, typeMap, cellTypeFormulas));
    }

    /** 生成申报结果表 Excel，返回文件路径 */
    public static String downResultExcelNew(DynamicObject template, List<String> hideSheets, Map<String, String> valMap,
                                            Map<String, EntityField> typeMap, Map<String, FormulaVo> cellTypeFormulas) {
        Long templateId = template.getLong("id");
        String json = template.getString("content_tag");
        GetTemplateVo templateVo = new GetTemplateVo();
        templateVo.setHideSheets(hideSheets);
        // A random name per result file keeps concurrent exports from writing to the same path.
        File file = new File(BASE_PATH + UUID.randomUUID() + ".xlsx");
        Map<String, String> values = new HashMap<>(valMap == null ? 0 : valMap.size());
        if (valMap != null) {
            // Only keys containing # are passed on, so entries not shaped like cell keys are
            // dropped; a null valMap gives an empty map.
            valMap.forEach((k, v) -> {
                if (k.contains("#")) {
                    values.put(k, v);
                }
            });
        }
        // When null, typeMap and cellTypeFormulas fall back to the metadata fields from the JSON
        // and the template's type 3 formulas; the builder's return value is passed back as the
        // file path.
        return ExportService.buildExcel(ExportService.BUILD_RESULT, templateId, json, templateVo,
                multiFields(typeMap != null ? typeMap : cellFields(json)), file,
                cellTypeFormulas != null ? cellTypeFormulas : CacheFormulaService.getCellFormulas(templateId),
                values, DynamicRowService.getDynRowNoList(templateId), values);
    }

    /** 引出用的字段格式(按字段标识) */
    private static Map<String, MultiEntityField> multiFields(Map<String, EntityField> typeMap) {
        Map<String, MultiEntityField> map = new HashMap<>(64);
        for (Map.Entry<String, EntityField> e : typeMap.entrySet()) {
            EntityField f = e.getValue();
            String[] split = e.getKey().split("#");
            MultiEntityField m = new MultiEntityField();
            // Decimal, Date and Integer are lower-cased for the export; other types, including a
            // blank one, pass through unchanged.
            String type = f.getFieldType() == null ? "" : f.getFieldType();
            // The field name is the last key part, so cells sharing a field collapse into one
            // entry.
            m.setFieldName(split[split.length - 1]);
            m.setFieldType("Decimal".equals(type) || "Date".equals(type) || "Integer".equals(type) ? type.toLowerCase() : type);
            m.setScale(f.getScale());
            // Decimal gets a thousands-separated pattern with one zero per scale digit, and a
            // scale of 0 or below falls back to 2; scale 4 gives #,##0.0000 and scale 0 gives
            // #,##0.00.
            m.setFormat("Decimal".equals(type) ? "#,##0." + String.join("", Collections.nCopies(f.getScale() > 0 ? f.getScale() : 2, "0")) : null);
            // A null combo list is replaced by an empty one, so the builder never receives null.
            m.setComboItems(f.getComboItems() == null ? new ArrayList<ValueMapItem>() : f.getComboItems());
            map.put(m.getFieldName(), m);
        }
        return map;
    }

    /**
     * 模板设计器的单元格键：保存时(toShow=false)把按名称插入的 ${实体名#字段名#行名} 换成 ${实体#行号#字段}
     * (实体取设计器页面缓存的 entityid/entityname)；显示时原样。
     */
    public static String replaceJson(String templateType, String json, IPageCache pageCache, boolean toShow) {
        // Entity id and display name come from the designer's page cache; when showing, or when
        // either is missing or the JSON is null, the text is returned unchanged.
        String entityId = TreeUtils.getCache(pageCache, "entityid", String.class);
        String entityName = TreeUtils.getCache(pageCache, "entityname", String.class);
        if (toShow || json == null || entityId == null || entityName == null) {
            return json;
        }
        EntityInfo info = MetadataUtil.getEntityById(entityId);
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, String> rows = new LinkedHashMap<>();
        // Builds two lookups from the entity metadata: field display name to field id and, from
        // the ewblxh field's combo items, row display name to row value.
        for (EntityField f : info.getFieldList()) {
            fields.put(f.getFieldName(), f.getFieldId());
            if ("ewblxh".equals(f.getFieldId()) && f.getComboItems() != null) {
                for (ValueMapItem item : f.getComboItems()) {
                    // A repeated row name keeps the last value.
                    rows.put(item.getName().getLocaleValue(), item.getValue());
                }
            }
        }
        // The name form is ordered entity, field, row and the id form entity, row, field; with
        // entity name E, field name F mapped to f and row name R mapped to 3, ${E#F#R} becomes
        // ${entityId#3#f}.
        Matcher m = KEY.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replace = m.group();
            // A key from another entity, or with any unknown name, is written back unchanged.
            if (entityName.equals(m.group(1)) && fields.containsKey(m.group(2)) && rows.containsKey(m.group(3))) {
                replace = "${" + entityId + "#" + rows.get(m.group(3)) + "#" + fields.get(m.group(2)) + "}";
            }
            // quoteReplacement keeps $ and backslash in the replacement from being read as group
            // references, which matters because every key starts with ${.
            m.appendReplacement(sb, Matcher.quoteReplacement(replace));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
