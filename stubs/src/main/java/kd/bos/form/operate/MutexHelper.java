package kd.bos.form.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Host stand-in (Kingdee Cosmic platform): data mutex locks, kept as records of bos_datalock (objectid, entitykey,
 * opkey, user).
 */
public final class MutexHelper {
    private static final String LOCK = "bos_datalock";

    private MutexHelper() {
    }

    /** Takes the lock of a record for the current user; false (with the holder in msg) when another user holds it. */
    public static boolean require(String entityNumber, Object dataObjId, String operationKey, boolean strict,
                                  StringBuilder msg) {
        RequestContext ctx = RequestContext.get();
        String id = String.valueOf(dataObjId);
        DynamicObject held = QueryServiceHelper.queryOne(LOCK, "objectid,user.id,user.name",
                new QFilter[]{new QFilter("objectid", "=", id).and(new QFilter("entitykey", "=", entityNumber))});
        if (held != null) {
            if (held.getLong("user.id") == ctx.getCurrUserId()) {
                return true;
            }
            msg.append(held.getString("user.name")).append(" is working on this record (").append(operationKey)
                    .append(").");
            return false;
        }
        Map<String, Object> lock = new LinkedHashMap<>();
        lock.put("objectid", id);
        lock.put("entitykey", entityNumber);
        lock.put("opkey", operationKey);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", ctx.getCurrUserId());
        user.put("name", ctx.getUserName());
        lock.put("user", user);
        SaveServiceHelper.save(new DynamicObject[]{Store.fromMap(LOCK, lock)});
        return true;
    }

    public static boolean require(IFormView view, MutexLockInfo info, StringBuilder msg) {
        boolean ok = require(info.getEntityNumber(), info.getDataObjId(), info.getOperationKey(), info.isStrict(), msg);
        if (!ok && view != null) {
            view.showTipNotification(msg.toString());
        }
        return ok;
    }

    /** Gives the lock of a record back. */
    public static void release(String entityNumber, String operationKey, Object dataObjId) {
        DeleteServiceHelper.delete(LOCK, new QFilter[]{new QFilter("objectid", "=", String.valueOf(dataObjId))
                .and(new QFilter("entitykey", "=", entityNumber))});
    }
}
