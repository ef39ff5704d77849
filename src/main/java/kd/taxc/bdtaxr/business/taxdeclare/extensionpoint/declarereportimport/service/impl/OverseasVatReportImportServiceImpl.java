/*
 * Counts the variable rows between numbered marker rows of the value-added tax sheet of an
 * imported workbook and returns them as six named DynRowVo entries. Only a sheet whose name equals
 * the resource text loaded for key OverseasVatReportImportServiceImpl_0 is handled, and any other
 * sheet gives an empty list.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;

/**
 * 海外增值税申报底稿导入服务实现
 * 
 */
public class OverseasVatReportImportServiceImpl extends AbstractOverseasReportImportService {

    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        List<DynRowVo> dynRowList = new ArrayList<>();
        int row1 = 0;
        int row2 = 0;
        int row3 = 0;
        int row4 = 0;
        int row5 = 0;
        int row6 = 0;
        int row7 = 0;
        int row9 = 0;
        int row10 = 0;
        // The sheet name is compared with localized resource text rather than a fixed literal, so
        // it must match that text exactly, case included.
        if (ResManager.loadKDString("Value-added tax", "OverseasVatReportImportServiceImpl_0", "taxc-bdtaxr", new Object[0]).equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                // Row numbers come from the key part after '#'; entries that filterMap flags are
                // ignored, and a repeated label keeps the row of the entry visited last.
                if ("1".equals(entry.getValue().trim())) {
                    row1 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("2".equals(entry.getValue().trim())) {
                    row2 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("3".equals(entry.getValue().trim())) {
                    row3 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("4".equals(entry.getValue().trim())) {
                    row4 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    row5 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("6".equals(entry.getValue().trim())) {
                    row6 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("7".equals(entry.getValue().trim())) {
                    row7 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("9".equals(entry.getValue().trim())) {
                    row9 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("10".equals(entry.getValue().trim())) {
                    row10 = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Each count is the rows strictly between two markers, e.g. label 1 at row 4 and label
            // 2 at row 10 give 10 - 4 - 1 = 5 sales rows. The rows between markers 4 and 5 and
            // between 7 and 9 are not counted, and a missing marker stays 0 in the subtraction.
            dynRowList.add(new DynRowVo(0, "vat_Gtc_Sales_Fatch_Item", row2 - row1 - 1));
            dynRowList.add(new DynRowVo(1, "vat_Gtc_Purchases_Fatch_Item", row3 - row2 - 1));
            dynRowList.add(new DynRowVo(2, "vat_Gtc_Adjustment_Fatch_Item", row4 - row3 - 1));
            dynRowList.add(new DynRowVo(3, "vat_stc_Sales_Fatch_Item", row6 - row5 - 1));
            dynRowList.add(new DynRowVo(4, "vat_stc_Adjustment_Fatch_Item", row7 - row6 - 1));
            dynRowList.add(new DynRowVo(5,"vat_total_TaxPaid_Fatch_Item", row10 - row9 - 1));
        }
        return dynRowList;
    }
}
