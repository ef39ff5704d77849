package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): a long integer field. */
public class LongProp extends DynamicProperty {
    public LongProp() {
        super(null, long.class);
    }
}
