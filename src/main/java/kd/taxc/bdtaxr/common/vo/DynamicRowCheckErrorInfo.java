/*
 * Error entry for one dynamic row check.
 */
package kd.taxc.bdtaxr.common.vo;

public class DynamicRowCheckErrorInfo {
    private String dynrowno;
    private String sheetName;
    /**
     * Text that DynamicRowCheckResultVo splits on commas, so one entry can name several rows, such
     * as "2,5".
     */
    private String rowIndex;
    private String colrange;

    public String getDynrowno() { return dynrowno; }
    public void setDynrowno(String dynrowno) { this.dynrowno = dynrowno; }
    public void setSheetName(String sheetName) { this.sheetName = sheetName; }
    public String getRowIndex() { return rowIndex; }
    public void setRowIndex(String rowIndex) { this.rowIndex = rowIndex; }
    public void setColrange(String colrange) { this.colrange = colrange; }
}
