package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): an administrative-division field (the division id). */
public class AdminDivisionProp extends DynamicProperty {
    public AdminDivisionProp() {
        super(null, long.class);
    }
}
