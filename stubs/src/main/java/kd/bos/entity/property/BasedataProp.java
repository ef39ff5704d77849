package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): a reference to a record of a base-data entity. */
public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public BasedataProp() {
        super(null, DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
