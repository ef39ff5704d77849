/*
 * Fills display text for base data cells of a declaration template. Cell types come from the
 * template's cell-type formulas or from a map the caller passes in. fillText writes text for
 * type-5 cells under the key plus "_text". queryBaseDataById instead queries one record and writes
 * its text under the cell key itself.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 基础资料单元格(单元格类型 5，配置 [{"val":实体,"text":"{number}|{name}"}])：值为基础资料 id，
 * 显示文本放在 单元格键_text 下。
 */
public class BaseDataServiceImpl implements BaseDataService {
    /**
     * Cell type code marking a base data cell.
     */
    private static final String BASEDATA_CELL = "5";
    /**
     * Suffix appended to a cell key to hold its display text.
     */
    private static final String TEXT = "_text";

    @Override
    public void queryBaseData(Map<String, String> dataMap, List<DynamicRowModel> dynRows, DeclareRequestModel requestModel) {
        if (dataMap != null) {
            // The same map supplies values and receives text; for example, type-5 cell "A1"
            // holding "123" gains an "A1_text" entry.
            fillText(dataMap, dataMap, getCellTypes(requestModel, dynRows));
        }
    }

    @Override
    public void queryBaseDataMulti(Map<String, String> fieldMap, Map<String, String> dataMap, List<DynamicRowModel> dynRows,
                                   DeclareRequestModel requestModel, Map<String, FormulaVo> tableFormulaMap) {
        if (fieldMap != null) {
            // Values come from dataMap when given, else from fieldMap, and text always goes to
            // fieldMap; a caller-supplied tableFormulaMap skips the template lookup.
            fillText(dataMap == null ? fieldMap : dataMap, fieldMap,
                    tableFormulaMap != null ? tableFormulaMap : getCellTypes(requestModel, dynRows));
        }
    }

    /** 基础资料(实体 tableKey，为空时取单元格配置的实体)的一条数据(parentId)按各单元格的显示格式填入 fieldMap */
    @Override
    public void queryBaseDataById(Map<String, FormulaVo> keyValueMap, String tableKey, String parentId, Map<String, String> fieldMap,
                                  DeclareRequestModel requestModel) {
        // parentId must be all digits after trimming; otherwise nothing is queried or written.
        if (keyValueMap == null || fieldMap == null || parentId == null || !parentId.trim().matches("\\d+")) {
            return;
        }
        for (Map.Entry<String, FormulaVo> entry : keyValueMap.entrySet()) {
            Map<String, String> config = entry.getValue() == null ? null : TemplateShowUtils.parseCellTypeMap(entry.getValue().getFormulaName());
            // A given tableKey overrides the entity in every cell's configuration; cells lacking
            // an entity or a display pattern are skipped.
            String entity = tableKey != null ? tableKey : config == null ? null : config.get("val");
            String display = config == null ? null : config.get("text");
            if (entity == null || display == null) {
                continue;
            }
            // Only the fields named in the display pattern are selected.
            DynamicObject obj = QueryServiceHelper.queryOne(entity, String.join(",", TemplateShowUtils.parseBaseDataFieldList(display)),
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(parentId.trim()))});
            // The text is written under the cell key itself, not under the "_text" key.
            fieldMap.put(entry.getKey(), TemplateShowUtils.getDisplayText(display, obj));
        }
    }

    /** 动态行中基础资料单元格的显示文本 */
    @Override
    public void queryBaseDataRefProps(Map<String, String> fieldMap, List<DynamicRowModel> rows, DeclareRequestModel requestModel) {
        if (fieldMap == null || rows == null) {
            return;
        }
        // All rows' value maps are merged, and a later row overwrites an earlier one on the same
        // key.
        Map<String, String> values = new HashMap<>(64);
        for (DynamicRowModel row : rows) {
            if (row.getRowList() != null) {
                row.getRowList().forEach(values::putAll);
            }
        }
        fillText(values, fieldMap, getCellTypes(requestModel, rows));
    }

    private static Map<String, FormulaVo> getCellTypes(DeclareRequestModel requestModel, List<DynamicRowModel> dynRows) {
        // Without a request model or template id no cell types are known, so fillText writes
        // nothing.
        return requestModel == null || requestModel.getTemplateId() == null ? new HashMap<>(0)
                : CacheFormulaService.getCellTypeFormulas(requestModel.getTemplateId(), dynRows);
    }

    private static void fillText(Map<String, String> values, Map<String, String> target, Map<String, FormulaVo> cellTypes) {
        for (Map.Entry<String, FormulaVo> entry : cellTypes.entrySet()) {
            String value = values.get(entry.getKey());
            // Only type-5 cells with a non-empty value get text; other cells and any existing
            // "_text" entries are left as they are.
            if (entry.getValue() != null && BASEDATA_CELL.equals(entry.getValue().getCellType()) && value != null && !value.isEmpty()) {
                target.put(entry.getKey() + TEXT, TemplateShowUtils.getBaseDataDisplayText(value, entry.getValue().getFormulaName(), null));
            }
        }
    }
}
