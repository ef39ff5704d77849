/*
 * Holds a border card's data beyond what BorderCardVo carries: key, title, number, change and a
 * BoaderCardUnitEnum unit, each a plain field with accessors and no checks.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import kd.taxc.bdtaxr.formplugin.taxdeclare.enums.BoaderCardUnitEnum;

public class BorderCardBVo extends BorderCardVo {
    private String key;
    private String title;
    /**
     * number and change are kept as strings, so any formatting is done before they are set.
     */
    private String number;
    private String change;
    private BoaderCardUnitEnum unit;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getChange() { return change; }
    public void setChange(String change) { this.change = change; }
    public BoaderCardUnitEnum getUnit() { return unit; }
    public void setUnit(BoaderCardUnitEnum unit) { this.unit = unit; }
}
