/*
 * Static entry points that hand work to the three shared sync steps in
 * DeclareMainTableSyncService. Save and delete pass the given ids and return early when
 * CollectionUtils reports the list empty. The full upgrade runs only the add step, with no ids or
 * params. A refresh runs add, update, then delete, each with the params and no ids.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 申报主表新旧表同步服务
 */
public class DeclareMainTableSyncBusiness {

    private static final Log logger = LogFactory.getLog(DeclareMainTableSyncBusiness.class);

    public static void upgradeModel3Data() {
        DeclareMainTableSyncService.syncAdd.execute(null,null);
    }

    public static void saveModel3Data(List<Object> model2Ids) {
        if (CollectionUtils.isEmpty(model2Ids)) {
            return;
        }
        DeclareMainTableSyncService.syncUpdate.execute(model2Ids,null);
    }

    public static void deleteModel3Data(List<Object> model2Ids) {
        if (CollectionUtils.isEmpty(model2Ids)) {
            return;
        }
        DeclareMainTableSyncService.syncDelete.execute(model2Ids,null);
    }

    public static void refreshModel3Data(Map<String, Object> params) {
        DeclareMainTableSyncService.syncAdd.execute(null,params);
        DeclareMainTableSyncService.syncUpdate.execute(null,params);
        DeclareMainTableSyncService.syncDelete.execute(null,params);
    }

}
