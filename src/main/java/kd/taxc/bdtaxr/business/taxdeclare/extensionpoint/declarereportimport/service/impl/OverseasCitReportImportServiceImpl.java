/*
 * Works out how many variable-length rows each section of an imported overseas tax worksheet
 * holds, by finding marker cells and subtracting their row numbers. The sheet name selects one
 * branch. That branch scans every cell entry of the map, skips those the inherited filterMap
 * rejects, and records the row of each cell whose trimmed text equals one of the branch's markers.
 * Each section's count is the gap between its opening and closing marker rows. The counts are
 * returned as DynRowVo entries keyed by the section's field name.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.vo.DynRowVo;

/**
 * Supplies the sheet-specific marker layouts to the inherited overseas import flow; filterMap,
 * used to skip entries, comes from AbstractOverseasReportImportService.
 */
public class OverseasCitReportImportServiceImpl extends AbstractOverseasReportImportService {


    /**
     * Counts the dynamic rows of each section as the number of rows between its marker rows.
     */
    @Override
    public List<DynRowVo> getDynRowList(String sheetName, Map<String, String> excelDataMap) {
        // Capacity 12 leaves room for the eight entries of the largest branch. A sheet name
        // matching no branch returns this list empty.
        List<DynRowVo> dynRowDtos = new ArrayList<DynRowVo>(12);
        // Each marker row starts at 0 and stays 0 when its marker is absent, so the subtraction
        // then uses 0 as that row. Branches reuse the same variables for different markers, so the
        // names fit only the General_income tax branch.
        int start = 0;
        int inc = 0;
        int ues = 0;
        int gas = 0;
        int gae = 0;
        int tas = 0;
        int tae = 0;
        int uls = 0;
        int ule = 0;
        int otas = 0;
        int otae = 0;
        int ls = 0;
        int le = 0;
        int tps = 0;
        int tpe = 0;
        if ("General_income tax".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                // Entries that filterMap rejects never count as markers, whatever their text.
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                // Keys hold a row number after the first '#', and split index 1 is parsed. A key
                // without '#' fails at index 1, and a non-numeric row throws
                // NumberFormatException. If several cells carry the same marker, whichever the map
                // iterates last sets the row.
                if ("1".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("2".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("3".equals(entry.getValue().trim())) {
                    ues = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("4".equals(entry.getValue().trim())) {
                    gas = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    gae = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("6".equals(entry.getValue().trim())) {
                    tas = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("7".equals(entry.getValue().trim())) {
                    tae = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("8".equals(entry.getValue().trim())) {
                    uls = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("9".equals(entry.getValue().trim())) {
                    ule = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("10".equals(entry.getValue().trim())) {
                    otas = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("11".equals(entry.getValue().trim())) {
                    otae = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("14".equals(entry.getValue().trim())) {
                    ls = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("15".equals(entry.getValue().trim())) {
                    le = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("16".equals(entry.getValue().trim())) {
                    tps = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("17".equals(entry.getValue().trim())) {
                    tpe = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Only rows strictly between two markers are counted: markers on rows 5 and 9 give 9 -
            // 5 - 1 = 3 rows (6, 7, 8). Income runs from marker 1 to marker 2 and expenses from
            // marker 2 to marker 3, so marker 2 both closes one section and opens the next.
            dynRowDtos.add(new DynRowVo(0, "income_fetch_item", inc - start - 1));
            dynRowDtos.add(new DynRowVo(1, "expenses_fetch_item", ues - inc - 1));
            // The later sections each have their own start and end markers: 4/5, 6/7, 8/9, 10/11,
            // then 14/15 and 16/17.
            dynRowDtos.add(new DynRowVo(2, "gaapadjustment_fetch_item", gae - gas - 1));
            dynRowDtos.add(new DynRowVo(3, "taxadjustment_fetch_item", tae - tas - 1));
            dynRowDtos.add(new DynRowVo(4, "unutilisedlosse_fetch_item", ule - uls - 1));
            dynRowDtos.add(new DynRowVo(5, "otheradjustment_fetch_item", otae - otas - 1));
            dynRowDtos.add(new DynRowVo(6, "taxreliefcredi_fetch_item", le - ls - 1));
            dynRowDtos.add(new DynRowVo(7, "taxpaid_fetch_item", tpe - tps - 1));
        } else if ("Solidarity surcharge".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                // Markers 4 and 5 bound the single surcharge section. The local income tax,
                // proportional inhabitants tax, enterprise tax and special enterprise tax sheets
                // repeat this pair, while the normquota sheet uses 2 and 3.
                if ("4".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // A single dynamic section, so the list holds one entry with sequence number 0.
            dynRowDtos.add(new DynRowVo(0, "taxpaid_solidarity_surcharge_dyn", inc - start - 1));
        } else if ("Trade tax".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("2".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("3".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("7".equals(entry.getValue().trim())) {
                    ues = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("8".equals(entry.getValue().trim())) {
                    gas = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("9".equals(entry.getValue().trim())) {
                    gae = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("10".equals(entry.getValue().trim())) {
                    tas = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("13".equals(entry.getValue().trim())) {
                    uls = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("14".equals(entry.getValue().trim())) {
                    ule = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            // Trade tax pairs its markers as 2/3, 7/8, 9/10 and 13/14. The variable names carry
            // over from the first branch, so subtraction is counted from ues (marker 7) to gas
            // (marker 8), and losses from gae (marker 9) to tas (marker 10).
            dynRowDtos.add(new DynRowVo(0, "addition_dyn", inc - start - 1));
            dynRowDtos.add(new DynRowVo(1, "subtraction_dyn", gas - ues - 1));
            dynRowDtos.add(new DynRowVo(2, "trade_Unutilised_losses_dyn", tas - gae - 1));
            // Here uls and ule hold markers 13 and 14; for example, rows 40 and 44 give 3 tax-paid
            // rows.
            dynRowDtos.add(new DynRowVo(3, "taxpaid_trade_tax_dyn", ule - uls - 1));
        } else if ("Local income tax".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("4".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowDtos.add(new DynRowVo(0, "taxpaid_local_income_tax_dyn", inc - start - 1));
        } else if ("Inhabitants tax proportional".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("4".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowDtos.add(new DynRowVo(0, "taxpaid_inhabitants_taxprop_dyn", inc - start - 1));
        } else if ("Inhabitants tax normquota".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("2".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("3".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowDtos.add(new DynRowVo(0, "taxpaid_inhabitants_taxnorm_dyn", inc - start - 1));
        } else if ("Enterprise tax".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("4".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowDtos.add(new DynRowVo(0, "taxpaid_enterprise_tax_dyn", inc - start - 1));
        } else if ("Special enterprise tax".equals(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                if ("4".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                } else if ("5".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowDtos.add(new DynRowVo(0, "taxpaid_special_enter_tax_dyn", inc - start - 1));
        } else if ("General_Unutilised\u00a0losses".equalsIgnoreCase(sheetName)) {
            for (Map.Entry<String, String> entry : excelDataMap.entrySet()) {
                if (filterMap(sheetName, entry)) {
                    continue;
                }
                // This sheet is bounded by heading text instead of numbers. The rows between the
                // 'Tax Jurisdiction' cell and the 'Taxable income' cell are counted.
                if ("Tax Jurisdiction".equals(entry.getValue().trim())) {
                    start = Integer.parseInt(entry.getKey().split("#")[1]);
                }
                if ("Taxable income".equals(entry.getValue().trim())) {
                    inc = Integer.parseInt(entry.getKey().split("#")[1]);
                }
            }
            dynRowDtos.add(new DynRowVo(0, "general_dyn", inc - start - 1));
        }
        // Entries appear in the order of the sequence numbers passed as the first DynRowVo
        // argument.
        return dynRowDtos;
    }
}
