/*
 * Builds a render-ready declaration template by loading the template record by id, parsing its
 * spreadsheet content into sheets, and walking every cell to apply the request's hiding rules,
 * alignment, locking and style stripping. As it goes, it collects the keyed cells of each sheet
 * and expands each dynamic row into as many cell rows as its model carries. The sheets, the
 * dynamic-row map, the per-sheet key sets and the sheet id-to-name map are packed into one
 * TemplateVo. A second method resolves a template id from type, organisation and period, and
 * returns null when the lookup fails.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

import org.apache.commons.lang3.SerializationUtils;

/**
 * @Description 申报模板服务实现
 */
public class DeclareTemplateServiceImpl implements DeclareTemplateService {

    private final static Log logger = LogFactory.getLog(DeclareTemplateServiceImpl.class);

    /**
     * 获取模板内容
     */
    @Override
    public TemplateVo getTemplate(GetTemplateVo getTemplateVo) {
        // Start time, used to log the elapsed milliseconds at the end.
        long l = System.currentTimeMillis();
        Long templateId = getTemplateVo.getResponseModel().getTemplateId();
        String sheetName = "";
        List<String> hideRows = getTemplateVo.getHideRows();
        List<String> hideCols = getTemplateVo.getHideCols();
        List<String> hideModificationNotes = getTemplateVo.getHideModificationNotes();
        List<String> hideSheets = getTemplateVo.getHideSheets();
        Map<String, EntityField> typeMap = getTemplateVo.getTypeMap();
        // Checked before any lookup, so a blank id fails fast with IllegalArgumentException
        // instead of reaching the formula cache or the template query.
        if (StringUtils.isBlank(templateId)) {
            throw new IllegalArgumentException("templateId Illegal!");
        }
        // Formulas are keyed by cell key; each cell later takes the entry matching its raw key,
        // trailing "%" included.
        Map<String, FormulaVo> cellTypeMap = CacheFormulaService.getCellFormulas(templateId);

        List<String> sheetNames = null;
        // A non-blank comma-separated sheetName would limit parsing to those sheets, with one
        // getSheets call per name. With the empty value set above, sheetNames stays null and the
        // whole content is parsed in one call with a null filter.
        if (StringUtils.isNotBlank(sheetName)) {
            sheetNames = new ArrayList<>(256);
            String[] sheetAry = sheetName.split(",");
            for (String name : sheetAry) {
                sheetNames.add(name);
            }
        }
        DynamicObject templateContentObj = TemplateUtils.getTemplateDynamicObjectById(templateId);
        String templateContent = templateContentObj.getString("content_tag");

        String templateNumber =  templateContentObj.getString("number");
        String templateName = templateContentObj.getString("name");
        List<Sheet> sheets = new ArrayList<>();
        if (null == sheetNames || !EmptyCheckUtils.isNotEmpty(sheetNames)) {
            sheets.addAll(SpreadUtils.getSheets(templateContent, null));
        } else {
            sheetNames.stream().forEach(v -> sheets.addAll(SpreadUtils.getSheets(templateContent, v)));
        }
        List<DynamicRowModel> dynamicRowList = getTemplateVo.getResponseModel().getDynRowList();

        Map<String, List<List<Cell>>> dynamicRowMap = new HashMap<>();
        //过滤不显示的sheet
        if (null != hideSheets) {
            // Removal goes through the iterator so the list can shrink while it is walked;
            // removing inside a for-each would throw ConcurrentModificationException. Sheets are
            // matched by name.
            Iterator<Sheet> iterator = sheets.iterator();
            while (iterator.hasNext()) {
                Sheet sheet = iterator.next();
                if (hideSheets.contains(sheet.getName())) {
                    iterator.remove();
                }
            }
        }
        final Map<String, Map<String, String>> sheetCellMap = new HashMap<>(sheets.size());
        Map<String, String> sheetIdNames = new HashMap<>(sheets.size());
        // Shared across sheets and cleared at the start of each one, so column indexes never carry
        // over from one sheet to the next.
        List<Integer> hideColIndex = new ArrayList<>();

        for (Sheet e : sheets) {
            sheetIdNames.put(e.getId(), e.getName());
            hideColIndex.clear();
            Map<String, String> cellsMap = new HashMap<>();
            List<List<Cell>> rowList = e.getRowList();

            for (int i = 0; i < rowList.size(); i++) {
                List<Cell> cellList = rowList.get(i);
                // A whole row is hidden when any keyed cell's part before the first "#" is in
                // hideRows; for a key "r1#c2" the part tested is "r1". This runs before
                // dynamic-row cloning, so copies of a hidden row are hidden too.
                if (!CollectionUtils.isEmpty(hideRows) && cellList.stream().anyMatch(c -> c.getCellKey() != null && c.getCellKey().contains("#") && hideRows.contains(c.getCellKey().split("#")[0]))) {
                    cellList.forEach(c -> c.setHide(true));
                }
                boolean dynamicRow = false;
                String dynamicRowNo = "";
                for (Cell cell : cellList) {
                    String cellKey = cell.getCellKey();
                    if (cellKey != null && cellKey.contains("#")) {
                        String newCellKey = cellKey;
                        // A trailing "%" is dropped for the type lookup and the key set, so
                        // "r1#c2%" becomes "r1#c2".
                        if (newCellKey.endsWith("%")) {
                            newCellKey = newCellKey.substring(0, newCellKey.length() - 1);
                        }
                        if (typeMap != null) {
                            EntityField field = typeMap.get(newCellKey);
                            // Decimal fields get horizontal alignment 2, and a style is created
                            // first if the cell had none.
                            if (field != null && "decimal".equalsIgnoreCase(field.getFieldType())) {
                                Style style = cell.getStyle() == null ? new Style() : cell.getStyle();
                                style.sethAlign(2);
                                cell.setStyle(style);
                            }
                        }

                        cellsMap.put(newCellKey, newCellKey);
                        // The split uses the original key, so the last segment keeps any "%": for
                        // "r1#c2%", hideCols and hideModificationNotes must hold "c2%", not "c2".
                        String[] clist = cellKey.split("#");
                        if (!CollectionUtils.isEmpty(hideModificationNotes) && hideModificationNotes.contains(clist[clist.length - 1])) {
                            cell.setHideModificationNote(true);
                        }
                        if (!CollectionUtils.isEmpty(hideCols) && hideCols.contains(clist[clist.length - 1])) {
                            //记录隐藏列，该列下所有单元格隐藏
                            int hideCol = cell.getCol();
                            // Column indexes are only collected here and applied after the whole
                            // sheet is scanned, so cells of that column in earlier rows are hidden
                            // as well.
                            if (!hideColIndex.contains(hideCol)) {
                                hideColIndex.add(hideCol);
                            }
                        }
                    }
                    cell.setText(StringUtil.escapeText(cell.getText()));
                    cell.setFormulaVo(cellTypeMap.get(cell.getCellKey()));
                    // Cells whose text is null or has no "#" are locked, and get alignment 0 when
                    // none was set.
                    if (null == cell.getText() || !cell.getText().contains("#")) {

                        if (cell.getStyle() == null) {
                            cell.setStyle(new Style());
                        }
                        if (cell.getStyle().gethAlign() == null) {
                            cell.getStyle().sethAlign(0);
                        }
                        cell.getStyle().setLocked(Boolean.TRUE);
                    }
                    // Colours, font and all four borders are cleared on every styled cell, keyed
                    // or not.
                    if (cell.getStyle() != null && cell.getStyle().getBackColor() != null) {
                        cell.getStyle().setBackColor(null);
                    }
                    if (cell.getStyle() != null && cell.getStyle().getForeColor() != null) {
                        cell.getStyle().setForeColor(null);
                    }
                    if (cell.getStyle() != null && cell.getStyle().getFont() != null) {
                        cell.getStyle().setFont(null);
                    }
                    // 去掉cell的边框
                    if (cell.getStyle() != null) {
                        if (cell.getStyle().getBorderBottom() != null) {
                            cell.getStyle().setBorderBottom(null);
                        }
                        if (cell.getStyle().getBorderLeft() != null) {
                            cell.getStyle().setBorderLeft(null);
                        }
                        if (cell.getStyle().getBorderRight() != null) {
                            cell.getStyle().setBorderRight(null);
                        }
                        if (cell.getStyle().getBorderTop() != null) {
                            cell.getStyle().setBorderTop(null);
                        }
                    }
                }

                // Only the first cell of a row is checked for a dynamic-row marker. An empty row
                // would throw here, so each row is expected to hold at least one cell.
                Cell cell = cellList.get(0);
                if (cell != null && StringUtils.isNotBlank(cell.getText())) {
                    if (dynamicRowList != null) {
                        for (DynamicRowModel rowModel : dynamicRowList) {
                            // Matching is by substring of the first cell's text, and the break
                            // below stops at the first model in list order that matches.
                            if (null != rowModel && cell.getText().contains(rowModel.getDynRowNo())) {
                                int startRowNum = rowModel.getStartRow().intValue();
                                dynamicRow = true;
                    dynamicRowNo = rowModel.getDynRowNo();
				cell.setDynRowCell(dynamicRow);
				cell.setDynRowNo(dynamicRowNo);
                cell.setDisablefrontop(rowModel.isDisablefrontop());
                int rowListSize = 0;
                                if (rowModel.getRowList() != null) {
                                    rowListSize = rowModel.getRowList().size();
                                }
                // The row itself is the first entry, and copies are added for positions 2 through
                // the model's row count. A model with zero or one rows therefore yields only the
                // original row.
                List<List<Cell>> dynamicList = new ArrayList<>(rowListSize == 0 ? 1 : rowListSize);
                dynamicList.add(cellList);
                                for (int j = 2; j <= rowListSize; j++) {
                    List<Cell> cellListCopy = new ArrayList<>(cellList.size());
                    for (Cell c : cellList) {
                        // Each cell is deep-copied through Java serialization, so edits to a copy
                        // leave the sheet's original row untouched; Cell must be Serializable.
                        cellListCopy.add(SerializationUtils.clone(c));
                    }
                    // Worked example: startRow 5 with three model rows gives copies numbered 6 and
                    // 7, whose texts have "#5#" replaced by "#6#" and "#7#".
                    int num = startRowNum + j - 1;
                    for (Cell el : cellListCopy) {
                        if (el != null && el.getText() != null) {
                            el.setText(el.getText().replace("#" + startRowNum + "#", "#" + num + "#"));
                            String newCellKey = el.getCellKey();
                            if (newCellKey != null && newCellKey.endsWith("%")) {
                                newCellKey = newCellKey.substring(0, newCellKey.length() - 1);
                            }
                            if (newCellKey != null) {
                                // The copies' keys go into the same per-sheet key set as the
                                // original row's keys.
                                cellsMap.put(newCellKey, newCellKey);
                            }
                            FormulaVo vo = el.getFormulaVo();
                            if (vo != null) {
                                // The copied formula is re-keyed to the copy's own cell key.
                                vo.setFormulaKey(el.getCellKey());
                                el.setFormulaVo(vo);
                            }
                        }
                    }
                    dynamicList.add(cellListCopy);
                }
                // Every cell in the group, the original row included, is flagged as a dynamic-row
                // cell.
                dynamicList.forEach(a -> {
                    if (a != null) {
                        a.forEach(b -> {
                            if (b != null) {
                                b.setDynRowCell(true);
                            }
                        });
                    }
                });
                                // The map spans all sheets and is keyed by dynamic row number, so
                                // a later row with the same number replaces an earlier group. The
                                // original row stays in the sheet, while the copies live only in
                                // this map.
                                dynamicRowMap.put(dynamicRowNo, dynamicList);
                                break;
                            }
                        }
                    }
                }
            }
            sheetCellMap.put(e.getId(), cellsMap);
            // 隐藏列下的单元格
            if (!CollectionUtils.isEmpty(hideColIndex)) {
                // Columns are hidden by each cell's col index over the sheet's rows. The dynamic
                // copies were cloned before this step and are not changed by it.
                for (List<Cell> list : rowList) {
                    for (Cell cell : list) {
                        if (hideColIndex.contains(cell.getCol())) {
                            cell.setHide(true);
                        }
                    }
                }
            }
        }

	TemplateVo templateVo = new TemplateVo();
        templateVo.setTemplateNumber(templateNumber);
        templateVo.setTemplateName(templateName);
        templateVo.setTemplate(sheets);
	templateVo.setDynamicRow(dynamicRowMap);
	templateVo.setSheetCellMap(sheetCellMap);
        templateVo.setSheetIdNames(sheetIdNames);
        long l1 = System.currentTimeMillis();
        logger.info("getTemplate cost:{}ms", l1 - l);
        return templateVo;
    }

    @Override
    public Long getTemplateId(String templateType, String orgId, Date startDate, Date endDate) {
        // Any Throwable from the configuration lookup is logged and swallowed. That case, like a
        // missing template, yields null, so callers must handle a null id.
        Long templateId = null;
        try {
            DynamicObject template = TemplateUtils.getTemplateObjectByConfig(templateType, orgId, startDate, endDate);
            if (template != null) {
                templateId = template.getLong("id");
            }
        } catch (Throwable e) {
            logger.error("TemplateServiceImpl-getTemplateId-error", e);
        }
        return templateId;
    }
}
