/*
 * Maps an imported Excel sheet onto declaration keys when the template contains dynamic rows.
 * getLastLine and getExcelIndex2DynamicRowNoMap prepare the inputs. getDynRowIndexMap walks each
 * sheet's dynamic rows from top to bottom, growing a row offset as blocks take extra Excel rows,
 * and writes checked values through setValue. getOffsets later turns the resulting block sizes
 * into row shifts for each template cell.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.service.DeductionCodeCheckService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 2.0 申报表 Excel 引入：单元格键均为 sheet名#行#列（行列从 0 起）。模板的一个动态行在 Excel 中展开为若干行，
 * 其块从模板行（加上方动态行的行差）开始，到与模板下一固定行的文字相同的行为止；块中有数据的行依次为动态行第 1、2…行。
 */
public class TemplateImportServiceHelper {

    /** sheet名 -> 最后一行 */
    public static Map<String, Integer> getLastLine(Map<String, String> excelDataMap) {
        Map<String, Integer> map = new HashMap<>(16);
        for (String key : excelDataMap.keySet()) {
            String[] split = key.split("#");
            // Keys need a numeric second part, e.g. keys s#3#0 and s#7#2 give s -> 7.
            map.merge(split[0], Integer.valueOf(split[1]), Math::max);
        }
        return map;
    }

    /** 模板中动态行所在的行 sheet名#行 -> 动态行编号 表#行号 */
    public static Map<String, String> getExcelIndex2DynamicRowNoMap(long templateId, Map<String, EntityField> templateEntityMap) {
        List<String> dynRowNos = DynamicRowService.getDynRowNoList(templateId);
        Map<String, String> map = new HashMap<>(8);
        templateEntityMap.forEach((key, field) -> {
            // Only cells whose entity and ewblxh form a listed dynamic row count. Dropping the
            // column from the key makes all such cells of one row share one sheet#row entry.
            String dynRowNo = field.getEntityId() + "#" + field.getEwblxh();
            if (dynRowNos.contains(dynRowNo)) {
                map.put(key.substring(0, key.lastIndexOf('#')), dynRowNo);
            }
        });
        return map;
    }

    /** 动态行编号 -> Excel 中该动态行块的各行；块中有数据的行写入 resultMap（表#行号#字段） */
    public static Map<String, List<Integer>> getDynRowIndexMap(Map<String, String> resultMap, Map<String, FormulaVo> formulaVoMap,
                                                               Map<String, String> excelIndex2DynamicRowNoMap, Map<String, String> importExcelDataMap,
                                                               Map<String, String> templateExcelDataMap, Map<String, EntityField> templateEntityMap,
                                                               Map<String, Integer> excelLastLineMap, Map<String, Object> declareMainInfos) {
        Map<String, List<Integer>> result = new HashMap<>(8);
        // offset counts extra Excel rows taken by earlier blocks on the same sheet, so each block
        // starts at its template row shifted down.
        for (Map.Entry<String, TreeMap<Integer, String>> sheet : dynRowsBySheet(excelIndex2DynamicRowNoMap).entrySet()) {
            String sheetName = sheet.getKey();
            int offset = 0;
            // A sheet with no imported cells gets lastLine -1, so its blocks scan no rows.
            int lastLine = excelLastLineMap.getOrDefault(sheetName, -1);
            for (Map.Entry<Integer, String> dyn : sheet.getValue().entrySet()) {
                int templateRow = dyn.getKey();
                Map<Integer, String> nextLabels = nextFixedRowLabels(sheetName, templateRow, templateExcelDataMap, excelIndex2DynamicRowNoMap);
                Map<Integer, EntityField> cells = rowCells(sheetName + "#" + templateRow + "#", templateEntityMap);
                List<Integer> rows = new ArrayList<>();
                int filled = 0;
                // The scan stops at the sheet's last row or at the first row whose text equals the
                // next fixed template row's labels. With no such labels it runs to the last row.
                for (int i = templateRow + offset; i <= lastLine && !matches(sheetName, i, nextLabels, importExcelDataMap); i++) {
                    rows.add(i);
                    // Rows without data in any mapped column still belong to the block but do not
                    // advance filled, so blank lines leave no gaps in row numbers.
                    if (!hasData(sheetName, i, cells, importExcelDataMap)) {
                        continue;
                    }
                    for (Map.Entry<Integer, EntityField> cell : cells.entrySet()) {
                        EntityField field = cell.getValue();
                        // Target rows continue from the template ewblxh, which must be an integer:
                        // with ewblxh 3, the first filled Excel row writes row 3, the second row
                        // 4, and so on.
                        String rKey = field.getEntityId() + "#" + (Integer.parseInt(field.getEwblxh()) + filled) + "#" + field.getFieldId();
                        String input = StringUtil.trim(importExcelDataMap.get(sheetName + "#" + i + "#" + cell.getKey()));
                        if (StringUtils.isNotBlank(input)) {
                            setValue(formulaVoMap, resultMap, field, input, rKey, declareMainInfos);
                        } else if ("Decimal".equals(field.getFieldType())) {
                            resultMap.put(rKey, "0");
                        }
                    }
                    filled++;
                }
                result.put(dyn.getValue(), rows);
                // E.g. a block occupying rows 10 to 13 has size 4 and adds 3 to the offset for
                // later blocks.
                offset += rows.size() - 1;
            }
        }
        return result;
    }

    /** 模板各单元格在 Excel 中的行差：同一 sheet 上方各动态行块的行数减 1 之和 */
    public static Map<String, Integer> getOffsets(Map<String, List<Integer>> dynRowIndexMap, Map<String, EntityField> templateEntityMap,
                                                  Map<String, String> excelIndex2DynamicRowNoMap) {
        Map<String, TreeMap<Integer, String>> dynRows = dynRowsBySheet(excelIndex2DynamicRowNoMap);
        Map<String, Integer> offsets = new HashMap<>(templateEntityMap.size());
        for (String key : templateEntityMap.keySet()) {
            String[] split = key.split("#");
            int offset = 0;
            TreeMap<Integer, String> sheetDyn = dynRows.get(split[0]);
            if (sheetDyn != null) {
                // headMap takes only dynamic rows strictly above the cell's row, so a cell on a
                // dynamic row is not shifted by its own block. E.g. blocks of 4 and 2 rows above
                // give 3 + 1 = 4.
                for (String dynRowNo : sheetDyn.headMap(Integer.valueOf(split[1])).values()) {
                    List<Integer> rows = dynRowIndexMap.get(dynRowNo);
                    offset += rows == null ? 0 : rows.size() - 1;
                }
            }
            offsets.put(key, offset);
        }
        return offsets;
    }

    /**
     * Excel 值校验后写入 resultMap：数值只能是数字，文本不超长，日期为 yyyy-MM-dd；
     * 单元格公式为下拉（2/3/4）时存选项值，减免事项（5）时按减免性质代码带出，其余存原值。
     */
    public static void setValue(Map<String, FormulaVo> formulaVoMap, Map<String, String> resultMap, EntityField value, String inputValue,
                                String rKey, Map<String, Object> declareMainInfos) {
        String type = value.getFieldType();
        // The placeholders -- and * skip the numeric check. Commas are removed first, so 1,234.50
        // passes as 1234.50, while 1e3 and .5 fail.
        if (("Decimal".equals(type) || "Integer".equals(type)) && !"--".equals(inputValue) && !"*".equals(inputValue)) {
            inputValue = inputValue.replace(",", "");
            if (!inputValue.matches("^[+-]?\\d+(\\.\\d*)?$")) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s - %2$s：数据格式不合法，数值类型单元格只能是阿拉伯数字。",
                        "TemplateImportServiceHelper_0", "taxc-bdtaxr-common", new Object[0]), value.getEwblName(), value.getFieldName()));
            }
        } else if ("Text".equals(type) && value.getMaxLength() > 0 && inputValue.length() > value.getMaxLength()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s - %2$s：录入文本字符超过规定长度，请修改。",
                    "TemplateImportServiceHelper_1", "taxc-bdtaxr-common", new Object[0]), value.getEwblName(), value.getFieldName()));
        } else if ("Date".equals(type) && !isDate(inputValue)) {
            throw new KDBizException(String.format(ResManager.loadKDString("《%1$s》的“%2$s”列请改为YYYY-MM-DD的格式。",
                    "TemplateImportServiceHelper_2", "taxc-bdtaxr-common", new Object[0]), value.getEntityName(), value.getFieldName()));
        }
        FormulaVo formulaVo = formulaVoMap == null ? null : formulaVoMap.get(rKey);
        // Only formula type 3 gets special handling. Otherwise, or when there is no formula for
        // this key, the checked input is stored, with commas already stripped from numbers.
        if (formulaVo == null || !"3".equals(formulaVo.getFormulaType())) {
            resultMap.put(rKey, inputValue);
            return;
        }
        String cellType = formulaVo.getCellType();
        Map<String, String> items = TemplateShowUtils.parseCellType(formulaVo.getFormulaName());
        // Cell type 5 hands the input to the deduction lookup, which writes resultMap itself. With
        // no parsed items, nothing is stored for the key.
        if ("5".equals(cellType)) {
            if (items != null) {
                DeductionCodeCheckService.queryDeductionData(items, resultMap, inputValue, rKey);
            }
        } else if (("2".equals(cellType) || "3".equals(cellType) || "4".equals(cellType)) && items != null) {
            for (Map.Entry<String, String> item : items.entrySet()) {
                // Options are compared with all whitespace removed, and the first match stores the
                // option's key. An input that matches no option leaves the key unset.
                if (StringUtils.deleteWhitespace(item.getValue()).equals(StringUtils.deleteWhitespace(inputValue))) {
                    resultMap.put(rKey, item.getKey());
                    break;
                }
            }
        } else {
            resultMap.put(rKey, inputValue);
        }
    }

    private static boolean isDate(String text) {
        try {
            // Only a KDBizException from stringToDate marks the text as not a date; other
            // exceptions propagate.
            DateUtils.stringToDate(text, "yyyy-MM-dd");
            return true;
        } catch (KDBizException e) {
            return false;
        }
    }

    /** sheet名 -> (模板行 -> 动态行编号)，按行排序 */
    private static Map<String, TreeMap<Integer, String>> dynRowsBySheet(Map<String, String> excelIndex2DynamicRowNoMap) {
        Map<String, TreeMap<Integer, String>> map = new HashMap<>(8);
        excelIndex2DynamicRowNoMap.forEach((sheetRow, dynRowNo) -> {
            int split = sheetRow.lastIndexOf('#');
            // Rows are keyed as integers in a TreeMap so each sheet's dynamic rows iterate from
            // top to bottom, e.g. s#12 and s#5 come out as 5 then 12.
            map.computeIfAbsent(sheetRow.substring(0, split), k -> new TreeMap<>()).put(Integer.valueOf(sheetRow.substring(split + 1)), dynRowNo);
        });
        return map;
    }

    /** 模板中动态行之后第一个有文字（非 ${…} 取值格）的固定行：列 -> 文字 */
    private static Map<Integer, String> nextFixedRowLabels(String sheetName, int templateRow, Map<String, String> templateExcelDataMap,
                                                           Map<String, String> excelIndex2DynamicRowNoMap) {
        TreeMap<Integer, Map<Integer, String>> rows = new TreeMap<>();
        templateExcelDataMap.forEach((key, text) -> {
            String[] split = key.split("#");
            int row = Integer.parseInt(split[1]);
            // Label cells must be on the same sheet, below the dynamic row, not on a dynamic row,
            // non-blank and not ${ placeholders. The nearest such row is chosen.
            if (split[0].equals(sheetName) && row > templateRow && !excelIndex2DynamicRowNoMap.containsKey(sheetName + "#" + row)
                    && StringUtils.isNotBlank(text) && !text.startsWith("${")) {
                rows.computeIfAbsent(row, k -> new HashMap<>()).put(Integer.valueOf(split[2]), text);
            }
        });
        return rows.isEmpty() ? null : rows.firstEntry().getValue();
    }

    private static boolean matches(String sheetName, int row, Map<Integer, String> labels, Map<String, String> excelDataMap) {
        // Without labels no row ends the block, so the caller's scan runs to the last line.
        if (labels == null) {
            return false;
        }
        for (Map.Entry<Integer, String> label : labels.entrySet()) {
            String text = excelDataMap.get(sheetName + "#" + row + "#" + label.getKey());
            // Every label column must be present and equal when whitespace is ignored. One missing
            // or differing cell means this row still belongs to the block.
            if (text == null || !StringUtils.deleteWhitespace(text).equals(StringUtils.deleteWhitespace(label.getValue()))) {
                return false;
            }
        }
        return true;
    }

    /** 模板行前缀（sheet名#行#）的取值格：列 -> 字段 */
    private static Map<Integer, EntityField> rowCells(String prefix, Map<String, EntityField> templateEntityMap) {
        Map<Integer, EntityField> cells = new TreeMap<>();
        templateEntityMap.forEach((key, field) -> {
            if (key.startsWith(prefix)) {
                // The rest of the key after the prefix must be a bare column number.
                cells.put(Integer.valueOf(key.substring(prefix.length())), field);
            }
        });
        return cells;
    }

    private static boolean hasData(String sheetName, int row, Map<Integer, EntityField> cells, Map<String, String> excelDataMap) {
        for (Integer col : cells.keySet()) {
            // A cell of only spaces counts as empty.
            if (StringUtils.isNotBlank(excelDataMap.get(sheetName + "#" + row + "#" + col))) {
                return true;
            }
        }
        return false;
    }
}
