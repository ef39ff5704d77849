package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** Host stand-in (Kingdee Cosmic platform): ORM helpers. */
public class OrmUtils {
    public static IDataEntityType getDataEntityType(Class<?> beanType) {
        return new DataEntityType(beanType);
    }
}
