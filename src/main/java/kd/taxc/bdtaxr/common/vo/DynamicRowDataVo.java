/*
 * One row of dynamic row data: the dynamic row number, the sheet name, the row index, the row
 * definition and the row's cells as a text map.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.Map;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DynamicRowDataVo {
    private String dynrowNo;
    private String sheetName;
    /**
     * Primitive int, so an unset index reads as 0 rather than null.
     */
    private int rowIndex;
    private DynamicRowModel rowModel;
    private Map<String, String> rowData;

    public String getDynrowNo() { return dynrowNo; }
    public void setDynrowNo(String dynrowNo) { this.dynrowNo = dynrowNo; }
    public String getSheetName() { return sheetName; }
    public void setSheetName(String sheetName) { this.sheetName = sheetName; }
    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }
    public DynamicRowModel getRowModel() { return rowModel; }
    public void setRowModel(DynamicRowModel rowModel) { this.rowModel = rowModel; }
    public Map<String, String> getRowData() { return rowData; }
    public void setRowData(Map<String, String> rowData) { this.rowData = rowData; }
}
