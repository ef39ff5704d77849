/*
 * Opens uploaded workbooks and flattens their cells into an ordered map of text values, converting
 * each cell according to its type. Map keys count rows and columns from zero, while the messages
 * shown to users count them from one.
 */
package kd.taxc.bdtaxr.common.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** Excel 读取（poi）：单元格文本、工作簿数据转 Map（键 sheet名#行号#列号，0 起） */
public class ExcelUtils {
    private static final Log LOGGER = LogFactory.getLog(ExcelUtils.class);

    public static Workbook getWorkbook(InputStream inputStream) {
        try {
            // Any failure to open the stream, whatever its cause, becomes one "upload an Excel
            // file" business error. The original message only goes to the log.
            return WorkbookFactory.create(inputStream);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("请上传Excel格式文件", "ExcelUtils_0", "taxc-bdtaxr-common"));
        }
    }

    /** includeBlank 为 true 时含空单元格；格式错误的单元格提示后按空处理 */
    public static Map<String, String> readDataToMap(Workbook workbook, Boolean includeBlank, IFormView view) {
        Map<String, String> excelDataMap = new LinkedHashMap<>();
        Iterator<Sheet> it = workbook.sheetIterator();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            String sheetName = sheet.getSheetName();
            // The poi iterators visit only rows and cells that exist in the sheet, so missing
            // cells produce no key even when includeBlank is true.
            for (Row row : sheet) {
                for (Cell cell : row) {
                    String key = sheetName + "#" + row.getRowNum() + "#" + cell.getColumnIndex();
                    String text = "";
                    try {
                        text = getStringValueFromCell(cell, null);
                    } catch (Exception e) {
                        // A bad cell keeps the text "" and reading continues. When a view is
                        // given, one notification is shown for each bad cell.
                        LOGGER.error("第{}行第{}列单元格数据的格式不正确。", cell.getRowIndex() + 1, cell.getColumnIndex() + 1);
                        if (view != null) {
                            view.showErrorNotification(String.format(ResManager.loadKDString("第%1$s行第%2$s列单元格数据的格式不正确。", "ExcelUtils_1", "taxc-bdtaxr-common"),
                                    cell.getRowIndex() + 1, cell.getColumnIndex() + 1));
                        }
                    }
                    // A null includeBlank acts as false, and empty text is then dropped.
                    if (Boolean.TRUE.equals(includeBlank) || text != null && !text.isEmpty()) {
                        excelDataMap.put(key, text);
                    }
                }
            }
        }
        return excelDataMap;
    }

    public static String getStringValueFromCell(Cell cell) {
        return getStringValueFromCell(cell, null);
    }

    /** 数值按 decimalFormat（为空时按原值去掉多余的 0）；日期 yyyy-MM-dd；公式取计算结果 */
    public static String getStringValueFromCell(Cell cell, DecimalFormat decimalFormat) {
        if (cell == null) {
            return "";
        }
        // Formulas are not recalculated. The value stored with the cell is read according to its
        // result type.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                double value = cell.getNumericCellValue();
                // Without a format, 100.0 becomes "100" and 12.50 becomes "12.5". toPlainString
                // keeps "100" from showing as 1E+2.
                return decimalFormat != null ? decimalFormat.format(value) : new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            default:
                // Blank, error and any other cell type give "".
                return "";
        }
    }
}
