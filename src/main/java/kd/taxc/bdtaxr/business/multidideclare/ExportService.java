/*
 * Builds .xlsx workbooks from the spreadsheet JSON kept in a template record's "content_tag". It
 * produces either a template layout or a result report filled from a value map. The core
 * buildExcel orders the visible sheets by their "index" and turns each sheet's dataTable into rows
 * of Cell through getDataCell. It writes those rows through buildExport (result mode, which
 * expands dynamic rows) or at their template positions, then adds merged regions and a hidden
 * sheet holding the template id. createSheetRow resolves each "${...#key}" placeholder against
 * fieldMap, formulaVoMap and valMap, formats the text with dataFormat and styles it with
 * setCellStyleAndValue. The core builder returns an existing file untouched, so the file name
 * decides whether a build happens at all.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.FileUtils;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*
    Excel文件生成工具
 */
public class ExportService {
    // 记录日志
    private static Log logger = LogFactory.getLog(ExportService.class);
    // 基础文件路径
    public final static String BASE_PATH = System.getProperty("user.home") + File.separator + "template" + File.separator;
    // 公式默认保留位数
    public final static String DEFAULT_DECIMAL_FORMAT = "#####0.00";
    // 千分位格式（保留整数）
    public final static String MICROMETER_DECIMAL_INIT_FORMAT = "###,##0";
    /**
     * buildType value that selects result mode; any other string makes buildExcel lay out the
     * template at its original coordinates.
     */
    public final static String BUILD_RESULT = "RESULT";
    /**
     * Serves two purposes: it prefixes the dataMap key of a row that carries a dynamic row number,
     * and it prefixes the text of the marker cell getDataCell appends to that row. createSheetRow
     * skips any cell whose text starts with it, so the marker's text is never written.
     */
    public final static String DYN_ROW_NO_PRE = "dynRow#";
    // 存放模板ID的SheetName
    public static final String HIDDEN_SHEET_NAME = "TEMPLATE_ID";

    /**
     * Indexed by the field scale: entry n holds n zeros, so scale 3 gives "000" and the format
     * "0.000". This covers scales 0 through 20 only.
     */
    private static final String[] DECIMAL_SCALE_SUFFIX = {"", "0", "00", "000", "0000", "00000", "000000", "0000000",
            "00000000" , "000000000", "0000000000", "00000000000", "000000000000" , "0000000000000", "00000000000000",
            "000000000000000", "0000000000000000", "00000000000000000", "000000000000000000" , "0000000000000000000",
            "00000000000000000000"};

    /**
     @Description ：生成结果表excel文件
     @param templateObject      模板
     @param getTemplateVo       获取模板参数
     @param valMap              模板数据
     @param fieldMap            模板字段集合
     @param formulaVoMap        公式集合
     @param businessMap         基础资料业务数据
     @return  String excel文件名
     */
    public static String exportResultExcel(DynamicObject templateObject, GetTemplateVo getTemplateVo,
                                           Map<String, String> valMap, Map<String, MultiEntityField> fieldMap,
                                           Map<String, FormulaVo> formulaVoMap, Map<String, String> businessMap){
        // A null template yields null instead of a file name, and no file is written.
        if(templateObject == null){
            return null;
        }
        // 模板id
        Long templateId = templateObject.getLong("id");
        // A fresh random name means buildExcel's existence check does not pick up an older file,
        // so every call builds a new workbook.
        String fileName = UUID.randomUUID().toString() + ".xlsx";
        // getName keeps only the last path segment of the name, so the file lands directly in
        // BASE_PATH.
        File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
        // 确保文件所在目录存在
        file.getParentFile().mkdirs();
        String jsonString = templateObject.getString("content_tag");
        // Dynamic row numbers of this template, each ending in "#1". getDataCell uses them to
        // decide which template rows repeat.
        List<String> dynRowList = DynamicRowService.getDynRowNoList(templateId);
        logger.info("引出templateId: {}", templateId);
        // The absolute path that buildExcel returns is discarded; callers get only the bare file
        // name, which they resolve against BASE_PATH.
        buildExcel(BUILD_RESULT, templateId, jsonString, getTemplateVo, fieldMap, file, formulaVoMap, valMap, dynRowList, businessMap);
        return fileName;
    }

    /**
     @Description ：生成excel文件
     @param buildType           生成类型（BUILD_RESULT: 生成结果表，其他：生成模板文件）
     @param templateId          模板ID
     @param jsonString          模板字符串
     @param getTemplateVo       获取模板参数
     @param fieldMap            模板字段集合
     @param file                生成excel文件
     @param formulaVoMap        公式集合
     @param valMap              模板计算数据
     @param dynRowList          动态行编号集合
     @param businessMap         基础资料业务数据
     @return  String excel文件路径
     */
    public static String buildExcel(String buildType, Long templateId, String jsonString, GetTemplateVo getTemplateVo,
                                    Map<String, MultiEntityField> fieldMap, File file, Map<String, FormulaVo> formulaVoMap,
                                    Map<String, String> valMap, List<String> dynRowList, Map<String, String> businessMap){
        // Template-mode callers pass null here. The empty map keeps buildExport's stream over the
        // keys and the later lookups from failing.
        if(valMap == null){
            valMap =  new HashMap<>(0);
        }
        // When the file already exists, nothing is rebuilt and its path is returned as it is.
        if(!file.exists()){
            // 确保文件所在目录存在
            file.getParentFile().mkdirs();
            XSSFWorkbook wb = new XSSFWorkbook();
            XSSFCellStyle cellStyle = wb.createCellStyle();
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setBorderRight(BorderStyle.THIN);
            XSSFColor color = new XSSFColor(Color.BLACK, null);
            cellStyle.setBottomBorderColor(color);
            cellStyle.setLeftBorderColor(color);
            cellStyle.setTopBorderColor(color);
            cellStyle.setRightBorderColor(color);
            LinkedHashMap<String, LinkedHashMap> jsonMap = SpreadUtils.getTemplateSheetMapFromJsonString(jsonString);
            Iterator<Map.Entry<String, LinkedHashMap>> iterator = jsonMap.entrySet().iterator();
            // A TreeMap keyed by each sheet's "index" (defaulting to "0") sets the output sheet
            // order. If two sheets share an index, the later one replaces the earlier.
            Map<Integer, Map.Entry<String, LinkedHashMap>> sheetMap = new TreeMap<>();
            while (iterator.hasNext()) {
                Map.Entry<String, LinkedHashMap> entry = iterator.next();
                // 过滤掉排除的sheet或不可见sheet
                if (null == entry || isContainsExcludeSheet(entry) || SpreadUtils.isSheetInvisible(entry)) {
                    continue;
                }
                sheetMap.put(Integer.valueOf(entry.getValue().getOrDefault("index", "0").toString()), entry);
            }
            // Scratch list reused for each merged span in result mode; it is cleared before each
            // span.
            List<Integer> rowList = new ArrayList<>();
            for (Map.Entry<Integer, Map.Entry<String, LinkedHashMap>> sheetEntry : sheetMap.entrySet()) {
                Map.Entry<String, LinkedHashMap> entry = sheetEntry.getValue();
                // Sheets named in getTemplateVo's hide list are skipped. The template-mode path
                // passes a null getTemplateVo, so every visible sheet is written there.
                String name = (String) entry.getValue().get("name");
                // 过滤掉隐藏表格
                if (getTemplateVo != null && !CollectionUtils.isEmpty(getTemplateVo.getHideSheets()) &&
                        getTemplateVo.getHideSheets().contains(name)) {
                    continue;
                }
                XSSFSheet sheet = wb.createSheet(name);
                sheet.setDefaultColumnWidth(20);
                // Styles are parsed from the whole template JSON for each sheet. The returned map
                // lists rows in ascending template row order, keyed "5" or "dynRow#5".
                Map<String, List<Cell>> dataMap = getDataCell(entry, SpreadUtils.parseStyles(JSONObject.parseObject(jsonString)), dynRowList);
                List<Integer> colWidthList = SpreadUtils.parseColumns(entry, 30);
                int index = 0;
                for (Integer width : colWidthList) {
                    // Stored widths are multiplied by 30 and capped at 65280, which is POI's
                    // 255-character limit in 1/256 units. For example, 3000 becomes 90000, which
                    // is clamped to 65280.
                    int w = width * 30;
                    // 列宽超过最大值65280时取最大值
                    if (w > 65280) {
                        sheet.setColumnWidth(index++, 65280);
                    } else {
                        sheet.setColumnWidth(index++, w);
                    }
                }
                // Maps each template row number to the output row indexes produced from it.
                // buildExport fills it, and the merge step below reads it.
                Map<Integer, List<Integer>> rowTemplateRowMap = new HashMap<>();
                // 结果表数据输出
                if (BUILD_RESULT.equals(buildType)) {
                    buildExport(wb, sheet, dataMap, fieldMap, formulaVoMap, valMap, rowTemplateRowMap, businessMap);
                }
                // 其他数据输出
                else {
                    // Template mode keeps every row at its template row number and passes no
                    // sequence number, so placeholders resolve against the empty or given valMap
                    // unchanged.
                    for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {
                        String dataRow = data.getKey();
                        int createRow;
                        // 动态行数据
                        if (dataRow.contains("#")) {
                            // A dynamic key such as "dynRow#5" yields row 5.
                            createRow = Integer.parseInt(dataRow.substring(dataRow.indexOf('#') + 1));
                        }
                        else {
                            createRow = Integer.parseInt(dataRow);
                        }
                        createSheetRow(wb, sheet, createRow, data, fieldMap, formulaVoMap, valMap, null, businessMap);
                    }
                }
                // Merged spans must be added after the rows exist. In result mode their row
                // coordinates are remapped through rowTemplateRowMap, because output rows shift.
                List<Cell> spanList = SpreadUtils.getSpanCell(entry);
                if (BUILD_RESULT.equals(buildType)) {
                    for (Cell cell : spanList) {
                        rowList.clear();
                        int row = cell.getRow();
                        // 合并范围的row数
                        int rowCount = cell.getRowCount();
                        // Gathers the output rows of every template row the span covers. Example:
                        // a span at row 4 with rowCount 2, where row 4 maps to [4] and row 5 to
                        // [5,6,7], gives rowList [4,5,6,7].
                        for (int i = 0; i < rowCount; i++) {
                            List<Integer> integers = rowTemplateRowMap.get(row + i);
                            if (integers != null) {
                                rowList.addAll(integers);
                            }
                        }
                        // A span whose template rows produced no output (an empty dynamic row) is
                        // dropped.
                        if (rowList.size() > 0) {
                            Integer firstRow = rowList.get(0);
                            // A 1x1 span needs no merged region.
                            if (rowCount == 1 && cell.getColCount() == 1) {
                                continue;
                            }
                            // A single-row span is repeated horizontally on each output row. A
                            // dynamic row expanded to three rows therefore gets three separate
                            // merges across the same columns.
                            if (rowCount == 1) {
                                for (Integer fr : rowList) {
                                    CellRangeAddress region = new CellRangeAddress(fr, fr, cell.getCol(), cell.getCol() + cell.getColCount() - 1);
                                    sheet.addMergedRegion(region);
                                }
                            } else {
                                // A multi-row span becomes one block from the first collected row
                                // through firstRow + count - 1. This relies on buildExport
                                // numbering output rows consecutively; in the example above it
                                // gives rows 4 to 7.
                                int lastRow = firstRow + rowList.size() - 1;
                                CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, cell.getCol(), cell.getCol() + cell.getColCount() - 1);
                                sheet.addMergedRegion(region);
                            }
                        }
                    }
                } else {
                    // Template mode copies every span at its template coordinates; only 1x1 spans
                    // are skipped.
                    for (Cell cell : spanList) {
                        if (cell.getRowCount() == 1 && cell.getColCount() == 1) {
                            continue;
                        }
                        CellRangeAddress region = new CellRangeAddress(cell.getRow(), cell.getRow() + cell.getRowCount() - 1, cell.getCol(), cell.getCol() + cell.getColCount() - 1);
                        sheet.addMergedRegion(region);
                    }
                }
            }
            // Writes the template id into cell A1 of a hidden sheet named TEMPLATE_ID, added after
            // the content sheets.
            createHiddenSheet(wb, templateId);
            FileOutputStream fout = null;
            // A write failure is only logged; the path is still returned even if nothing usable
            // was written.
            try {
                fout = new FileOutputStream(file);
                wb.write(fout);
            } catch (Exception e) {
                logger.error("生成模板文件失败", e);
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Compares the sheet name with the localized resource text for the excluded roster sheet; a
     * sheet with that name is never exported.
     */
    private static boolean isContainsExcludeSheet(Map.Entry<String, LinkedHashMap> entry) {
        boolean check = false;
        if (null != entry) {
            // 【名册信息表】不展示
            Set<String> set = new HashSet<>();
            set.add(ResManager.loadKDString("名册信息表","ExportService_0",
                    "taxc-bdtaxr", new Object[0]));
            check = set.contains(entry.getKey());
        }
        return check;
    }

    private static void buildExport(XSSFWorkbook wb, XSSFSheet sheet, Map<String, List<Cell>> dataMap,
                                    Map<String, MultiEntityField> fieldMap, Map<String, FormulaVo> formulaVoMap,
                                    Map<String, String> valMap, Map<Integer, List<Integer>> rowTemplateRowMap,
                                    Map<String, String> businessMap) {
        // Drops each valMap key's last "#segment", giving the set of row ids that hold data; for
        // example "x#2#y" becomes "x#2". Every key must contain '#', or substring fails on index
        // -1.
        Set<String> rowSet = valMap.keySet().stream().map(s -> s.substring(0, s.lastIndexOf('#'))).collect(Collectors.toSet());
        // Output rows start at the first template row number and are then packed consecutively.
        // Template rows missing from dataTable therefore leave no gap, and rows after an expanded
        // dynamic row shift down.
        int index = -1;
        for (Map.Entry<String, List<Cell>> data : dataMap.entrySet()) {
            String dataRow = data.getKey();
            // 结果表动态行数据
            boolean isDynRow = false;
            int createRow;
            if (dataRow.contains("#")) {
                createRow = Integer.parseInt(dataRow.substring(dataRow.indexOf('#') + 1));
                isDynRow = true;
            }
            else {
                createRow = Integer.parseInt(dataRow);
            }
            // 永远从第一行开始拼接
            if (index == -1) {
                // Only the first data row sets the starting index; after that, index advances only
                // when a row is emitted.
                index = createRow;
            }
            // 结果表动态行数据
            if (isDynRow) {
                List<Cell> cells = data.getValue();
                // The last cell of a dynamic row is the marker getDataCell appended, with text
                // like "dynRow#X#1".
                Cell cell = cells.get(cells.size() - 1);
                String text = cell.getText();
                // "dynRow#X#1" gives "X#1", which split turns into ["X","1"]. The sequence number
                // ewblxh therefore starts at 1.
                String dynRowNo = text.substring(text.indexOf('#') + 1);
                if (StringUtils.isNotBlank(dynRowNo)) {
                    String[] split = dynRowNo.split("#");
                    // 动态行编号，动态行index
                    int ewblxh = Integer.parseInt(split[1]);
                    String dynRowId = split[0] + "#" + ewblxh;
                    // Emits one output row per consecutive sequence number present in valMap:
                    // "X#1", "X#2" and so on, stopping at the first gap. If "X#1" has no values,
                    // the dynamic row produces no output at all.
                    while (rowSet.contains(dynRowId)) {
                        createSheetRow(wb, sheet, index, data, fieldMap, formulaVoMap, valMap, ewblxh, businessMap);
                        // Each emitted copy is recorded under the same template row, so the merge
                        // step can span or repeat across the copies.
                        List<Integer> integers = rowTemplateRowMap.computeIfAbsent(createRow, k -> new ArrayList<>());
                        integers.add(index);
                        index++;
                        ewblxh++;
                        dynRowId = split[0] + "#" + ewblxh;
                    }
                }
            }
            else {
                // A static row is emitted exactly once, at the next packed index.
                createSheetRow(wb, sheet, index, data, fieldMap, formulaVoMap, valMap, null, businessMap);
                List<Integer> integers = rowTemplateRowMap.computeIfAbsent(createRow, k -> new ArrayList<>());
                integers.add(index);
                index++;
            }
        }
    }

    /**
     @Description ： 创建sheet行
     @param wb                  excel对象
     @param sheet               sheet对象
     @param index               行index
     @param data                行对应的行数据
     @param fieldMap            模板字段集合
     @param formulaVoMap        公式
     @param valMap              生成结果文件值map
     @param ewblxh              动态行编号
     @param businessMap         基础资料业务数据
     @return  void
     */
    private static void createSheetRow(XSSFWorkbook wb, XSSFSheet sheet, int index, Map.Entry<String, List<Cell>> data,
                                       Map<String, MultiEntityField> fieldMap, Map<String, FormulaVo> formulaVoMap,
                                       Map<String, String> valMap, Integer ewblxh, Map<String, String> businessMap){
        // 创建行对象
        XSSFRow row = sheet.createRow(index);
        // Each template cell becomes a POI cell in the same column of output row index. The cell
        // is created before any skip, so the marker column still gets an empty cell.
        for (Cell cell : data.getValue()) {
            XSSFCell sheetCell = row.createCell(cell.getCol());
            String text = cell.getText();
            // Trimming and removing a trailing "%" happen before placeholder handling. For
            // example, "12%" is written as "12".
            if (StringUtils.isNotBlank(text)) {
                text = text.trim();
            }
            // 如是百分比,去掉百分号
            if (StringUtils.isNotEmpty(text) && text.endsWith("%")) {
                text = text.substring(0, text.length() - 1);
            }
            // The dynamic row marker is never written as text.
            if (StringUtils.isNotBlank(text) && text.startsWith(DYN_ROW_NO_PRE)) {
                continue;
            }
            MultiEntityField field = null;
            // 公式id
            String cellKey = "";
            // A placeholder such as "${X#1#f}" becomes "X#1#f". Its last segment, "f", is the
            // field key looked up in fieldMap.
            if (StringUtils.isNotEmpty(text) && text.contains("#")) {
                cellKey = text.replace("${", "").replace("}", "");
                String[] keys = cellKey.split("#");
                String key = keys[keys.length - 1];
                field = fieldMap.get(key);
            }
            // Text with '#' but no matching field is replaced by the valMap value for the full
            // key, or "" if absent. Text without '#' passes through literally.
            if (field == null) {
                if (StringUtil.isNotEmpty(text) && text.contains("#")) {
                    text = CollectionUtils.isEmpty(valMap) ? "" : valMap.getOrDefault(cellKey, "");
                }
            } else {
                String fieldId = cellKey;
                String[] s = fieldId.split("#");
                // For a dynamic copy, only the first and last segments are kept and the current
                // sequence number goes between them. For example, "X#1#f" with ewblxh 3 becomes
                // "X#3#f".
                if (ewblxh != null) {
                    fieldId = s[0] + "#" + ewblxh + "#" + s[s.length - 1];
                }
                // Formula configuration is looked up per row instance, so each dynamic copy can
                // have its own cell type.
                FormulaVo formulaVo = formulaVoMap.get(fieldId);
                // 计算出的值
                text = CollectionUtils.isEmpty(valMap) ? "" : valMap.getOrDefault(fieldId, "");
                // 设置下拉框样式
                if (formulaVo != null && ("2".equals(formulaVo.getCellType()) || "3".equals(formulaVo.getCellType())
                        || "4".equals(formulaVo.getCellType()))) {
                    // For cell types 2, 3 and 4, the stored value is mapped to its display text
                    // via parseCellType; a value not in the list shows as "".
                    Map<String, String> stringStringMap = parseCellType(formulaVo.getFormulaName());
                    text = stringStringMap.getOrDefault(text, "");
                    // 如果下拉框内容过长,使用隐藏sheet存放下拉内容
                    if (stringStringMap.values().stream().collect(Collectors.joining()).length() > 200) {
                        setDropDownBox(wb,sheet.getSheetName(), stringStringMap.values().toArray(new String[0]), index, index, cell.getCol(),cell.getCol());
                    } else {
                        // 按单元格单独设置下拉校验
                        CellRangeAddressList regions = new CellRangeAddressList(index, index, cell.getCol(), cell.getCol());
                        // A short list becomes an explicit-list validation on just this one cell.
                        DataValidationHelper helper = sheet.getDataValidationHelper();
                        DataValidationConstraint constraint = helper.createExplicitListConstraint(stringStringMap.values().toArray(new String[0]));
                        DataValidation validation = helper.createValidation(constraint, regions);
                        sheet.addValidationData(validation);
                    }
                }
                // 多选框显示已选项名称
                if("Combo".equals(field.getFieldType())) {
                    // The comma-separated value is wrapped item by item, so "1,12" becomes
                    // "[1],[12]". Matching on "[value]" then keeps "1" from also matching "12".
                    // Selected names follow the order of getComboItems, not the order of the
                    // stored value.
                    String v = "[" + valMap.getOrDefault(fieldId, "").replaceAll(",", "],[") + "]";
                    List<String> itemList = new ArrayList<>();
                    for(ValueMapItem item : field.getComboItems()) {
                        if(v.contains("[" + item.getValue() + "]")){
                            itemList.add(item.getName().getLocaleValue());
                        }
                    }
                    text = String.join(",", itemList);
                }
                // 基础资料数据展示
                else if(null != formulaVo && "5".equals(formulaVo.getCellType()) || null != formulaVo && "Unit".equals(field.getFieldType())){
                    // dataFormat runs after this step, so dropdown, combo and base-data display
                    // texts also reach it; non-numeric text on a decimal field comes back
                    // unchanged.
                    text = TemplateShowUtils.getBaseDataDisplayText(text, formulaVo.getFormulaName(), businessMap);
                }
                // 按字段类型格式化
                text = dataFormat(text, field);
            }
            // 设置单元格样式及值
            setCellStyleAndValue(wb, field, cell.getStyle(), text, sheetCell);
        }
    }

    /**
     * @Description 根据字段类型返回格式化后的文本
     * @param dataObj 数据
     * @param fieldType 字段类型
     */
    public static String dataFormat (Object dataObj, MultiEntityField fieldType) {
        // Returns null for null input. Decimal fields use the field format, or "#####0.00" by
        // default, with HALF_UP rounding, so "1234.565" becomes "1234.57". Date and Date-typed
        // values are formatted with the field pattern or a default. Date strings are parsed and
        // re-rendered. Integers get thousands grouping. Everything else falls back to toString.
        // createSheetRow always passes a String, so the two Date-object branches do not apply
        // there.
        if (dataObj == null) {
            return null;
        }
        if (fieldType != null) {
            // Type names are matched case-sensitively here, while setCellStyleAndValue matches
            // them ignoring case.
            if("decimal".equals(fieldType.getFieldType())) {
                try {
                    BigDecimal bd = new BigDecimal(dataObj.toString());
                    String format = fieldType.getFormat();
                    if(StringUtil.isBlank(format)){
                        format = DEFAULT_DECIMAL_FORMAT;
                    }
                    DecimalFormat decimalFormat = new DecimalFormat(format);
                    decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
                    return decimalFormat.format(bd);
                }
                catch (Exception e) {
                    // Any parse or pattern failure returns the input text unformatted instead of
                    // throwing.
                    return dataObj.toString();
                }
            }
            // 时间类型转换
            else if(dataObj instanceof Date && "time".equals(fieldType.getFieldType())){
                String format = fieldType.getFormat();
                if(StringUtil.isBlank(format)){
                    format = "yyyy-MM-dd HH:mm:ss";
                }
                return DateUtils.format((Date)dataObj, format);
            }
            // 日期类型转换
            else if(dataObj instanceof Date && "date".equals(fieldType.getFieldType())){
                String format = fieldType.getFormat();
                if(StringUtil.isBlank(format)){
                    format = "yyyy-MM-dd";
                }
                return DateUtils.format((Date) dataObj, format);
            }
            else if(dataObj instanceof String && "date".equals(fieldType.getFieldType())){
                String format = fieldType.getFormat();
                if(StringUtil.isBlank(format)){
                    format = "yyyy-MM-dd";
                }
                try{
                    dataObj = DateUtils.format(DateUtils.stringToDate(dataObj.toString()),format);
                }catch (Exception e){
                    logger.error("{}format illigal! {}",dataObj,e);
                }
            }
             //给整型添加千分位格式
            else if("integer".equals(fieldType.getFieldType())){
                // The pattern "###,##0" groups thousands with no decimals.
                return DataFormatUtils.formatInteger(dataObj, MICROMETER_DECIMAL_INIT_FORMAT);
            }
        }
        return dataObj.toString();
    }

    /**
     @Description ：创建隐藏sheet，存有templateId
     @param wb            excel对象
     @param templateId    模板id
     @return  void
     */
    private static void createHiddenSheet(XSSFWorkbook wb, Long templateId) {
        // The hidden sheet's index is looked up by name, since sheets from setDropDownBox may also
        // exist.
        XSSFSheet sheet = wb.createSheet(HIDDEN_SHEET_NAME);
        sheet.setDefaultColumnWidth(20);
        XSSFRow row = sheet.createRow(0);
        XSSFCell cell = row.createCell(0);
        cell.setCellValue(templateId.toString());
        // 隐藏该sheet页
        wb.setSheetHidden(wb.getSheetIndex(HIDDEN_SHEET_NAME), true);
    }


    /**
     * Accepts either a JSON array of {val,text} objects or a single such object and returns val
     * mapped to text in insertion order. A repeated val keeps its first position but takes the
     * last text. Empty input gives an empty map. Array elements must be objects, or the cast
     * fails.
     */
    public static Map<String, String> parseCellType(String json) {
        LinkedHashMap<String, String> itemMap = new LinkedHashMap<>();
        if (StringUtils.isNotEmpty(json)) {
            Object jsonObject = JSONObject.parse(json);
            if (jsonObject instanceof JSONArray) {
                JSONArray jSONArray = (JSONArray) jsonObject;
                for (int i = 0; i < jSONArray.size(); i++) {
                    JSONObject jon = (JSONObject) jSONArray.get(i);
                    itemMap.put(jon.getString("val"), jon.getString("text"));
                }
            } else if (jsonObject instanceof JSONObject) {
                JSONObject jon = (JSONObject) jsonObject;
                itemMap.put(jon.getString("val"), jon.getString("text"));
            }
        }
        return itemMap;
    }

    /**
     * 根据文字类型的格式构建数据时需要查询的字段列表
     * @param basetext
     * @return
     */
    public static List<String> parseBaseDataFieldList(String basetext){
        // "id" always comes first, even when the pattern has no braces. basetext must be non-null.
        List<String> selectFieldList=new ArrayList<>();
        selectFieldList.add("id");
        if(basetext.contains("{")){
            //{id}-{userNo}    {name}
            String[] parts=basetext.split("\\{");
            // Splitting "{id}-{userNo} {name}" on "{" gives ["", "id}-", "userNo} ", "name}"],
            // which yields id, userNo and name; "id" is not added twice.
            for(String s :parts){
                int index = s.indexOf('}');
                // Requiring index > 0 skips pieces without a closing brace and empty "{}" pairs.
                if (index > 0) {
                    String selectField = s.substring(0, index);
                    if (!selectFieldList.contains(selectField)) {
                        selectFieldList.add(selectField);
                    }
                }
            }
        }
        return selectFieldList;
    }

    /**
     * 根据文字类型的格式 基础数据，匹配的数据
     * @param display
     * @param result
     * @return
     */
    public static String getDisplayText(String display,DynamicObject result){
        // A missing record yields "", not the raw pattern.
        if(result==null){
            return  "";
        }
        // A second copy has each placeholder removed instead of filled. Comparing the two shows
        // whether any filled value was non-empty.
        String displayEmpty=display;
        IDataEntityType objType=result.getDataEntityType();
        DataEntityPropertyCollection propertyCollection=objType.getProperties();
        for(IDataEntityProperty property : propertyCollection){
            // Null property values count as "", so a placeholder for an empty property vanishes in
            // both copies.
            String replaceStr=result.getString(property.getName());
            if(replaceStr==null){
                replaceStr="";
            }
            display=display.replace("{"+property.getName()+"}",replaceStr);
            displayEmpty=displayEmpty.replace("{"+property.getName()+"}","");
        }
        // 如果都是空，代表没有配置文字，那么则输出空即可
        if(!display.equals(displayEmpty)){
            // Returned only when at least one placeholder was replaced by non-empty text. Example:
            // "{code}-{name}" with code "01" and name "A" gives "01-A".
            return  display;
        }
        // Returned when the filled and stripped copies match. This covers all-empty values and
        // patterns with literal text but no matching placeholder; for example, "-" alone yields
        // "".
        return "";
    }

    /**
     * @Description ：设置表中下拉类型
     * @param wb            excel对象
     * @param typeName      sheet名称
     * @param values        下拉内容
     * @return  void
     */
    public static void setDropDownBox(XSSFWorkbook wb, String typeName, String[] values, Integer firstRow, Integer lastRow, Integer firstCol, Integer lastCol) {
        // The count is read before the hidden sheet is created, so it equals the new sheet's
        // zero-based index.
        int sheetTotal = wb.getNumberOfSheets();
        // With no values, no sheet or validation is created.
        if (values == null || values.length == 0){
            return;
        }
        // 设置一个隐藏sheet用于存放下拉内容
        String hiddenSheetName = "hiddenSheet";
        XSSFSheet hiddenSheet = wb.getSheet(hiddenSheetName);
        if (hiddenSheet == null) {
            hiddenSheet = wb.createSheet(hiddenSheetName);
            // sheet总数量即为隐藏sheet index(idx = 从0开始 + 1)
            wb.setSheetHidden(sheetTotal, true);
        }
        // getLastCellNum is one past the last cell of row 0, so each call takes the next free
        // column. The first list goes in column A, the next in B, and so on.
        int colIndex = hiddenSheet.getRow(0) == null ? 0 : hiddenSheet.getRow(0).getLastCellNum();
        // Values run down rows 1 to n of that column, reusing rows earlier lists already created.
        for (int i = 0; i < values.length; i++) {
            XSSFRow row = hiddenSheet.getRow(i);
            if (row == null) {
                row = hiddenSheet.createRow(i);
            }
            XSSFCell cell = row.createCell(colIndex);
            cell.setCellValue(values[i]);
        }
        // 创建下拉值
        String colName = CellReference.convertNumToColString(colIndex);
        // The range covers rows 1 to 65535 of the column, so blank cells below a short list are
        // included in it.
        String strFormula = hiddenSheetName + "!$" + colName + "$1:$" + colName + "$65535";
        XSSFDataValidationConstraint constraint = new XSSFDataValidationConstraint(DataValidationConstraint.ValidationType.LIST, strFormula);
        // 设置数据有效性加载在哪个单元格上,四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList regions = new CellRangeAddressList(firstRow, lastRow, firstCol, lastCol);
        // The helper is built on the hidden sheet, but the validation is added to the target sheet
        // named typeName, which must already exist.
        DataValidationHelper help = new XSSFDataValidationHelper(hiddenSheet);
        DataValidation validation = help.createValidation(constraint, regions);
        // 获取目标sheet
        XSSFSheet sheet1 =  wb.getSheet(typeName);
        sheet1.addValidationData(validation);
    }


    /**
     * @Description ：设置单元格样式及值内容
     * @param wb 工作簿
     * @param field 字段类型
     * @param style 样式
     * @param value 值
     * @param cell 单元格
     */
    public static void setCellStyleAndValue(XSSFWorkbook wb, MultiEntityField field,
                                            Style style, String value, XSSFCell cell){
        // Creates a new style on every call; each written cell adds one style to the workbook.
        XSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        XSSFColor color = new XSSFColor(Color.BLACK, null);
        cellStyle.setBottomBorderColor(color);
        cellStyle.setLeftBorderColor(color);
        cellStyle.setTopBorderColor(color);
        cellStyle.setRightBorderColor(color);
        // 默认文本模式
        XSSFDataFormat fmt = wb.createDataFormat();
        cellStyle.setDataFormat(fmt.getFormat("TEXT"));
        // The value is first stored as text; the numeric branch below overwrites it with a double.
        cell.setCellValue(value);
        if(field != null){
            // Field types are matched ignoring case; "@" in the template style can still force
            // text format afterwards.
            if ("Text".equalsIgnoreCase(field.getFieldType()) || "string".equalsIgnoreCase(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            } else if ("Date".equalsIgnoreCase(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            } else if ("Decimal".equalsIgnoreCase(field.getFieldType()) || "integer".equalsIgnoreCase(field.getFieldType())) {
                // A format set on the field is used as the Excel number format directly. If it is
                // null, the format is "0", or "0." followed by scale zeros; scale 2 gives "0.00".
                String format = field.getFormat();
                if(format == null){
                    // 保留整数
                    format = "0";
                    if(field.getScale() > 0){
                        // 拼接保留位数
                        String formatSuffix = DECIMAL_SCALE_SUFFIX[field.getScale()];
                        format = "0." + formatSuffix;
                    }
                }
                cellStyle.setDataFormat(fmt.getFormat(format));
                // Commas are stripped before parsing, so "1,234.50" is stored as 1234.5. Null
                // values, or text StringUtil.isNumeric rejects, are stored as 0.
                BigDecimal bigDecimal = new BigDecimal((value != null && StringUtil.isNumeric(value.replace(",", ""))) ? value.replace(",", "") : "0");
                cell.setCellValue(bigDecimal.doubleValue());
            } else if ("Basedata".equalsIgnoreCase(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            }
        }
        // The template's "@" formatter overrides any numeric format chosen above.
        if (style != null && "@".equals(style.getFormatter())) {
            cellStyle.setDataFormat(fmt.getFormat("TEXT"));
        }
        // 水平方向对齐方式，0：靠左，1：居中，2：居右
        if(style != null){
            // Codes 0, 1 and 2 map to left, center and right; any other code centers horizontally.
            // A null code leaves the style's default alignment.
            if (style.gethAlign() != null) {
                switch (style.gethAlign()) {
                    case 0:
                        cellStyle.setAlignment(HorizontalAlignment.LEFT);
                        break;
                    case 1:
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        break;
                    case 2:
                        cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                        break;
                    default:
                        setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
                        break;
                }
            }
            // 按样式值设置垂直方向对齐方式
            if (style.getvAlign() != null) {
                // The vertical code is passed to POI's VerticalAlignment.forInt without a range
                // check.
                cellStyle.setVerticalAlignment(VerticalAlignment.forInt(style.getvAlign()));
            }
        }else{
            // 设置默认样式
            setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
            // With no template style, both axes are centered.
            setCellDefaultAlignmentByFieldType(cellStyle, null, field, 2);
        }
        // The style is attached only after the value is set, so the numeric format applies to the
        // stored double.
        cell.setCellStyle(cellStyle);
    }

    /**
     * @Description ：获取单元格样式
     * @param wb 工作簿
     * @param field 字段类型
     * @param style 样式
     */
    public static XSSFCellStyle getCellStyle(XSSFWorkbook wb, MultiEntityField field,Style style){
        // Builds the same bordered style as setCellStyleAndValue but sets no value. Types are
        // matched case-sensitively, and there is no integer branch.
        XSSFCellStyle cellStyle = wb.createCellStyle();
        cellStyle.setBorderBottom(BorderStyle.THIN);
        cellStyle.setBorderLeft(BorderStyle.THIN);
        cellStyle.setBorderTop(BorderStyle.THIN);
        cellStyle.setBorderRight(BorderStyle.THIN);
        XSSFColor color = new XSSFColor(Color.BLACK, null);
        cellStyle.setBottomBorderColor(color);
        cellStyle.setLeftBorderColor(color);
        cellStyle.setTopBorderColor(color);
        cellStyle.setRightBorderColor(color);
        // 默认文本模式
        XSSFDataFormat fmt = wb.createDataFormat();
        cellStyle.setDataFormat(fmt.getFormat("TEXT"));
        if(field != null){
            if ("Text".equals(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            } else if ("Date".equals(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            } else if ("Decimal".equals(field.getFieldType())) {
                // 保留0位小数
                if (field.getScale() < 1) {
                    // Decimal scale below 1 gives "0"; any larger scale gives "0.00", whatever its
                    // size.
                    cellStyle.setDataFormat(fmt.getFormat("0"));
                }
                // 保留2位小数
                else {
                    cellStyle.setDataFormat(fmt.getFormat("0.00"));
                }
            } else if ("Basedata".equals(field.getFieldType())) {
                cellStyle.setDataFormat(fmt.getFormat("TEXT"));
            }
        }
        if (style != null && "@".equals(style.getFormatter())) {
            cellStyle.setDataFormat(fmt.getFormat("TEXT"));
        }
        // 水平方向对齐方式，0：靠左，1：居中，2：居右
        if (style != null) {
            if (style.gethAlign() != null) {
                switch (style.gethAlign()) {
                    case 0:
                        cellStyle.setAlignment(HorizontalAlignment.LEFT);
                        break;
                    case 1:
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                        break;
                    case 2:
                        cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                        break;
                    default:
                        setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
                        break;
                }
            }
            // 按样式值设置垂直方向对齐方式
            if (style.getvAlign() != null) {
                cellStyle.setVerticalAlignment(VerticalAlignment.forInt(style.getvAlign()));
            }
        }else{
            // 设置默认样式
            setCellDefaultAlignmentByFieldType(cellStyle, null, field, 1);
            // With no template style, both axes are centered, as in setCellStyleAndValue.
            setCellDefaultAlignmentByFieldType(cellStyle, null, field, 2);
        }
        return cellStyle;
    }

    /**
     * 根据值类型设置单元格的默认对齐方式
     * @param cellStyle 单元格样式
     * @param style 样式
     * @param fieldType 字段
     * @param alignmentType  对齐方式 1：水平 2：垂直
     */
    private static void setCellDefaultAlignmentByFieldType(XSSFCellStyle cellStyle, Style style, MultiEntityField fieldType,
                                                           int alignmentType) {
        // Both callers in this class pass a null Style, so only this POI branch takes effect for
        // them.
        if (cellStyle != null) {
            // With a field, alignmentType picks the axis (1 horizontal, 2 vertical). Without a
            // field, both axes are centered whatever alignmentType is.
            if (fieldType != null) {
                if (1 == alignmentType) {
                    // 默认水平居中
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                }
                if (2 == alignmentType) {
                    // 默认垂直居中
                    cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
                }
            } else {
                // 默认水平居中
                cellStyle.setAlignment(HorizontalAlignment.CENTER);
                // 默认垂直居中
                cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            }
        }
        if (style != null) {
            // Writes alignment codes back onto the template Style: Decimal fields get 2 (right),
            // other fields 1 (center), and vertical gets 1.
            if (fieldType != null) {
                if (1 == alignmentType) {
                    // 数值类型居右，其他居中
                    if ("Decimal".equals(fieldType.getFieldType())) {
                        style.sethAlign(2);
                    } else {
                        style.sethAlign(1);
                    }
                }
                if (2 == alignmentType) {
                    style.setvAlign(1);
                }
            } else {
                style.sethAlign(1);
                style.setvAlign(1);
            }
        }
    }


    /**
     @Description ：获取生成excel路径
     @param buildType           生成类型（BUILD_RESULT: 生成结果表，其他：生成模板文件）
     @param templateId          模板id
     @param fieldMap            模板字段集合
     @param formulaVoMap        公式id与公式map
     @param name                生成文件名称
     @param businessMap    业务数据map
     @return  String
     */
    public static String getbuildExcelPath(String buildType, Long templateId, Map<String, MultiEntityField> fieldMap,
                                           Map<String, FormulaVo> formulaVoMap, String name, Map<String, String> businessMap){
        // Builds or reuses the cached template workbook and receives its file name.
        String templateHtml = buildExcel(buildType, templateId, fieldMap, formulaVoMap, businessMap);
        InputStream in = null;
        // The file is then read from TemplateShowUtils.BASE_PATH under that name.
        String filename= FilenameUtils.getName(templateHtml);
        File file = new File(FilenameUtils.normalize(TemplateShowUtils.BASE_PATH + filename));
        // Stays "" when the file cannot be opened, so callers get an empty URL instead of an
        // exception.
        String urls = "";
        try {
            in = new FileInputStream(file);
            // 生成临时文件下载地址
            urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name + ".xlsx", in, 5000);
        } catch (FileNotFoundException e) {
            logger.error(e.getMessage());
        } finally {
            // The stream is closed whether or not saving to the cache succeeded.
            FileUtils.safeClose(in);
        }
        return urls;
    }

    /**
     * Builds the template-mode workbook for a template id and caches it on disk. It passes no
     * hidden sheets and no values, and returns only the file name.
     */
    public static String buildExcel(String buildType, Long templateId, Map<String, MultiEntityField> fieldMap, Map<String, FormulaVo> formulaVoMap,
                                    Map<String, String> businessMap){
        // 获模版信息
        DynamicObject templateObject = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
        // A missing template returns the bare id with no extension and builds nothing.
        String fileName = templateId.toString();
        if (templateObject != null) {
            // 获模版已经保存的最后一次更新时间
            Date updateTime = (Date) templateObject.get("modifytime");
            if (updateTime != null) {
                // Appending the formatted modify time gives a new name after each template edit,
                // so a stale file is never reused. A template without a modify time keeps one name
                // for good.
                fileName += DateUtils.format(updateTime, "yyyyMMddHHmmssSS");
            }
            fileName += ".xlsx";
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(fileName)));
            if (!file.exists()) {
                // 确保文件所在目录存在
                file.getParentFile().mkdirs();
                String jsonString = templateObject.getString("content_tag");
                List<String> dynRowList = DynamicRowService.getDynRowNoList(templateId);
                // This existence check and the core builder's check both lead to the same reuse.
                buildExcel(buildType, templateId, jsonString, null, fieldMap, file, formulaVoMap, null, dynRowList, businessMap);
            }
        }
        return fileName;
    }

    public static Map<String, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> entry, Map<String, Style> styleMap, List<String> dynRowList) {
        Map<String, List<Cell>> cellMap = new LinkedHashMap<>();
        // Each sheet must carry a "data" object; a missing "dataTable" inside it yields no rows.
        JSONObject data = (JSONObject) entry.getValue().get("data");
        JSONObject dataTable = (JSONObject) data.get("dataTable");
        if (dataTable == null) {
            return cellMap;
        }
        // Row keys are sorted numerically, so "10" follows "9"; cells keep their JSON key order.
        List<Integer> keyList = dataTable.keySet().stream().map(TemplateShowUtils::getInteger).sorted().collect(Collectors.toList());
        for (Integer key : keyList) {
            int rownum = key;
            JSONObject colObject = (JSONObject) dataTable.get(key.toString());
            Set<String> colKeySet = colObject.keySet();
            Iterator<String> colIt = colKeySet.iterator();
            // One Cell per JSON cell, including cells with only a style and no value.
            List<Cell> list = new ArrayList<>(colKeySet.size());
            // 该行单元数据中存在动态行编号，说明该行要拆分复制，取最后一个匹配的动态行编号
            String dynamicRowNo = null;
            // While reading the cells, the row is checked for a dynamic row number; the last
            // matching number in the row wins.
            while (colIt.hasNext()) {
                String colKey = colIt.next();
                // A column key that is not an integer maps to column 0.
                Integer colNum = getInteger(colKey);
                JSONObject col = (JSONObject) colObject.get(colKey);
                Object valObj = col.get("value");
                Cell cell = new Cell();
                cell.setRow(rownum);
                cell.setCol(colNum);
                if (valObj != null) {
                    String content = valObj.toString();
                    // Only values containing '#' can mark a dynamic row.
                    if (StringUtils.isNotEmpty(content) && content.contains("#")) {
                        String dynRowNo = "";
                        // 动态行
                        if (content.startsWith("${") && content.endsWith("}")) {
                            // For "${X#2#f}", the text between "${" and the first '#' plus "#1"
                            // gives "X#1".
                            dynRowNo = content.substring(2, content.indexOf('#')) + "#1";
                        }
                        else {
                            // Unwrapped text such as "X#f" gives "X#1" from its first segment.
                            dynRowNo = content.split("#")[0] + "#1";
                        }
                        // The row counts as dynamic only if that number appears in dynRowList.
                        if (dynRowList.contains(dynRowNo)) {
                            dynamicRowNo = dynRowNo;
                        }
                    }
                    SpreadUtils.handleCellRichText(valObj, cell);
                }
                // Styles are resolved from the shared style map by the cell's style name.
                SpreadUtils.parseCellStyle(styleMap, cell, col.getString("style"));
                list.add(cell);
            }
            // At this point the list contains the cell that matched, so max() always finds a
            // column.
            if (StringUtils.isNotBlank(dynamicRowNo)) {
                // 在该行末尾追加一个标识动态行的单元格，文本为 dynRow# + 动态行编号
                int colNum = list.stream().mapToInt(Cell::getCol).max().orElse(-1) + 1;
                // The marker cell goes one column past the rightmost cell. buildExport reads it as
                // the last list element.
                Cell cell = new Cell();
                cell.setRow(rownum);
                cell.setCol(colNum);
                cell.setText(DYN_ROW_NO_PRE + dynamicRowNo);
                list.add(cell);
                // The "dynRow#" key tells both builders to parse the row number after the first
                // '#'.
                cellMap.put(DYN_ROW_NO_PRE + rownum, list);
            }
            else {
                cellMap.put(rownum + "", list);
            }
        }
        return cellMap;
    }

    /**
     * Returns 0 for any unparsable text instead of throwing.
     */
    private static Integer getInteger(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

}
