package kd.bos.mutex.impl;

/** Host stand-in (Kingdee Cosmic platform): what a data mutex lock is for. */
public class MutexLockInfo {
    private String dataObjId;
    private String groupId;
    private String entityNumber;
    private String operationKey;
    private boolean strict;

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }
}
