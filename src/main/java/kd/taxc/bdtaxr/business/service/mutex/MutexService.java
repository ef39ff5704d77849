/*
 * Declares the contract for placing a mutex lock, together with the parameter-map key names that
 * setMutexLockInfo reads from.
 */
package kd.taxc.bdtaxr.business.service.mutex;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mutex.impl.MutexLockInfo;

/**
 * 设置锁接口,在所有的锁都是一样实现情况下
 */
public interface MutexService {

    public static final String MUTEX_DATAOBJID = "dataObjId"; // 单据Id
    public static final String MUTEX_GROUPID = "groupId";
    public static final String MUTEX_ENTITYKEY = "entityKey"; // 实体
    public static final String MUTEX_OPERATIONKEY = "operationKey"; // 前台操作
    public static final String MUTEX_ISSTRICT = "isStrict"; // 是否严格锁
    /**
     * A single static final instance, so every implementation reads the same MutexLockInfo object
     * unless it overrides getMutexLockInfo.
     */
    public static final MutexLockInfo mutexLockInfo = new MutexLockInfo();
    public static final String BOS_DATALOCK = "bos_datalock"; // 锁信息存储表

    public MutexLockInfo getMutexLockInfo();

    public void setMutexLockInfo(Map<String, String> customparam);

    public boolean setMutexLock();

    /**
     * Variant that receives the form view the lock is placed from.
     */
    public boolean setMutexLock(IFormView view);
}
