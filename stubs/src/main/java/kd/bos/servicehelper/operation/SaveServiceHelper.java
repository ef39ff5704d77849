package kd.bos.servicehelper.operation;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Host stand-in (Kingdee Cosmic platform): saves records to the in-memory store (new ids for new records and rows). */
public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return Orm.save(objs);
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(new DynamicObject[]{dataEntity});
    }
}
