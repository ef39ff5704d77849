/*
 * Describes one dynamic row formula as plain text fields: the dynamic row number, the row and
 * column ranges, a condition, a check type, a title and the formula content. The class holds these
 * texts without parsing or checking them.
 */
package kd.taxc.bdtaxr.common.vo;

public class DynamicRowFormulaVo {
    private String dynrowNo;
    private String dynrowRange;
    private String columnRange;
    private String condition;
    private String checkType;
    private String title;
    private String content;

    public String getDynrowNo() { return dynrowNo; }
    public void setDynrowNo(String dynrowNo) { this.dynrowNo = dynrowNo; }
    public String getDynrowRange() { return dynrowRange; }
    public void setDynrowRange(String dynrowRange) { this.dynrowRange = dynrowRange; }
    public String getColumnRange() { return columnRange; }
    public void setColumnRange(String columnRange) { this.columnRange = columnRange; }
    public String getCondition() { return condition; }
    public void setCondition(String condition) { this.condition = condition; }
    public String getCheckType() { return checkType; }
    public void setCheckType(String checkType) { this.checkType = checkType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
