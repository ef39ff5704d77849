/*
 * Supplies two template lookups. getMetadata reads the template's type number and maps every
 * entity registered for that type to itself. extractTemplateJson parses spreadsheet JSON into
 * sheets and walks every cell. Cells whose key contains "#" are treated as data cells: they
 * receive the template's cell formula config and are recorded per sheet id. Lock flags depend on
 * both the cell kind and the requested operation. The sheets, the per-sheet data keys and the
 * sheet id-to-name map are wrapped in a TemplateVo and serialised together with pageId and
 * operation.
 */
package kd.taxc.bdtaxr.business.template.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

/**
 * 模板服务(微服务 TemplateService)：模板(bdtaxr_template_main)的申报基础单据，模板电子表的解析(预览)。
 */
public class TemplateServiceImpl {

    /** 模板类型下的申报基础单据：实体标识 -> 实体标识(调用方取键或取值作实体) */
    public Map<String, String> getMetadata(Long templateId) {
        // A null template id skips the query, and the method then returns an empty map.
        DynamicObject row = templateId == null ? null : QueryServiceHelper.queryOne("bdtaxr_template_main", "type.number",
                new QFilter[]{new QFilter("id", "=", templateId)});
        Map<String, String> map = new HashMap<>(16);
        if (row != null) {
            // Key and value are the same entity id, so callers may take either one.
            TemplateUtils.queryEntityByTypeId(row.getString("type.number")).keySet().forEach(e -> map.put(e, e));
        }
        return map;
    }

    /**
     * 电子表 JSON 解析为模板(sheetName 为空时全部可见 sheet)：单元格带上模板的单元格类型配置，非数据单元格锁定，
     * 数据单元格(键 表#行号#字段)仅编辑(operation=edit)时可录入。结果为 {pageId, operation, template(TemplateVo)} 的 JSON。
     */
    public String extractTemplateJson(String json, Long templateId, String sheetName, String pageId, Map<String, Object> customParams) {
        List<Sheet> sheets = SpreadUtils.getSheets(SpreadUtils.getJson(json), sheetName);
        // Without a template id there are no formulas, so data cells receive a null formula
        // config.
        Map<String, FormulaVo> cellTypes = templateId == null ? new HashMap<>(0) : CacheFormulaService.getCellFormulas(templateId);
        // Any operation other than "edit", including a null one, leaves every cell locked.
        Object operation = customParams == null ? null : customParams.get("operation");
        Map<String, Map<String, String>> sheetCellMap = new HashMap<>(sheets.size());
        Map<String, String> sheetIdNames = new HashMap<>(sheets.size());
        for (Sheet sheet : sheets) {
            sheetIdNames.put(sheet.getId(), sheet.getName());
            Map<String, String> cells = new HashMap<>(64);
            for (List<Cell> row : sheet.getRowList()) {
                for (Cell cell : row) {
                    String key = cell.getCellKey();
                    // The only test is the presence of "#": "t#2#f" counts as a data cell, while a
                    // null key or plain label does not.
                    boolean dataCell = key != null && key.contains("#");
                    if (dataCell) {
                        cells.put(key, key);
                        cell.setFormulaVo(cellTypes.get(key));
                    }
                    // A default style is created first, so the setLocked call below never
                    // dereferences null.
                    if (cell.getStyle() == null) {
                        cell.setStyle(new Style());
                    }
                    // For example, key "t#2#f" with operation "edit" is unlocked; the same key
                    // with "view", or any label cell, stays locked.
                    cell.getStyle().setLocked(!dataCell || !"edit".equals(operation));
                }
            }
            // Maps are keyed by sheet id, so a second sheet with the same id would replace the
            // first one's entries.
            sheetCellMap.put(sheet.getId(), cells);
        }
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateId(templateId);
        templateVo.setTemplate(sheets);
        templateVo.setSheetCellMap(sheetCellMap);
        templateVo.setSheetIdNames(sheetIdNames);
        // The result carries three entries, which callers read as pageId, operation and template.
        Map<String, Object> result = new HashMap<>(4);
        result.put("pageId", pageId);
        result.put("operation", operation);
        result.put("template", templateVo);
        return JsonUtil.toJson(result);
    }
}
