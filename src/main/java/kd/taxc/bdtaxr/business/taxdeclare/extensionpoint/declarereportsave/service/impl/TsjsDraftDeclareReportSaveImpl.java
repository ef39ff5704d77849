/*
 * Writes a declaration's computed results back onto an existing draft record of type
 * tcvat_tsjs_draft_query. saveTeeData does nothing and reports success, so all the work is in
 * saveBusinessData: it loads the draft by its Id, rebuilds the jzjttype base-data list from the
 * comma-separated jmxmmcId ids, fills the first row of entryentity with sbbid and two amounts from
 * resultData, and saves the draft.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class TsjsDraftDeclareReportSaveImpl implements DeclareReportSaveService {
    private static final Log logger = LogFactory.getLog(TsjsDraftDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // Both maps must be non-empty, and requestParams must hold orgId and Id, or parsing them
        // throws.
        if (!CollectionUtils.isEmpty(requestParams) && !CollectionUtils.isEmpty(resultData)) {
            Long orgId = Long.parseLong(requestParams.get("orgId").toString());
            Long id = Long.parseLong(requestParams.get("Id").toString());
            DynamicObject jzjtDraft = BusinessDataServiceHelper.loadSingle(id, "tcvat_tsjs_draft_query");
            DynamicObjectCollection jzjttypeCollection = jzjtDraft.getDynamicObjectCollection("jzjttype");
            // Cleared before re-adding, so after saving the list holds only the ids sent in this
            // request, and it stays empty if jmxmmcId is absent.
            jzjttypeCollection.clear();
            Object jmxmmcId = requestParams.get("jmxmmcId");
            if (jmxmmcId != null) {
                String[] split = jmxmmcId.toString().split(",");
                // For example, "12,34" becomes [12L, 34L]; any part that is not a plain number
                // makes Long::new throw NumberFormatException.
                Object[] jmxmmcIds = Stream.of(split).map(Long::new).toArray();
                DynamicObject[] jzjtTypes = BusinessDataServiceHelper.load(jmxmmcIds, MetadataServiceHelper.getDataEntityType("tpo_tcvat_bizdef_entity"));
                for(DynamicObject jzjtType : jzjtTypes) {
                    DynamicObject object = jzjttypeCollection.addNew();
                    object.set("fbasedataid", jzjtType);
                }
            }
            DynamicObjectCollection entryentity = (DynamicObjectCollection)jzjtDraft.get("entryentity");
            DynamicObject entry;
            // The draft keeps a single result row: the first existing row is overwritten, and a
            // row is added only when there is none.
            if (CollectionUtils.isEmpty(entryentity)) {
                entry = entryentity.addNew();
            } else {
                entry = (DynamicObject)entryentity.get(0);
            }
            if (entry == null) {
                return BaseResult.fail("");
            }
            entry.set("sbbid", requestParams.get("sbbid"));
            // resultData must hold both the bqybtse#jzjtxm_bys and ytsje#jzjtxm_bys keys with
            // numeric text, or this line or the next throws before anything is saved.
            entry.set("jzjtybtse", new BigDecimal(resultData.get("bqybtse#jzjtxm_bys").toString()));
            entry.set("jzjtytsje", new BigDecimal(resultData.get("ytsje#jzjtxm_bys").toString()));
            // Every change above, the cleared and rebuilt list and the entry row, stays in memory
            // until this single save.
            SaveServiceHelper.save(new DynamicObject[]{jzjtDraft});
            logger.info("finish saveBusinessData");
            return BaseResult.ok();
        } else {
            logger.info("Illegal params!");
            return BaseResult.fail("Illegal params!");
        }
    }

}
