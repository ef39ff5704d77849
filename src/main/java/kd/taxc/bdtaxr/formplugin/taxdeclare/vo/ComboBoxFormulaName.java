/*
 * Plain holder of one combo-box option: the value val and its displayed text.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

public class ComboBoxFormulaName {
    private String val;
    private String text;

    public String getVal() { return val; }
    public void setVal(String val) { this.val = val; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
