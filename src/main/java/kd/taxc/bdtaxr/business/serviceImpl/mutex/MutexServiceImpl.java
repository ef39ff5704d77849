/*
 * Acquires and releases platform mutex locks on one data object. An instance keeps one lock
 * description: setMutexLockInfo fills it from a parameter map and must run before either
 * setMutexLock overload, which reads it back through getMutexLockInfo. The static helpers work on
 * their own from rows of the BOS_DATALOCK lock table, to find who holds a lock or to release locks
 * for an object and user.
 */
package kd.taxc.bdtaxr.business.serviceImpl.mutex;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.service.mutex.MutexService;

public class MutexServiceImpl implements MutexService {

    /**
     * Shared instance state, written only by setMutexLockInfo and read by both acquire methods.
     */
    private final MutexLockInfo mutexLockInfo = new MutexLockInfo();

    public void setMutexLockInfo(Map<String, String> customparam) {
        mutexLockInfo.setDataObjId(customparam.get(MutexService.MUTEX_DATAOBJID));
        mutexLockInfo.setGroupId(customparam.get(MutexService.MUTEX_GROUPID));
        mutexLockInfo.setEntityNumber(customparam.get(MutexService.MUTEX_ENTITYKEY));
        mutexLockInfo.setOperationKey(customparam.get(MutexService.MUTEX_OPERATIONKEY));
        mutexLockInfo.setStrict(true); //必须加锁成功才可以后续操作
    }

    @Override
    public MutexLockInfo getMutexLockInfo() {
        return this.mutexLockInfo;
    }


    public boolean setMutexLock() {
        MutexLockInfo mutexLockInfo = this.getMutexLockInfo();
        // Acquires by entity, object and operation keys. The StringBuilder is created here and
        // dropped, so any message written to it never reaches the caller; only the boolean result
        // does.
        boolean require = MutexHelper.require(mutexLockInfo.getEntityNumber(), mutexLockInfo.getDataObjId(), mutexLockInfo.getOperationKey(), mutexLockInfo.isStrict(), new StringBuilder());
        return require;
    }


    public boolean setMutexLock(IFormView view) {
        MutexLockInfo mutexLockInfo = this.getMutexLockInfo();
        // The view-based overload hands over the whole lock description instead of its separate
        // keys.
        boolean require = MutexHelper.require(view, mutexLockInfo, new StringBuilder());
        return require;
    }

    /**
     * 获取锁信息以处理弹窗信息
     *
     * @param qFilter
     * @return
     */
    public static DynamicObject getMutexData(QFilter qFilter) {
        // Returns a single matching lock row with object id and holder id and name, used to tell
        // the user who holds the lock.
        return QueryServiceHelper.queryOne(BOS_DATALOCK, "objectid,user.id,user.name", new QFilter[]{qFilter});
    }

    /**
     * 获取锁信息以处理弹窗信息
     *
     * @param qFilter
     * @return
     */
    public static DynamicObjectCollection getMutexDataCollection(QFilter qFilter) {
        return QueryServiceHelper.query(BOS_DATALOCK, "objectid,user.id,user.name", new QFilter[]{qFilter});
    }

    /**
     * 释放锁
     *
     * @param objectid
     * @param operateKey
     * @param userId
     */
    public static void releaseMutexLock(String objectid, String operateKey, Long userId) {
        DynamicObject data = QueryServiceHelper.queryOne(BOS_DATALOCK, "entitykey,user.id,user.name", new QFilter[]{new QFilter("objectid", "=", objectid).and("user.id", "=", userId)});
        // Releases only when the found row's holder is the current request user, so another user's
        // id releases nothing.
        if (data != null && data.get("user.id").equals(RequestContext.get().getCurrUserId())) {
            MutexHelper.release(data.getString("entitykey"), operateKey, objectid);
        }
    }

    /**
     * 释放多个锁
     *
     * @param objectid
     * @param operateKey
     * @param userId
     */
    public static void releaseMutexLocks(String objectid, String operateKey, Long userId) {
        DynamicObjectCollection data = QueryServiceHelper.query(BOS_DATALOCK, "entitykey,user.id,user.name", new QFilter[]{new QFilter("objectid", "=", objectid).and("user.id", "=", userId)});
        // Releases every matching row, each under its own entitykey but the same operateKey, with
        // no current-user check.
        for (DynamicObject dynamicObject : data) {
            MutexHelper.release(dynamicObject.getString("entitykey"), operateKey, objectid);
        }
    }
}
