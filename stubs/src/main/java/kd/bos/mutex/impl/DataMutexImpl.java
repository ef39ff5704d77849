package kd.bos.mutex.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Host stand-in (Kingdee Cosmic platform): reads data mutex locks (records of bos_datalock, as MutexHelper keeps them). */
public class DataMutexImpl {
    /** The holder of the lock on a data row ("userid"), or null when the row is not locked. */
    public Map<String, String> getLockInfo(String objectId, String groupId, String entityNumber) {
        DynamicObject lock = QueryServiceHelper.queryOne("bos_datalock", "objectid,entitykey,user.id",
                new QFilter[] {new QFilter("objectid", "=", objectId).and(new QFilter("entitykey", "=", entityNumber))});
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", lock.getString("user.id"));
        info.put("objectid", objectId);
        info.put("entitykey", entityNumber);
        info.put("groupid", groupId);
        return info;
    }
}
