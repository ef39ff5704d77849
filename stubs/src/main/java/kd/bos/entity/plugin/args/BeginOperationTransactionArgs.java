package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in (Kingdee Cosmic platform): the event before the standard work of an operation; a plug-in may narrow the rows or cancel the standard work. */
public class BeginOperationTransactionArgs {
    private final String operationKey;
    private DynamicObject[] dataEntities;
    private boolean cancelFormService;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public boolean isCancelFormService() {
        return cancelFormService;
    }

    public void setCancelFormService(boolean cancelFormService) {
        this.cancelFormService = cancelFormService;
    }
}
