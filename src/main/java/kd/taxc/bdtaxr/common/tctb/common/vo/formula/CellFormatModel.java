/*
 * Holds a cell's field type, maximum length, precision and scale as mutable properties; the int
 * fields read 0 until set.
 */
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

public class CellFormatModel {
    private String fieldType;
    private int maxLength;
    private int precision;
    private int scale;

    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public int getPrecision() { return precision; }
    public void setPrecision(int precision) { this.precision = precision; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
}
