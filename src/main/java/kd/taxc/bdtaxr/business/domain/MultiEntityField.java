/*
 * Plain holder describing one field: name, type, default value, format, maximum length, decimal
 * scale and the combo options as ValueMapItem entries, with only getters and setters.
 */
package kd.taxc.bdtaxr.business.domain;

import java.util.List;
import kd.bos.entity.ValueMapItem;

public class MultiEntityField {
    private String fieldName;
    private String fieldType;
    private String defaultValue;
    private String format;
    /**
     * Primitive, so it reads 0 until set, as does scale.
     */
    private int maxLength;
    private int scale;
    /**
     * Null until set; only meaningful for fields that offer combo options.
     */
    private List<ValueMapItem> comboItems;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public String getDefaultValue() { return defaultValue; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public List<ValueMapItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ValueMapItem> comboItems) { this.comboItems = comboItems; }
}
