package kd.bos.servicehelper.operation;

import host.Orm;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Host stand-in (Kingdee Cosmic platform): deletes records of the in-memory store (by filters or by ids). */
public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Orm.deletePks(type.getName(), pks);
    }
}
