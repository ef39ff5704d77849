/*
 * Handles a business event whose source is a JSON list: the first element's map supplies ids, an
 * operate key and a version key, which are turned into enums and passed to doBusiness. doBusiness
 * acts only for the MODEL2 version, deleting main-table data through DeclareMainTableSyncBusiness
 * for DELETE and saving it for any other or null operation. handleEvent returns the event id on
 * every path, including empty input and exceptions, which are logged rather than rethrown.
 */
package kd.taxc.bdtaxr.business.event;

import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.update.DeclareMainTableSyncBusiness;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

import org.apache.commons.collections4.CollectionUtils;

public class DeclareMainChangeEventService implements IEventServicePlugin {

    private static Log logger = LogFactory.getLog(DeclareMainChangeEventService.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        logger.info("DeclareMainChangeEventService,event id:{},number:{}",kdBizEvent.getEventId(),kdBizEvent.getEventNumber());
        try {
            List<LinkedHashMap> paramList = SerializationUtils.fromJsonString(kdBizEvent.getSource(), List.class);
            if(CollectionUtils.isEmpty(paramList)){
                logger.error("DeclareMainChangeEventService paramList isEmpty.");
                return kdBizEvent.getEventId();
            }
            if(paramList != null && paramList.size() > 0) {
                // Only the first map in the list is read; any further elements are ignored.
                Map<String,Object> params = (Map) paramList.get(0);
                if(ObjectUtils.isEmpty(params)){
                    logger.error("DeclareMainChangeEventService params isEmpty.");
                    return kdBizEvent.getEventId();
                }
                List ids = (List) params.get("ids");
                if(CollectionUtils.isEmpty(ids)){
                    logger.error("DeclareMainChangeEventService ids isEmpty.");
                    return kdBizEvent.getEventId();
                }
                // If either key does not resolve to an enum and null comes back, doBusiness does
                // nothing for a null version and saves for a null operation.
                DeclareOperationEnum operate = DeclareOperationEnum.getEnumByKey((String) params.get("operate"));
                ModelVersionEnum version = ModelVersionEnum.getEnumByKey((String) params.get("version"));
                doBusiness(ids,operate,version);
            }
        } catch (Exception e){
            // The exception is logged and not rethrown, so the event id is still returned below.
            logger.error("DeclareMainChangeEventService error."+e.getMessage(),e);
        }
        return kdBizEvent.getEventId();
    }
    
    protected void doBusiness(List ids,DeclareOperationEnum operate,ModelVersionEnum version){
        logger.info("DeclareMainChangeEventService.doBusiness  ids:{},operate:{},version:{}",
                ids,operate,version);
        // The raw ids list is copied into a typed list before it is handed to the sync calls.
        List<Object> model2Ids = Lists.newArrayList(ids);
        // Versions are matched by their version string, so a null version or any version other
        // than MODEL2 falls through with no action.
        if(version != null && ModelVersionEnum.MODEL2.getVersion().equals(version.getVersion())){
            // V2版本
            if(operate != null && DeclareOperationEnum.DELETE.getOperation().equals(operate.getOperation())){
                // 需要进行删除主表信息
                DeclareMainTableSyncBusiness.deleteModel3Data(model2Ids);
            } else {
                // 需要进行同步保存
                DeclareMainTableSyncBusiness.saveModel3Data(model2Ids);
            }
        }
    }
}
