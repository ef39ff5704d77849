package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): a flex (assistant dimensions) field. */
public class FlexProp extends DynamicProperty {
    public FlexProp() {
        super(null, kd.bos.dataentity.entity.DynamicObject.class);
    }
}
