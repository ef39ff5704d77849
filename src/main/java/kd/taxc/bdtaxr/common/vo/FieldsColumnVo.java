/*
 * Pairs a field's entity property metadata with a base entity id, through plain getters and
 * setters.
 */
package kd.taxc.bdtaxr.common.vo;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldsColumnVo {
    private IDataEntityProperty fieldEntityProperty;
    private String baseEntityId;

    public IDataEntityProperty getFieldEntityProperty() { return fieldEntityProperty; }
    public void setFieldEntityProperty(IDataEntityProperty fieldEntityProperty) { this.fieldEntityProperty = fieldEntityProperty; }
    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
