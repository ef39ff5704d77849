/*
 * Holds the properties of one dynamic row block, including its row maps. filter starts as
 * Boolean.FALSE, but its setter accepts null, so getFilter can return null afterwards; the other
 * object fields start null.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

public class DynamicRowModel {
    private String dynRowNo;
    private Long startRow;
    private Integer dynheader;
    private Boolean filter = Boolean.FALSE;
    private boolean disablefrontop;
    private List<Map<String, String>> rowList;

    public String getDynRowNo() { return dynRowNo; }
    public void setDynRowNo(String dynRowNo) { this.dynRowNo = dynRowNo; }
    public Long getStartRow() { return startRow; }
    public void setStartRow(Long startRow) { this.startRow = startRow; }
    public Integer getDynheader() { return dynheader; }
    public void setDynheader(Integer dynheader) { this.dynheader = dynheader; }
    public Boolean getFilter() { return filter; }
    public void setFilter(Boolean filter) { this.filter = filter; }
    public boolean isDisablefrontop() { return disablefrontop; }
    public void setDisablefrontop(boolean disablefrontop) { this.disablefrontop = disablefrontop; }
    public List<Map<String, String>> getRowList() { return rowList; }
    public void setRowList(List<Map<String, String>> rowList) { this.rowList = rowList; }
}
