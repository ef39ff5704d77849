package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/** Host stand-in (Kingdee Cosmic platform): base of data records. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();
}
