/*
 * One row of a filter condition: optional brackets, a field, a comparison, compare values and the
 * logic word joining it to the next row. Field and comparison each keep an id, a code and display
 * text. toCnString builds the readable row from the display texts only.
 */
package kd.taxc.bdtaxr.common.vo;

import java.util.List;
import kd.bos.dataentity.resource.ResManager;

public class BillTaxFilterVo {
    private String leftBracket;
    /**
     * Field id; fieldCn holds its display name and fieldNumber its code.
     */
    private Long field;
    private String fieldCn;
    private String fieldNumber;
    /**
     * Comparison id, with its display text and code in the next two fields.
     */
    private Long conditon;
    private String conditonCn;
    private String conditonNumber;
    /**
     * Compare values as text; toCnString shows valueCn, not these.
     */
    private List<String> value;
    private String valueCn;
    private String rightBracket;
    /**
     * "1" or "or" in any case means or; any other non-empty text means and.
     */
    private String logic;
    private String fieldType;

    /** Readable text of this row: brackets, field, compare, value and the and/or word. */
    public String toCnString() {
        StringBuilder sb = new StringBuilder();
        // Null parts become empty text but both spaces stay. Example: "(", "Amount", ">", "100",
        // ")" with logic "1" gives "(Amount > 100)" followed by a space and the localized or-word.
        sb.append(leftBracket == null ? "" : leftBracket).append(fieldCn == null ? "" : fieldCn).append(' ')
                .append(conditonCn == null ? "" : conditonCn).append(' ').append(valueCn == null ? "" : valueCn)
                .append(rightBracket == null ? "" : rightBracket);
        // Null or empty logic adds nothing after the row.
        if (logic != null && !logic.isEmpty()) {
            boolean or = "1".equals(logic) || "or".equalsIgnoreCase(logic);
            sb.append(' ').append(or ? ResManager.loadKDString("或者", "BillTaxFilterVo_0", "taxc-bdtaxr")
                    : ResManager.loadKDString("并且", "BillTaxFilterVo_1", "taxc-bdtaxr"));
        }
        return sb.toString();
    }

    public String getLeftBracket() { return leftBracket; }
    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket; }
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
    public String getRightBracket() { return rightBracket; }
    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket; }
    public String getLogic() { return logic; }
    public void setLogic(String logic) { this.logic = logic; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
}
