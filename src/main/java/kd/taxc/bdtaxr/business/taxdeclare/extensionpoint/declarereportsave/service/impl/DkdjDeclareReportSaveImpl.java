/*
 * Copies a filled-in report into the tcnfep_dkdj_decl_main_new record whose id is the request
 * "Id". Cells are queried from tpo_declare_detail_tsc by entry id and keyed by cell number. The
 * record's entry rows are cleared and saved, then it gets bqybtse and one new entry row built from
 * fixed cell keys before a second save. Tree data saving does nothing and reports success.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

public class DkdjDeclareReportSaveImpl implements DeclareReportSaveService {

    private static Log logger = LogFactory.getLog(DkdjDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // An empty map fails the call before any database access.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        // "Id" must be present; it serves as both the detail entry id and the record's key.
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObjectCollection details = QueryServiceHelper.query("tpo_declare_detail_tsc", "cellnumber,value",
                new QFilter[]{new QFilter("entryid", "=", id)});
        // 申报数据
        DynamicObject dkdjDeclMainNew = BusinessDataServiceHelper.loadSingle(id, "tcnfep_dkdj_decl_main_new");
        DynamicObjectCollection entryentity = dkdjDeclMainNew.getDynamicObjectCollection("entryentity");
        // 先删除之前的内容
        entryentity.clear();
        // Persists the emptied entry list, so the later save stores exactly one entry row.
        SaveServiceHelper.save(new DynamicObject[]{dkdjDeclMainNew});
        Map<String, Object> row = transferToMap(details);
        // Keys take the form "table#field"; a key with no cell sets the field to null.
        dkdjDeclMainNew.set("bqybtse", row.get("tcnfep_declare_entry_1#tcnfep_declare_entry_sjsezzs"));
        DynamicObject object = entryentity.addNew();
        object.set("zsxm", row.get("tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_zsxm"));
        object.set("zspm", row.get("tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_zspm"));
        object.set("jsjc_zzs", row.get("tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_jsjczzs"));
        object.set("yfse_zzs", row.get("tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_yfsezzs"));
        object.set("sjse_zzs", row.get("tcnfep_declare_dkdjde_1#tcnfep_declare_dkdjde_sjsezzs"));
        SaveServiceHelper.save(new DynamicObject[]{dkdjDeclMainNew});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }

    /**
     * For duplicate cell numbers the later row wins; no rows give an empty map, leaving every
     * field set above null.
     */
    private Map<String, Object> transferToMap(DynamicObjectCollection details) {
        if (CollectionUtils.isEmpty(details)) {
            return new HashMap<>(16);
        }
        Map<String, Object> map = new HashMap<>(16);
        details.forEach(s -> map.put(s.getString("cellnumber"), s.get("value")));
        return map;
    }

}
