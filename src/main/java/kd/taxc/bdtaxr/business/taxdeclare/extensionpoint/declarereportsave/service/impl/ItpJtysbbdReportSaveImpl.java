/*
 * Ensures that a placeholder itp_accrualdec_than_rta row exists for a declaration draft. It
 * validates both maps and reads the draft id from "Id". It inserts a row with xuhao 0, isadjuest
 * "no", and draftid and did both set to that id, but only if no row with that did exists yet. The
 * result is fail for empty input, ok after an insert, and null when the row already exists or the
 * save returns nothing.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class ItpJtysbbdReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(ItpJtysbbdReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        // Tree data is not persisted here; null is returned.
        return null;
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // resultData is only checked for emptiness; none of its values are stored.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        // Parsing from toString accepts both a Long and a numeric string; a missing "Id" entry
        // cannot be parsed.
        long id = Long.parseLong(requestParams.get("Id").toString());
        // Existence is checked by did, not draftid; both get the same id below, so either
        // identifies the draft's row.
        boolean exist = QueryServiceHelper.exists("itp_accrualdec_than_rta", new QFilter[]{new QFilter("did", "=", Long.valueOf(id))});
        if (!exist) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_accrualdec_than_rta");
            dynamicObject.set("xuhao", 0L);
            dynamicObject.set("isadjuest", "no");//调整项，否
            dynamicObject.set("draftid", id);
            dynamicObject.set("did", id);
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            // Any non-empty save result counts as success.
            if (save.length > 0) {
                return BaseResult.ok();
            }
        }
        // Reached both when the row already existed and when the save returned nothing.
        return null;
    }

}
