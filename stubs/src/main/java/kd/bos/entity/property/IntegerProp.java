package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): an integer field. */
public class IntegerProp extends DynamicProperty {
    public IntegerProp() {
        super(null, int.class);
    }
}
