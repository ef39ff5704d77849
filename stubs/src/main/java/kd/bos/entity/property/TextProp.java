package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): a text field. */
public class TextProp extends DynamicProperty {
    public TextProp() {
        super(null, String.class);
    }
}
