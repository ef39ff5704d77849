/*
 * Holds one row of a user-built filter condition: brackets, data source, field, comparison, values
 * and the logical link to the next row. Source, field and comparison each come as an id, a display
 * name and a number. toCnString assembles the display names into one localized readable line. nvl
 * blanks and trims the missing parts, so the text never shows null.
 */
package kd.taxc.bdtaxr.common.refactor.rule.rulecal.filter;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 自定义过滤条件的一行：括号、数据源.字段、比较符、值、逻辑连接
 */
public class FilterDto {
    /**
     * Opening and closing bracket text for grouping rows; it is only trimmed when displayed.
     */
    private String leftBracket;
    private String rightBracket;
    private Long dataSource;
    private String dataSourceCn;
    private String dataSourceNumber;
    private Long field;
    private String fieldCn;
    private String fieldNumber;
    /**
     * Comparison operator id; its display text and number are held in the next two fields.
     */
    private Long conditon;
    private String conditonCn;
    private String conditonNumber;
    /**
     * Raw condition values; toCnString shows valueCn instead of this list.
     */
    private List<String> value;
    private String valueCn;
    /**
     * Link to the next row: and or or in any letter case is localized, and any other text is shown
     * as written.
     */
    private String logic;

    /** 中文描述，如：(发票.金额 大于 100) 并且 */
    public String toCnString() {
        // A null logic stays null and an unknown word passes through unchanged; the resource keys
        // FilterDto_0 and FilterDto_1 in taxc-bdtaxr supply the translated words.
        String logicCn = "and".equalsIgnoreCase(logic) ? ResManager.loadKDString("并且", "FilterDto_0", "taxc-bdtaxr")
                : "or".equalsIgnoreCase(logic) ? ResManager.loadKDString("或者", "FilterDto_1", "taxc-bdtaxr") : logic;
        // For example, a left bracket (, source Invoice, field Amount, condition greater than,
        // value 100, right bracket ) and logic and give (Invoice.Amount greater than 100) followed
        // by the localized and.
        StringBuilder sb = new StringBuilder();
        sb.append(nvl(leftBracket)).append(nvl(dataSourceCn)).append('.').append(nvl(fieldCn)).append(' ')
                .append(nvl(conditonCn));
        // The value gets a leading space only when present, so a condition without a value runs
        // straight into the closing bracket.
        if (valueCn != null && !valueCn.isEmpty()) {
            sb.append(' ').append(valueCn);
        }
        sb.append(nvl(rightBracket));
        // The link text is added only when non-empty, so the last row of a filter can leave logic
        // blank.
        if (logicCn != null && !logicCn.isEmpty()) {
            sb.append(' ').append(logicCn);
        }
        return sb.toString();
    }

    /**
     * Maps null to empty and trims the rest; valueCn and logic do not pass through here and keep
     * their spacing.
     */
    private static String nvl(String s) {
        return s == null ? "" : s.trim();
    }

    public String getLeftBracket() { return leftBracket; }
    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket; }
    public String getRightBracket() { return rightBracket; }
    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket; }
    public Long getDataSource() { return dataSource; }
    public void setDataSource(Long dataSource) { this.dataSource = dataSource; }
    public String getDataSourceCn() { return dataSourceCn; }
    public void setDataSourceCn(String dataSourceCn) { this.dataSourceCn = dataSourceCn; }
    public String getDataSourceNumber() { return dataSourceNumber; }
    public void setDataSourceNumber(String dataSourceNumber) { this.dataSourceNumber = dataSourceNumber; }
    public Long getField() { return field; }
    public void setField(Long field) { this.field = field; }
    public String getFieldCn() { return fieldCn; }
    public void setFieldCn(String fieldCn) { this.fieldCn = fieldCn; }
    public String getFieldNumber() { return fieldNumber; }
    public void setFieldNumber(String fieldNumber) { this.fieldNumber = fieldNumber; }
    public Long getConditon() { return conditon; }
    public void setConditon(Long conditon) { this.conditon = conditon; }
    public String getConditonCn() { return conditonCn; }
    public void setConditonCn(String conditonCn) { this.conditonCn = conditonCn; }
    public String getConditonNumber() { return conditonNumber; }
    public void setConditonNumber(String conditonNumber) { this.conditonNumber = conditonNumber; }
    public List<String> getValue() { return value; }
    public void setValue(List<String> value) { this.value = value; }
    public String getValueCn() { return valueCn; }
    public void setValueCn(String valueCn) { this.valueCn = valueCn; }
    public String getLogic() { return logic; }
    public void setLogic(String logic) { this.logic = logic; }
}
