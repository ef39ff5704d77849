/*
 * Holds the descriptive, formatting and validation metadata of one entity field as a mutable bean.
 * clone gives a shallow copy, so the copy and the original share the same combo item list and
 * Format instance.
 */
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.text.Format;
import java.util.List;
import kd.bos.entity.ValueMapItem;

public class EntityField implements Cloneable {
    private String entityId;
    private String entityName;
    private String fieldId;
    private String fieldName;
    /**
     * DataFormatUtils compares this to "date" ignoring case to decide whether a value is
     * re-rendered as a date.
     */
    private String fieldType;
    private String baseEntityId;
    private String reportId;
    private String ewblxh;
    private String ewblName;
    private String defaultValue;
    /**
     * DataFormatUtils uses this as the SimpleDateFormat pattern for displaying date fields; null
     * or empty leaves the yyyy-MM-dd text as it is.
     */
    private String formatStr;
    private String excelFormatter;
    /**
     * A java.text.Format object held by reference, so clones share it.
     */
    private Format format;
    private int maxLength;
    private int minLength;
    private int precision;
    private int scale;
    private boolean mustInput;
    /**
     * Held by reference; replacing the list on a clone leaves the original alone, but adding to it
     * changes both.
     */
    private List<ValueMapItem> comboItems;

    @Override
    public EntityField clone() {
        try {
            // Object.clone copies each field value, strings and ints included, without copying the
            // objects they refer to.
            return (EntityField) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable; it is rethrown unchecked so
            // callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public String getEntityName() { return entityName; }
    public String getFieldId() { return fieldId; }
    public void setFieldId(String fieldId) { this.fieldId = fieldId; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getFieldType() { return fieldType; }
    public void setFieldType(String fieldType) { this.fieldType = fieldType; }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public String getReportId() { return reportId; }
    public String getEwblxh() { return ewblxh; }
    public void setEwblxh(String ewblxh) { this.ewblxh = ewblxh; }
    public String getEwblName() { return ewblName; }
    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
    public String getFormatStr() { return formatStr; }
    public void setFormatStr(String formatStr) { this.formatStr = formatStr; }
    public void setExcelFormatter(String excelFormatter) { this.excelFormatter = excelFormatter; }
    public Format getFormat() { return format; }
    public int getMaxLength() { return maxLength; }
    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
    public int getMinLength() { return minLength; }
    public int getPrecision() { return precision; }
    public int getScale() { return scale; }
    public void setScale(int scale) { this.scale = scale; }
    public boolean isMustInput() { return mustInput; }
    public List<ValueMapItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ValueMapItem> comboItems) { this.comboItems = comboItems; }
}
