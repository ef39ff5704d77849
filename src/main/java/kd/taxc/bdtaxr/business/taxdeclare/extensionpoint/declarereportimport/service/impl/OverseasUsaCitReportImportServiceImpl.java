/*
 * Works out, for each sheet of an imported US corporate income tax workbook, how many variable
 * rows sit between fixed numbered marker rows, and records which sheets a draft holds.
 * getDynRowList scans a map of cell entries whose key carries a row number after a '#', remembers
 * the row of each marker label, and turns pairs of marker rows into DynRowVo counts named per
 * table; the sheet name picks which labels and table names apply. sendImportSheets first runs the
 * parent import, then replaces the draft's tab records with one per imported sheet, each linked to
 * a tax area group where one is found.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 美国公司所得税申报底稿导入服务实现
 * 
 */
public class OverseasUsaCitReportImportServiceImpl extends AbstractOverseasReportImportService {
    /**
     * Sheet names handled by the shared state branch of getDynRowList, each yielding the same six
     * tables under a prefix built from the name. Federation, Maine and the unutilised-losses sheet
     * have their own branches and are not listed here.
     */
    private static final List<String> AREA_LIST = Arrays.asList("Alabama", "Alaska", "Arizona", "Arkansas", "California",
            "Colorado", "Connecticut", "Delaware", "Florida","Georgia", "Hawaii",
            "Idaho", "Illinois", "Indiana", "Iowa", "Kansas", "Kentucky", "Louisiana", "Maryland", "Massachusetts","Michigan",
            "Minnesota", "Mississippi", "Missouri", "Montana", "Nebraska", "New Hampshire", "New Jersey", "New Mexico","New York",
            "North Carolina", "North Dakota", "Oklahoma", "Oregon", "Pennsylvania", "Rhode Island", "South Carolina","Tennessee",
            "Utah", "Vermont", "Virginia","West Virginia", "Wisconsin", "Washington D.C.");
    /**
     * Matches sub-item labels under 6.3, such as 6.3.1 or 6.3.12; the Federation branch keeps the
     * highest row among them.
     */
    private static final String regex = "6.3.\\d+";

    /**
     * Each count is the number of rows strictly between two marker rows: the later marker row
     * minus the earlier one minus 1. A marker that is never found stays 0 and enters the
     * subtraction as 0. When a label occurs more than once, the row of the entry visited last
     * wins, so the result follows the map's iteration order; only the 6.3 sub-items take the
     * maximum instead. An unknown sheet name gives an empty list.
     */
    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        List<DynRowVo> dynRowList = new ArrayList<>(8);
        int row1 = 0;
        int row2 = 0;
        int row_2_2_2_1 = 0;
        int row_2_2_3 = 0;
        int row_2_2_3_x = 0;
        int row3 = 0;
        int row3_1 = 0;
        int row4 = 0;
        int row5 = 0;
        int row6 = 0;
        int row7 = 0;
        int row7_1 = 0;
        int row8 = 0;
        int row9 = 0;
        int row10 = 0;
        int row11 = 0;
        int row12 = 0;
        int row14 = 0;
        int row15 = 0;
        int row16 = 0;
        int row17 = 0;
        int row18 = 0;
        int row19 = 0;
        int row20 = 0;
        int row21 = 0;
        int row22 = 0;
        int row_6_2_1 = 0;
        int row_6_3 = 0;
        int row_6_3_x = 0;
        if ("Federation".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                // Entries for which the parent's filterMap returns true are skipped before any
                // label is tested.
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                // The part of the key after the first '#' is the row number; a key without '#', or
                // with a non-numeric part there, throws.
                if ("1".equals(entry.getValue().trim())) {
                    row1 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("2".equals(entry.getValue().trim())) {
                    row2 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("4".equals(entry.getValue().trim())) {
                    row4 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("6.2.1".equals(entry.getValue().trim())) {
                    row_6_2_1 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("6.3".equals(entry.getValue().trim())) {
                    row_6_3 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if (StringUtils.isNotEmpty(entry.getValue().trim()) && entry.getValue().trim().matches(regex)) {
                    int i = Integer.parseInt(entry.getKey().split("#")[1]);
                    row_6_3_x = Math.max(row_6_3_x, i);
                } else if ("3".equals(entry.getValue().trim())) {
                    row3 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    row5 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("6".equals(entry.getValue().trim())) {
                    row6 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("7".equals(entry.getValue().trim())) {
                    row7 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("14".equals(entry.getValue().trim())) {
                    row14 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("15".equals(entry.getValue().trim())) {
                    row15 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("16".equals(entry.getValue().trim())) {
                    row16 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("17".equals(entry.getValue().trim())) {
                    row17 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("19".equals(entry.getValue().trim())) {
                    row19 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("20".equals(entry.getValue().trim())) {
                    row20 = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // With no 6.3 sub-items, the last sub-item row falls back to the 6.3 row itself, so
            // Other_state_taxes_dyn comes out 0 and Tax_adjustment_dyn counts from the 6.3 row.
            row_6_3_x = row_6_3_x != 0 ? row_6_3_x : row_6_3;
            // Example: label 1 at row 5 and label 2 at row 9 give 9 - 5 - 1 = 3 income rows, rows
            // 6 to 8.
            dynRowList.add(new DynRowVo(0, "Income_dyn", row2 - row1 - 1));
            dynRowList.add(new DynRowVo(1, "Deductions_dyn", row3 - row2 - 1));
            dynRowList.add(new DynRowVo(2, "GAAPAudit_adjustment_dyn", row5 - row4 - 1));
            dynRowList.add(new DynRowVo(3, "Texas_dyn", row_6_3 - row_6_2_1 - 1));
            // Counts the sub-item rows themselves, since the +1 and -1 cancel: 6.3 at row 20 with
            // its last sub-item at row 23 gives 23 - 20 = 3, rows 21 to 23.
            dynRowList.add(new DynRowVo(4, "Other_state_taxes_dyn", row_6_3_x + 1 - row_6_3 - 1));
            dynRowList.add(new DynRowVo(5, "Tax_adjustment_dyn", row7 - row_6_3_x - 1));
            dynRowList.add(new DynRowVo(6, "Non_refundable_credit_fe_dyn", row15 - row14 - 1));
            dynRowList.add(new DynRowVo(7, "Other_levy_fe_dyn", row17 - row16 - 1));
            dynRowList.add(new DynRowVo(8, "Tax_paid_and_refundable_credit_fe_dyn", row20 - row19 - 1));
        } else if ("Maine".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("3".equals(entry.getValue().trim())) {
                    row3 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("4".equals(entry.getValue().trim())) {
                    row4 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("9".equals(entry.getValue().trim())) {
                    row9 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("10".equals(entry.getValue().trim())) {
                    row10 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("11".equals(entry.getValue().trim())) {
                    row11 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("12".equals(entry.getValue().trim())) {
                    row12 = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowList.add(new DynRowVo(0, "Income_modifications_dyn", row4 - row3 - 1));
            dynRowList.add(new DynRowVo(1, "Non_refundable_credit_maine_dyn", row10 - row9 - 1));
            dynRowList.add(new DynRowVo(2, "Tax_paid_and_refundable_credit_maine_dyn", row12 - row11 - 1));
        } else if (AREA_LIST.contains(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("3.1".equals(entry.getValue().trim())) {
                    row3_1 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("4".equals(entry.getValue().trim())) {
                    row4 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("7.1".equals(entry.getValue().trim())) {
                    row7_1 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("8".equals(entry.getValue().trim())) {
                    row8 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("9".equals(entry.getValue().trim())) {
                    row9 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("10".equals(entry.getValue().trim())) {
                    row10 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("17".equals(entry.getValue().trim())) {
                    row17 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("18".equals(entry.getValue().trim())) {
                    row18 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("19".equals(entry.getValue().trim())) {
                    row19 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("20".equals(entry.getValue().trim())) {
                    row20 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("21".equals(entry.getValue().trim())) {
                    row21 = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("22".equals(entry.getValue().trim())) {
                    row22 = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Table names carry no spaces: a name without a space is used as it is, Washington
            // D.C. becomes Washington_DC, and any other name has each space replaced, so New York
            // gives New_York_Federal_income_tax_deduction_dyn.
            String prefix;
            if (!sheetName.contains(" ")) {
                prefix = sheetName;
            } else if ("Washington D.C.".equals(sheetName)) {
                prefix = "Washington_DC";
            } else {
                prefix = sheetName.replaceAll(" ", "_");
            }
            // The first two tables start after the 3.1 and 7.1 sub-labels rather than after labels
            // 3 and 7.
            dynRowList.add(new DynRowVo(0, prefix.concat("_Federal_income_tax_deduction_dyn"), row4 - row3_1 - 1));
            dynRowList.add(new DynRowVo(1, prefix.concat("_Federal_income_tax_deduction_common_dyn"), row8 - row7_1 - 1));
            dynRowList.add(new DynRowVo(2, prefix.concat("_Unutilised_losses_dyn"), row10 - row9 - 1));
            dynRowList.add(new DynRowVo(3, prefix.concat("_Non_refundable_credit_dyn"), row18 - row17 - 1));
            dynRowList.add(new DynRowVo(4, prefix.concat("_Other_levy_dyn"), row20 - row19 - 1));
            dynRowList.add(new DynRowVo(5, prefix.concat("_Tax_paid_and_refundable_credit_dyn"), row22 - row21 - 1));
        } else if ("USA Unutilised\u00a0losses".equalsIgnoreCase(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                // Two separate checks rather than an else-if chain, so both labels are tested on
                // every entry; the count is the rows between the Tax Jurisdiction header and the
                // Taxable income row.
                if ("Tax Jurisdiction".equals(entry.getValue().trim())) {
                    row1 = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if ("Taxable income".equals(entry.getValue().trim())) {
                    row2 = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowList.add(new DynRowVo(0, "Federation_dyn", row2 - row1 - 1));
        }
        return dynRowList;
    }

    /**
     * Runs the parent import first, then rebuilds this draft's tab records from the given sheet
     * names.
     */
    @Override
    public void sendImportSheets(DeclareRequestModel requestModel, List<String> sheetNames) {
        super.sendImportSheets(requestModel, sheetNames);

        Long id = requestModel.getId();
        // A filter on a non-null id selects every tax area group, loaded once and indexed by name
        // before the per-sheet loop.
        QFilter filter = new QFilter("id", "is not null", null);
        DynamicObjectCollection taxareagroupList = QueryServiceHelper.query("bastax_taxareagroup", "id,name",filter.toArray());
        // When two groups share a name, the first one returned is kept; the merge function
        // prevents a duplicate-key exception.
        Map<String, Long> map = taxareagroupList.stream().collect(Collectors.toMap(k -> k.getString("name"), v -> v.getLong("id"), (k1,k2)->k1));
        // Deleting all earlier tab rows of this draft before saving makes a repeat import replace
        // its tab list instead of adding to it.
        DeleteServiceHelper.delete("gtcp_draft_tab", new QFilter[]{new QFilter("draftid", "=", id)});

        List<DynamicObject> tableInfoList = sheetNames.stream().map(tabName -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gtcp_draft_tab");
            dynamicObject.set("tab", tabName);
            dynamicObject.set("draftid", id);
            // Sheet names are looked up as group names, and three sheets get fixed group ids that
            // override any lookup result.
            Long taxareagroupId = map.get(tabName);
            if("Texas (FT)".equals(tabName)){
                taxareagroupId = 1681071243350195200L;
            } else if ("State income tax overview".equalsIgnoreCase(tabName)) {
                taxareagroupId = 1616686278185582592L;
            }else if ("Federation".equals(tabName)){
                taxareagroupId = 1681073516923009024L;
            }
            // A sheet with no matching group is still saved, just without a taxareagroup value.
            if (taxareagroupId != null)
                dynamicObject.set("taxareagroup", taxareagroupId);
            return dynamicObject;
        }).collect(Collectors.toList());
        // Nothing is saved for an empty sheet list, though the draft's old tab rows were already
        // deleted above.
        if (CollectionUtils.isNotEmpty(tableInfoList)) {
            SaveServiceHelper.save(tableInfoList.toArray(new DynamicObject[0]));
        }
    }
}
