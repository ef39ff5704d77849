/*
 * Loads declaration records, their history snapshots and model update settings through the
 * platform's data service helpers. Each method is a static lookup by id, bill number, app id or
 * flag, and the methods share no state. Where a model id is passed, it picks the entity to read. A
 * null id falls back to a fixed entity name. Otherwise the main table comes from the DeclareTable
 * that MultiTableEnum returns for that model.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

public class MultiDeclareBizDao {

    public static DynamicObject queryMultiDeclareById(Long id){
        return BusinessDataServiceHelper.loadSingle(id,"tpo_declare_main_tsc");
    }

    /**
     * With a null modelId the id is looked up in tcvat_nsrxx. Otherwise the model id is mapped to
     * its DeclareTable, and the id is looked up in that table's main entity.
     */
    public static DynamicObject queryDeclareByIdAndModelId(Long modelId, Long id){
        DynamicObject object = null;
        if (modelId == null){
            object = BusinessDataServiceHelper.loadSingle(id, "tcvat_nsrxx");
        }else {
            DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
            object = BusinessDataServiceHelper.loadSingle(id, declareTable.getMainTable());
        }
        return object;
    }

    /**
     * Picks the entity the same way as queryDeclareByIdAndModelId, but matches on billno instead
     * of the primary key. It loads every sub-field that MetadataUtil lists for the chosen entity.
     */
    public static DynamicObject queryDeclareByNumberAndModelId(Long modelId, String number){
        QFilter qFilter = new QFilter("billno","=",number);
        DynamicObject object = null;
        if (modelId == null){
            object = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", MetadataUtil.getAllSubFieldString("tcvat_nsrxx"), new QFilter[]{qFilter});
        }else {
            DeclareTable declareTable = MultiTableEnum.getDeclareTable(modelId);
            object = BusinessDataServiceHelper.loadSingle(declareTable.getMainTable(), MetadataUtil.getAllSubFieldString(declareTable.getMainTable()), new QFilter[]{qFilter});
        }
        return object;
    }

    /**
     * Matches the update configuration on taxappid and loads all of its queryable fields.
     */
    public static DynamicObject queryDeclareUpdateConfigByAppId(String appId){
        QFilter qFilter = new QFilter("taxappid","=",appId);
        return BusinessDataServiceHelper.loadSingle("tpo_sbmodel_update_conf",MetadataUtil.getAllFieldToQuery("tpo_sbmodel_update_conf"),new QFilter[]{qFilter});
    }

    /**
     * The branch runs the other way from the lookups above. A present modelId reads
     * tpo_history_sbb, and an empty one reads bdtaxr_history_sbb.
     */
    public static DynamicObject queryHisDeclareByIdAndModelId(Long modelId, Long id){
        DynamicObject hisData = null;
        if (ObjectUtils.isNotEmpty(modelId)){
            hisData = BusinessDataServiceHelper.loadSingle(id,"tpo_history_sbb");
        }else {
            hisData = BusinessDataServiceHelper.loadSingle(id,"bdtaxr_history_sbb");
        }
        return hisData;
    }

    public static DynamicObject queryMultiHisDecalreById(Long id){
        return BusinessDataServiceHelper.loadSingle(id,"tpo_history_sbb");
    }

    /**
     * Uses an exists query, so no rows are loaded. The result is true only when bdtaxr_pay_record
     * has a row for this sbbid whose isvoucher is "1".
     */
    public static boolean judgeGenerCert(String sbbid) {
        QFilter filter = new QFilter("sbbid", "=", sbbid).and("isvoucher", "=", "1");
        return QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{filter});
    }

    /**
     * Returns every update-configuration row whose isupdated flag is true, with all queryable
     * fields.
     */
    public static DynamicObject[] queryModelUpdated(){
        QFilter qFilter = new QFilter("isupdated", "=", true);
        return BusinessDataServiceHelper.load("tpo_sbmodel_update_conf",MetadataUtil.getAllFieldToQuery("tpo_sbmodel_update_conf"), new QFilter[]{qFilter});
    }
}
