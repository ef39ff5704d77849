package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in (Kingdee Cosmic platform): told before a record is loaded into a model; a plug-in may give the record
 * itself.
 */
public class LoadDataEventArgs extends EventObject {
    private DynamicObject dataEntity;

    public LoadDataEventArgs(Object source) {
        super(source);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }
}
