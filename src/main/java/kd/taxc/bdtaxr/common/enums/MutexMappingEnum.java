/*
 * Maps a declaration page entity to the entity on which an edit lock is taken. No constants are
 * declared, so getEntity scans an empty array and returns null for every page.
 */
package kd.taxc.bdtaxr.common.enums;

/**
 * 申报表编辑时加互斥锁的实体：申报界面实体 -> 加锁实体。
 * 本模块未登记任何申报界面（界面属于各税种应用），未登记的界面不加锁。
 */
public enum MutexMappingEnum {
    ;

    private final String pageEntity;
    private final String lockEntity;

    MutexMappingEnum(String pageEntity, String lockEntity) {
        this.pageEntity = pageEntity;
        this.lockEntity = lockEntity;
    }

    public static String getEntity(String pageEntity) {
        for (MutexMappingEnum e : values()) {
            // Exact match on the page entity; the method returns the lock entity, not the
            // constant.
            if (e.pageEntity.equals(pageEntity)) {
                return e.lockEntity;
            }
        }
        return null;
    }
}
