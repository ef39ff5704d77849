/*
 * Deletes rows of t_tpo_declare_main_tsc that carry a nonzero source bill id. When the caller
 * passes ids, doExecute deletes the rows that reference those ids as their source. When it passes
 * none, querySyncDeleteModel2Ids finds rows whose source id no longer exists in
 * t_tctb_declare_main, narrowed by the params filter, and doExecute deletes those rows by fid.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 申报表主表数据删除同步service
 */
public class DeclareMainTableSyncDeleteService extends AbstractDeclareMainTableSyncService{

    private static Log logger = LogFactory.getLog(DeclareMainTableSyncAddService.class);

    @Override
    protected void doExecute(List<Object> model2Ids, Map<String, Object> params) {
        List<Object> newModel2Ids = querySyncDeleteModel2Ids(model2Ids, params);
        if (CollectionUtils.isEmpty(newModel2Ids)) {
            logger.info("syscDelete : not model2 data to do.");
            return;
        }
        logger.info("syncDelete : size: {}", newModel2Ids.size());

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("DELETE FROM t_tpo_declare_main_tsc WHERE (fsourcebillid<>0 and fsourcebillid is not null) AND ");
        // The column must match where the ids came from: caller-supplied ids are source bill ids,
        // while queried ids are this table's own fid values.
        sqlBuilder.appendIn(CollectionUtils.isEmpty(model2Ids) ? "fid" : "fsourcebillid", newModel2Ids);
        DB.execute(DBRoute.of("taxc"), sqlBuilder);
    }

    /**
     * 查询需要删除的数据
     */
    protected List<Object> querySyncDeleteModel2Ids(List<Object> model2Ids, Map<String, Object> params) {
        // Caller-supplied ids are returned unchanged and no query runs.
        if (!CollectionUtils.isEmpty(model2Ids)) {
            return model2Ids;
        }
        // The same filter is applied to both tables, so both sides of the orphan check use the
        // same scope; null means unfiltered.
        SqlBuilder paramFilter = getFilterByParams(params);
        SqlBuilder model2QuerySql = new SqlBuilder();
        model2QuerySql.append("SELECT fid FROM t_tpo_declare_main_tsc WHERE (fsourcebillid<>0 and fsourcebillid is not null) ");
        if (paramFilter != null) {
            model2QuerySql.append(" AND ").appendSqlBuilder(paramFilter);
        }
        // A row counts as orphaned when its source id is absent from t_tctb_declare_main.
        model2QuerySql.append("AND fsourcebillid NOT IN ( ");
        model2QuerySql.append("SELECT fid FROM t_tctb_declare_main ");
        if (paramFilter != null) {
            model2QuerySql.append(" WHERE ").appendSqlBuilder(paramFilter);
        }
        model2QuerySql.append(")");

        List<Object> todoModel2Ids = new ArrayList<>(100);
        try (DataSet model2DataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), model2QuerySql)) {
            while (model2DataSet.hasNext()) {
                Row row = model2DataSet.next();
                todoModel2Ids.add(row.getLong("fid"));
            }
        }

        return todoModel2Ids;
    }
}
