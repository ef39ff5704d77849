/*
 * Builds one snapshot record with a fresh id, fills it from the declaration record and the
 * request, and saves it immediately, returning the saved object.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/** 申报数据快照（历史申报版本 bdtaxr_history_sbb、税局申报数据 bdtaxr_taxbureau_sbb）的保存 */
public class TaxBureauServiceHelper {

    /** 申报表 declares 的表头与申报数据（JSON）存为 entity 的一条快照，扩展参数中的 causedesc、versiontype 一并记下 */
    public static DynamicObject saveData(DynamicObject declares, String entity, DeclareRequestModel requestModel, String declaredata) {
        DynamicObject snapshot = BusinessDataServiceHelper.newDynamicObject(entity);
        snapshot.set("id", DB.genLongId(entity));
        // sbbid and type come from the request, while billno, org, template and period come from
        // declares, so callers pass a record and a request for the same declaration.
        snapshot.set("sbbid", requestModel.getId());
        snapshot.set("billno", declares.getString("billno"));
        snapshot.set("org", declares.get("org"));
        snapshot.set("type", requestModel.getTemplateType());
        snapshot.set("templateid", declares.getString("templateid"));
        snapshot.set("skssqq", declares.getDate("skssqq"));
        snapshot.set("skssqz", declares.getDate("skssqz"));
        snapshot.set("declaredata_tag", declaredata);
        Map<String, Object> extendParams = requestModel.getExtendParams();
        // Without extension parameters, causedesc and versiontype stay unset.
        if (extendParams != null) {
            snapshot.set("causedesc", extendParams.get("causedesc"));
            snapshot.set("versiontype", extendParams.get("versiontype"));
        }
        // The creator is the current request's user, and createtime is the server's current time.
        snapshot.set("creator", RequestContext.get().getCurrUserId());
        snapshot.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{snapshot});
        return snapshot;
    }
}
