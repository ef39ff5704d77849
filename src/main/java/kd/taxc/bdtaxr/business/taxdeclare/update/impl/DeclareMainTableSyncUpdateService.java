/*
 * Keeps model 3 declaration rows (tpo_declare_main_tsc) in step with their source declaration main
 * rows. It inserts the rows that have no model 3 counterpart and updates the rows that do.
 * querySyncUpdateModel2Ids picks the rows whose modify time differs between the two tables, unless
 * the caller supplies ids, and that list goes through handleAbnormalData. doExecute then looks up
 * which ids already exist in model 3 by sourcebillid. It reads tcvat_nsrxx and sends each row to
 * either the update batch or the insert batch, each sent in groups of getBatchSize().
 */
package kd.taxc.bdtaxr.business.taxdeclare.update.impl;

import java.util.ArrayList;
import java.util.HashMap;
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
 * 申报表主表数据变更同步service
 */
public class DeclareMainTableSyncUpdateService extends AbstractDeclareMainTableSyncService {

    private static Log logger = LogFactory.getLog(DeclareMainTableSyncAddService.class);

    @Override
    protected void doExecute(List<Object> model2Ids, Map<String, Object> params) {
        List<Object> queryModel2Ids = querySyncUpdateModel2Ids(model2Ids, params);
        List<Object> newModel2Ids = handleAbnormalData(queryModel2Ids, model2Ids);
        // An empty list after abnormal-data handling ends the run before either table is queried.
        if (CollectionUtils.isEmpty(newModel2Ids)) {
            logger.info("syscUpdate : not model2 data to do.");
            return;
        }
        logger.info("syncUpdate : size: {}", newModel2Ids.size());

        // 获取模型3中已存在的模型2的id
        Map<Long, Long> model2ToModel3Map = new HashMap<>(getBatchSize());
        // The map holds each source id found in model 3. Only its keys are used, to decide between
        // update and insert.
        QFilter model3QFilter = new QFilter("sourcebillid", "in", newModel2Ids);
        try (DataSet model3DataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "tpo_declare_main_tsc", "id,sourcebillid", new QFilter[]{model3QFilter}, null)) {
            while (model3DataSet.hasNext()) {
                Row row = model3DataSet.next();
                // If two model 3 rows share a sourcebillid, the later one read overwrites the
                // earlier; the routing is the same either way.
                model2ToModel3Map.put(row.getLong("sourcebillid"), row.getLong("id"));
            }
        }

        // 增量同步
        QFilter model2QFilter = new QFilter("id", "in", newModel2Ids);
        try(DataSet model2DataSet = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), "tcvat_nsrxx", getModel2SelectFields(),
                new QFilter[]{model2QFilter}, null)) {

            String model3InsertSql = getModel3InsertSql();
            List<Object[]> insertParamList = new ArrayList<>(getBatchSize());
            String model3UpdateSql = getModel3UpdateSql();
            List<Object[]> updateParamList = new ArrayList<>(getBatchSize());

            while (model2DataSet.hasNext()) {
                Row row = model2DataSet.next();
                Long id = row.getLong("id");

                // Suppose ids {10, 11} are given and model 3 holds sourcebillid 10. Then row 10 is
                // updated and row 11 is inserted. With caller-supplied ids the insert branch can
                // run; with queried ids every row already has a model 3 match.
                if (model2ToModel3Map.containsKey(id)) {
                    // update
                    updateParamList.add(buildModel3UpdateParam(row));
                    if (updateParamList.size() == getBatchSize()) {
                        executeBatch(model3UpdateSql, updateParamList);
                    }

                } else {
                    // insert
                    insertParamList.add(buildModel3InsertParam(row));
                    if (insertParamList.size() == getBatchSize()) {
                        executeBatch(model3InsertSql, insertParamList);
                    }
                }
            }
            // Partial insert and update batches are sent separately after the loop, so the last
            // rows of each kind are not lost.
            if (insertParamList.size() > 0) {
                executeBatch(model3InsertSql, insertParamList);
            }
            if (updateParamList.size() > 0) {
                executeBatch(model3UpdateSql, updateParamList);
            }

        }
    }

    /**
     * 获取需要变更的数据（模型2和模型3中均存在，但是修改日期等字段不一致时视为变更的数据）
     * @param model2Ids 模型2声明表数据id集合
     * @param params 过滤条件
     */
    protected List<Object> querySyncUpdateModel2Ids(List<Object> model2Ids, Map<String, Object> params) {
        // Caller-supplied ids are returned without the modify-time, template-type or parameter
        // filters.
        if (!CollectionUtils.isEmpty(model2Ids)) {
            return model2Ids;
        }
        SqlBuilder model2QuerySql = new SqlBuilder();
        // The join sits inside an IN subquery. Conditions appended after its closing parenthesis
        // therefore apply to the single outer t_tctb_declare_main, where fnsrtype and the other
        // filter columns are unqualified and unambiguous.
        model2QuerySql.append("SELECT fid FROM t_tctb_declare_main  WHERE fid in ( ");

        model2QuerySql.append("SELECT model2.fid FROM t_tctb_declare_main model2 INNER JOIN t_tpo_declare_main_tsc model3 ON model2.fid = model3.fsourcebillid ");
        // A row counts as changed only when both modify times are present and differ. If either
        // time is NULL, <> is unknown, so that row is not selected.
        model2QuerySql.append("WHERE (model3.fsourcebillid<>0 and model3.fsourcebillid is not null) and model2.fmodifytime <> model3.fmodifytime )");

        List<String> excludeTemplateTypes = getExcludeTemplateTypes();
        if (excludeTemplateTypes.size() > 0) {
            // Same quoted, comma-joined exclusion as the add path, for example " AND fnsrtype NOT
            // IN ('A','B')" for types A and B.
            model2QuerySql.append(" AND fnsrtype NOT IN (")
                    .append(excludeTemplateTypes.stream().map(type -> getJoinKey("'", type, "'")).collect(Collectors.joining(",")))
                    .append(")");
        }
        // A null parameter filter leaves the query unchanged.
        SqlBuilder paramFilter = getFilterByParams(params);
        if (paramFilter != null) {
            model2QuerySql.append(" AND ").appendSqlBuilder(paramFilter);
        }
        String extFilter = getExtFilter();
        if (StringUtils.isNotEmpty(extFilter)) {
            model2QuerySql.append(" AND ").append(extFilter);
        }

        List<Object> todoModel2Ids = new ArrayList<>(getBatchSize());
        // The ids are read from the taxc route with a plain SQL query, not through the entity
        // query used in doExecute.
        try(DataSet model2DataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), model2QuerySql)) {
            while (model2DataSet.hasNext()) {
                Row row = model2DataSet.next();
                todoModel2Ids.add(row.getLong("fid"));
            }
        }

        return todoModel2Ids;
    }
}
