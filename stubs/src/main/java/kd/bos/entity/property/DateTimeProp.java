package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): a date/time field. */
public class DateTimeProp extends DynamicProperty {
    public DateTimeProp() {
        super(null, java.util.Date.class);
    }
}
