package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): a check-box field. */
public class BooleanProp extends DynamicProperty {
    public BooleanProp() {
        super(null, boolean.class);
    }
}
