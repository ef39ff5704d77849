package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Host stand-in (Kingdee Cosmic platform): a decimal (amount) field. */
public class DecimalProp extends DynamicProperty {
    public DecimalProp() {
        super(null, java.math.BigDecimal.class);
    }
}
