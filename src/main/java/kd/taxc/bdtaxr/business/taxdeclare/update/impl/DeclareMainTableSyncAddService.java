/*
 * Inserts into the model 3 declaration table (t_tpo_declare_main_tsc) the declaration main rows
 * that are not yet there. doExecute takes the ids the caller passes, or else finds them with
 * querySyncAddModel2Ids, and hands them to handleAbnormalData. It then reads the matching
 * tcvat_nsrxx rows and sends the insert parameters to executeBatch in groups of getBatchSize().
 */
package kd.taxc.bdtaxr.business.taxdeclare.update.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 申报表主表数据新增同步service
 */
public class DeclareMainTableSyncAddService extends AbstractDeclareMainTableSyncService{

    private static Log logger = LogFactory.getLog(DeclareMainTableSyncAddService.class);

    @Override
    protected void doExecute(List<Object> model2Ids, Map<String, Object> params) {
        // When the caller gives ids they are used as they are. Otherwise the query finds the rows
        // that are missing from model 3. Both lists go to handleAbnormalData, and only its result
        // is synced.
        List<Object> queryModel2Ids = querySyncAddModel2Ids(model2Ids, params);
        List<Object> newModel2Ids = handleAbnormalData(queryModel2Ids, model2Ids);
        if (CollectionUtils.isEmpty(newModel2Ids)) {
            logger.info("syscAdd : not model2 data to do.");
            return;
        }
        logger.info("syscAdd : size: {}", newModel2Ids.size());

        // 增量新增同步
        QFilter model2QFilter = new QFilter("id", "in", newModel2Ids);
        // Try-with-resources closes the dataset even if a batch insert throws partway through.
        try(DataSet model2DataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "tcvat_nsrxx", getModel2SelectFields(),
                new QFilter[]{model2QFilter}, null)) {

            String model3InsertSql = getModel3InsertSql();
            List<Object[]> insertParamList = new ArrayList<>(getBatchSize());
            while (model2DataSet.hasNext()) {
                Row row = model2DataSet.next();
                insertParamList.add(buildModel3InsertParam(row));
                // The batch is sent as soon as the list reaches the batch size, so no single
                // executeBatch call grows with the total row count.
                if (insertParamList.size() == getBatchSize()) {
                    executeBatch(model3InsertSql, insertParamList);
                }
            }
            // Rows left over after the last full batch are sent here; without this step they would
            // never be inserted.
            if (insertParamList.size() > 0) {
                executeBatch(model3InsertSql, insertParamList);
            }
        }
    }


    /**
     * 获取待执行的模型2声明表数据主键id
     */
    protected List<Object> querySyncAddModel2Ids(List<Object> model2Ids, Map<String, Object> params) {
        // Explicit ids skip the query, so the template-type, parameter and extension filters are
        // not applied to them.
        if (!CollectionUtils.isEmpty(model2Ids)) {
            return model2Ids;
        }
        SqlBuilder model2QuerySql = new SqlBuilder();
        // The subquery drops zero and null source ids, because a NULL in a NOT IN list makes the
        // comparison unknown and the outer query would return no rows.
        model2QuerySql.append("SELECT fid FROM t_tctb_declare_main WHERE fid NOT IN " +
                "(SELECT fsourcebillid FROM t_tpo_declare_main_tsc WHERE (fsourcebillid<>0 and fsourcebillid is not null)) ");
        List<String> excludeTemplateTypes = getExcludeTemplateTypes();
        // With excluded types A and B, each is passed to getJoinKey between single quotes and
        // joined with commas, which adds " AND fnsrtype NOT IN ('A','B')".
        if (excludeTemplateTypes.size() > 0) {
            model2QuerySql.append(" AND fnsrtype NOT IN (")
                    .append(excludeTemplateTypes.stream().map(type -> getJoinKey("'", type, "'")).collect(Collectors.joining(",")))
                    .append(")");
        }
        SqlBuilder paramFilter = getFilterByParams(params);
        if (paramFilter != null) {
            model2QuerySql.append(" AND ").appendSqlBuilder(paramFilter);
        }
        String extFilter = getExtFilter();
        if (StringUtils.isNotEmpty(extFilter)) {
            model2QuerySql.append(" AND ").append(extFilter);
        }

        List<Object> todoModel2Ids = new ArrayList<>(getBatchSize());
        // The query goes straight to the taxc route, and each fid is collected as a Long.
        try (DataSet model2DataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), model2QuerySql)) {
            while (model2DataSet.hasNext()) {
                Row row = model2DataSet.next();
                todoModel2Ids.add(row.getLong("fid"));
            }
        }
        return todoModel2Ids;
    }
}
