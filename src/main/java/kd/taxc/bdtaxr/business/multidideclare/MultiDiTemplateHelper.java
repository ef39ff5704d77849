/*
 * Loads declaration templates stored as "tpo_template" records, turns their spreadsheet content
 * into lists of Sheet, and caches each result as a TemplateVo under a key built from model,
 * template type, org and period. refreshTemplateCache and getBaseTemplate build that key the same
 * way, so a refresh overwrites what getBaseTemplate stored for the same arguments. parseTemplate
 * then walks every row and cell of a base template, changing the cells in place. It hides rows,
 * attaches formulas, locks cells and strips styles, and expands dynamic rows into cloned copies
 * grouped by dynamic row number. getReportItemsByTemplate separately maps a template's report item
 * numbers to their queried rows.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.domain.TemplateCacheParams;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SerializationUtils;

@Deprecated
public class MultiDiTemplateHelper {

    /**
     * The five placeholders are filled in order with model id, template type, org id, start date
     * and end date. The dates go in through their toString form, so two callers only share a cache
     * entry when they pass equal values for all five.
     */
    private static final String TEMPLATE_SHEETS = "template_sheets_%s_%s_%s_%s_%s";

    // 兼容处理别的税种部分模板样式黑边
    private static final List<String> COLOR_BLACK_LIST = Collections.singletonList(
            "#d4ffaa"
    );
    //暂时可以配置模板样式的模板
    private static final List<String> TEMPLATE_WHITE_LIST = Arrays.asList("sdsjt_bd","sdsjt_jt","jtysbbd_bd","jtysbbd_jt");

    /**
     * Collects the distinct report item ids referenced by the template's entry rows, queries those
     * items, and keys them by item number. Long.valueOf throws NumberFormatException when the id
     * is not numeric.
     */
    public static Map<String, DynamicObject> getReportItemsByTemplate(String templateId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId), "tpo_template");
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        Set<Object> collect = entryentity.stream().map(item -> item.get("reportitem.id")).collect(Collectors.toSet());
        DynamicObjectCollection cells = QueryServiceHelper.query("tpo_report_item", "number,name,status,creator,modifier,enable,createtime,modifytime,model,row,col,longname,id", new QFilter("id", "in", collect).toArray());
        // The merge function keeps the first row when two items share a number, so toMap does not
        // throw on duplicates.
        Map<String, DynamicObject> result = cells.stream().collect(Collectors.toMap(item -> item.getString("number"), item -> item, (k1, k2) -> k1));
        return result;

    }

    public static DynamicObject getTemplateByConfig(Long modelId, String templateType, String orgid, Date startDate, Date endDate) {
        // Template selection by type, org and period is left to TemplateUtils, with the extra
        // filter restricting results to templates of the given model.
        return TemplateUtils.getTemplateObjectByConfig(templateType, orgid, startDate, endDate, "tpo_template", new QFilter("model","=",modelId));
    }

    public static void refreshTemplateCache(TemplateCacheParams params){
        // When the parameters fail validation the cache is left untouched.
        if (!params.valitParam()){
            return;
        }
        String templateCacheKey = String.format(TEMPLATE_SHEETS, params.getModelId(),params.getTemplateType(), params.getOrgid(), params.getStartDate(),params.getEndDate());
        // The sheets come from the content carried in the params, not from a database read.
        List<Sheet> sheets = SpreadUtils.getSheets(params.getTemplateContent(), null);
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateId(params.getTemplateId());
        templateVo.setTemplateNumber(params.getTemplateNumber());
        templateVo.setTemplate(sheets);
        CacheUtils.put(templateCacheKey, templateVo);
    }

    /**
     * @note 未解析动态行的原始模板
     */
    public static TemplateVo getBaseTemplate(Long modelId, String templateType, String orgid, Date startDate, Date endDate) {
        // Same key format and argument order as refreshTemplateCache.
        String templateCacheKey = String.format(TEMPLATE_SHEETS, modelId,templateType, orgid, startDate,endDate);
        TemplateVo templateVo = null;
        if (templateVo != null) {
            return templateVo;
        }
        DynamicObject templateObj = getTemplateByConfig(modelId, templateType, orgid, startDate, endDate);
        if (templateObj == null) {
            // No template matches the model, type, org and period, so the caller gets an exception
            // instead of an empty template.
            throw new RuntimeException("No template Data!");
        }
        //模板id
        Long templateId = templateObj.getLong("id");
        List<Sheet> sheets = new ArrayList<>();
        //模板编码
        String templateNumber = templateObj.getString("number");
        //模板电子表数据
        String templateContent = templateObj.getString("content_tag");
        // The stored spreadsheet content is parsed the same way refreshTemplateCache parses its
        // content, with null as the second argument.
        sheets.addAll(SpreadUtils.getSheets(templateContent, null));
        templateVo = new TemplateVo();
        templateVo.setTemplateId(templateId);
        templateVo.setTemplateNumber(templateNumber);
        templateVo.setTemplate(sheets);
        CacheUtils.put(templateCacheKey, templateVo);
        return templateVo;
    }

    /**
     * The returned TemplateVo reuses the request's base template sheets, so every change made here
     * also changes the caller's base template. It gets no template id or number.
     */
    public static TemplateVo parseTemplate(GetTemplateVo getTemplateVo) {
        List<Sheet> sheets = getTemplateVo.getRequestModel().getBaseTemplate();

        Map<String, FormulaVo> cellTypeMap = getTemplateVo.getResponseModel().getAllFormulas().getCelltypeFormulas();
        List<DynamicRowModel> dynamicRowList = getTemplateVo.getResponseModel().getDynRowList();
        String templateType = getTemplateVo.getRequestModel().getTemplateType();
        List<String> hideRows = getTemplateVo.getHideRows();
        List<String> hideModificationNotes = getTemplateVo.getHideModificationNotes();

        Map<String, List<List<Cell>>> dynamicRowMap = new HashMap<>();
        for (Sheet sheet : sheets) {
            List<List<Cell>> rowList = sheet.getRowList();
            for (int i = 0; i < rowList.size(); i++) {

                List<Cell> cellList = rowList.get(i);
                // A row is hidden when any cell's key, up to its first '#', is in hideRows. For
                // example, the key "A1#3#x" is checked as "A1".
                if(!CollectionUtils.isEmpty(hideRows) && !CollectionUtils.isEmpty(cellList) && cellList.stream().anyMatch(cellItem -> StringUtils.isNotBlank(cellItem.getCellKey()) && hideRows.contains(cellItem.getCellKey().split("#")[0]))){
                    cellList.forEach(cellItem -> cellItem.setHide(true));
                }

                boolean dynamicRow = false;
                int dynamicRowSize = 0;
                String dynamicRowNo = "";

                for (Cell cell : cellList) {
                    if(cell.getCellKey()!=null && cell.getCellKey().contains("#")) {
                        String[] clist = cell.getCellKey().split("#");
                        // Modification notes are hidden by the last '#' segment of the key, so
                        // "A1#3#x" is checked as "x".
                        if(!CollectionUtils.isEmpty(hideModificationNotes) && hideModificationNotes.contains(clist[clist.length - 1])){
                            cell.setHideModificationNote(true);
                        }
                    }
                    //将单元格校验，取数等规则公式放入对应单元格内
                    cell.setFormulaVo(cellTypeMap.get(cell.getCellKey()));
                    // Cells named in lockCellKeys are locked only if they already have a style.
                    if (getTemplateVo.getLockCellKeys() != null && getTemplateVo.getLockCellKeys().contains(cell.getCellKey()) && cell.getStyle() != null) {
                        cell.getStyle().setLocked(Boolean.TRUE);
                    }
                    //锁定
                    if (null == cell.getText() || !cell.getText().contains("#")){
                         // Text without '#' marks a fixed cell, which is locked and given a
                         // default horizontal alignment of 0. The continue also skips the colour
                         // handling below for unstyled cells.
                         if (cell.getStyle() == null){
                             continue;
                         }
                         if (cell.getStyle().gethAlign() == null){
                             cell.getStyle().sethAlign(0);
                         }
                        cell.getStyle().setLocked(Boolean.TRUE);
                    }

                    //兼容处理别的税种部分模板样式黑边
                    if (cell.getStyle()!= null && COLOR_BLACK_LIST.contains(cell.getStyle().getBackColor()) && cell.getStyle().getBackColor() != null){
                        cell.getStyle().setBackColor(null);
                    }
                    // For template types outside the whitelist, back colour, fore colour and font
                    // are all cleared, whatever the black-list step left.
                    if (cell.getStyle()!= null && !TEMPLATE_WHITE_LIST.contains(templateType)){
                        if (cell.getStyle().getBackColor()!=null){
                            cell.getStyle().setBackColor(null);
                        }
                        if (cell.getStyle().getForeColor()!= null){
                            cell.getStyle().setForeColor(null);
                        }
                        if (cell.getStyle().getFont()!= null){
                            cell.getStyle().setFont(null);
                        }
                    }
                }

                // 处理动态行
                for (Cell cell : cellList) {
                    // This second pass runs after every cell in the row has its formula, so the
                    // dynamic-row step can replace that formula with the one for the start row.
                    if (StringUtils.isNotBlank(cell.getText()) && dynamicRowList != null) {
                        for(DynamicRowModel rowModel : dynamicRowList){
                            if(rowModel==null){
                                continue;
                            }
                            String dynMatchKey = rowModel.getDynRowNo();
                            // The match prefix is the dynamic row number up to its first '#', plus
                            // '#'. For example, "R5#1" becomes "R5#", which matches the cell key
                            // "R5#1#amt".
                            if(dynMatchKey.contains("#")){
                                dynMatchKey = dynMatchKey.split("#")[0]+"#";
                            }else {
                                dynMatchKey= dynMatchKey + "#";
                            }
                            String key = cell.getCellKey();
                            if (key != null && key.startsWith(dynMatchKey)) {
                                //找到动态行，跳出循环
                                int startRowNum = rowModel.getStartRow().intValue();
                                dynamicRow = true;
                                dynamicRowNo = rowModel.getDynRowNo();
                                String text = cell.getText();
                                String[] keys = key.split("#");
                                // The middle segment is replaced by the model's start row. With
                                // key "R5#1#amt" and start row 3, newKey is "R5#3#amt", and that
                                // key is used both to look up the formula and to rewrite the cell
                                // text.
                                String newKey = String.format("%s#%s#%s", keys[0], startRowNum, keys[keys.length-1]);
                                FormulaVo f = cellTypeMap.get(newKey);
                                if(f!=null){
                                    f.setFormulaKey(newKey);
                                }
                                cell.setFormulaVo(f);
                                cell.setText(text.replace(key, newKey));
                                cell.setDynRowCell(dynamicRow);
                                cell.setDynRowNo(dynamicRowNo);
                                cell.setDisablefrontop(rowModel.isDisablefrontop());
                                int rowListSize = 0;
                                if(rowModel.getRowList()!=null){
                                    rowListSize = rowModel.getRowList().size();
                                }
                                // The original row is always the first entry. The capacity falls
                                // back to 1 when the model has no row list.
                                List<List<Cell>> dynamicList = new ArrayList<>(rowListSize==0?1:rowListSize);
                                dynamicList.add(cellList);
                                // Copies are made for j from 2 to rowListSize, so a row list of 3
                                // adds two copies, and a size of 0 or 1 keeps only the original.
                                // Each cell is deep-cloned by serialization, so editing a copy
                                // leaves the original row and its formula objects unchanged.
                                for(int j = 2;j<=rowListSize; j++){
                                    List<Cell> cellListCopy = new ArrayList<>(cellList.size());
                                    for(Cell original:cellList){
                                        cellListCopy.add(SerializationUtils.clone(original));
                                    }
                                    // For start row 3, j=2 gives 4, so "#3#" in the copied text
                                    // becomes "#4#".
                                    int num = startRowNum+j-1;
                                    for(Cell copiedCell:cellListCopy){
                                        if(copiedCell.getText()!=null){
                                            copiedCell.setText(copiedCell.getText().replace("#"+startRowNum+"#", "#"+num+"#"));
                                        }
                                        FormulaVo vo = copiedCell.getFormulaVo();
                                        if(vo!=null){
                                            // The cloned formula takes the cell key that the clone
                                            // carried over from the original.
                                            vo.setFormulaKey(copiedCell.getCellKey());
                                            copiedCell.setFormulaVo(vo);
                                        }
                                    }
                                    dynamicList.add(cellListCopy);
                                }
                                // Entries are keyed by the full dynamic row number. A later match
                                // with the same number replaces the earlier list.
                                dynamicRowMap.put(dynamicRowNo, dynamicList);
                                // Only the first matching model is applied to this cell, but the
                                // remaining cells of the row are still checked.
                                break;
                            }
                        }
                    }
                }
            }
        } //初始化完成模板
        TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplate(sheets);
        templateVo.setDynamicRow(dynamicRowMap);
        return templateVo;
    }

}
