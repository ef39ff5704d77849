package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Host stand-in (Kingdee Cosmic platform): runs an entity operation through host.Operations. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        return Operations.execute(entityNumber, operationKey,
                BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber)), option, null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(entityNumber, operationKey, dataEntities, option, null);
    }
}
