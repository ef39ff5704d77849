/*
 * Contract for one sync step between the two declaration main tables, taking source ids and
 * optional extra params, plus one shared instance each for add, update and delete.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.update.impl.DeclareMainTableSyncAddService;
import kd.taxc.bdtaxr.business.taxdeclare.update.impl.DeclareMainTableSyncDeleteService;
import kd.taxc.bdtaxr.business.taxdeclare.update.impl.DeclareMainTableSyncUpdateService;

/**
 * 申报主表-同步
 */
public interface DeclareMainTableSyncService {

    /**
     * Interface fields are implicitly public static final, so every caller reuses these three
     * objects, including any state an implementation keeps between calls.
     */
    DeclareMainTableSyncService syncAdd = new DeclareMainTableSyncAddService();
    DeclareMainTableSyncService syncUpdate = new DeclareMainTableSyncUpdateService();
    DeclareMainTableSyncService syncDelete = new DeclareMainTableSyncDeleteService();

    void execute(List<Object> model2Ids, Map<String, Object> extParam);

}
