/*
 * Shared logic for the steps that copy declaration main records from t_tctb_declare_main into
 * t_tpo_declare_main_tsc. execute first loads the parameter-config entries of type
 * DeclareMainTableSync into extConfig, then calls the subclass's doExecute. That step can use the
 * helpers here: handleAbnormalData drops ids with duplicate bill numbers or conflicting ids and
 * records them in t_bdtaxr_plugin_upgrade. Other helpers build insert and update SQL and parameter
 * arrays from UpdConstant.NSRXX_DB_FIELD_MAP, and executeBatch runs and clears batches.
 * Config-dependent helpers read extConfig, so they see the configuration only after execute has
 * refreshed it.
 */
package kd.taxc.bdtaxr.business.taxdeclare.update.impl;

import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.business.paramconfig.ParamConfigBusiness;
import kd.taxc.bdtaxr.business.taxdeclare.update.DeclareMainTableSyncService;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareUpgradeLogTypeEnum;
import kd.taxc.bdtaxr.common.upgrade.UpdConstant;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;

/**
 * 申报主表-同步-公共处理逻辑
 */
public abstract class AbstractDeclareMainTableSyncService implements DeclareMainTableSyncService {

    /**
     *  申报主数据表 插入数据 语句
     */
    private static final String INSERT_MAIN_SQL = "INSERT INTO t_tpo_declare_main_tsc (%s) VALUES (%s);";

    /**
     * 申报主数据表 更新数据 语句
     */
    private static final String UPDATE_MAIN_SQL = "UPDATE t_tpo_declare_main_tsc SET %s WHERE FID = ?";

    /**
     * 插入日志表 语句
     */
    private static final String INSERT_LOG_SQL = "INSERT INTO t_bdtaxr_plugin_upgrade (FID,FTABLE,FKEY,FTYPE,FCREATETIME,FSUCCESS,FLOG) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Replaced on every execute by the ParamConfig entries; until then it is an empty map, so
     * getExtFilter returns null and getExtExcludeTemplateTypes an empty list.
     */
    private Map<String, Object> extConfig = new HashMap<>(10);

    /**
     * Fixed order: config is reloaded before doExecute so the subclass sees current settings; the
     * after-step has an empty body.
     */
    @Override
    public void execute(List<Object> model2Ids, Map<String, Object> params) {

        //数据同步操作前处理
        beforeExecute(model2Ids, params);

        //数据同步操作
        doExecute(model2Ids, params);

        //数据同步操作后处理
        afterExecute(model2Ids, params);
    }

    private void beforeExecute(List<Object> model2Ids, Map<String, Object> params) {
        //搜集配置项
        extConfig = getExtConfig();
    }

    protected abstract void doExecute(List<Object> model2Ids, Map<String, Object> params);

    private void afterExecute(List<Object> model2Ids, Map<String, Object> extParam) {

    }

    /**
     * 异常数据处理
     *
     * @param queryModel2Ids 查询出的id集合
     * @param model2Ids      前端传参的id集合
     * @return 去除异常数据后的id集合
     */
    protected List<Object> handleAbnormalData(List<Object> queryModel2Ids, List<Object> model2Ids) {

        /**
         * 异常数据处理：
         * 待解决的异常数据有三种：
         * 1. 编号有重复；
         * 2. ID有重复；
         * 3. 申报主表旧表数据最新修改ID为申报主表新表存量数据ID但存在编号不一致的情况。
         */

        //编号有重复
        List<Object> numberRepeatModel2Ids = queryNumberRepeatModel2Ids(queryModel2Ids);
        // Number-repeat ids are logged as failures (success "0") and removed from queryModel2Ids
        // in place, so the caller's list changes and the ID check below only sees what is left.
        if (!CollectionUtils.isEmpty(numberRepeatModel2Ids)) {
            insertLogByModel2Ids(numberRepeatModel2Ids, DeclareUpgradeLogTypeEnum.NUMBER_REPEAT.getType(), "0");
            queryModel2Ids.removeAll(numberRepeatModel2Ids);
        }

        //ID有重复
        List<Object> idRepeatModel2Ids = queryIDRepeatModel2Ids(queryModel2Ids);
        // Same handling for ids whose new-table row belongs to another source bill; an id already
        // removed above is not checked again.
        if (!CollectionUtils.isEmpty(idRepeatModel2Ids)) {
            insertLogByModel2Ids(idRepeatModel2Ids, DeclareUpgradeLogTypeEnum.ID_REPEAT.getType(), "0");
            queryModel2Ids.removeAll(idRepeatModel2Ids);
        }

        //未传入model2Ids时视为升级：按配置且新表已有来源数据时，记录涉及的所有单据，方便重新升级
        if(CollectionUtils.isEmpty(model2Ids) && !CollectionUtils.isEmpty(queryModel2Ids)){
            // Applies only in upgrade mode (no ids passed) with ids still left. The remaining ids
            // are logged as type DELAY with success "1" only when config collectDelayLogs is "1"
            // and the new table already holds at least one row with a source bill id. These ids
            // stay in the returned list.
            String collectDelayLogs=(String)extConfig.get("collectDelayLogs");
            if(StringUtil.isNotEmpty(collectDelayLogs) && "1".equals(collectDelayLogs)){
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("select fid FROM t_tpo_declare_main_tsc WHERE fsourcebillid <> 0 and fsourcebillid is not null");
                try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), sqlBuilder)) {
                    if(!dataSet.isEmpty()){
                        insertLogByModel2Ids(queryModel2Ids, DeclareUpgradeLogTypeEnum.DELAY.getType(), "1");
                    }
                }
            }
        }
        // Returns the same list object that was passed in, now without the logged abnormal ids.
        return queryModel2Ids;
    }

    /**
     *  @Description 写入异常单据记录
     */
    protected void insertLogByModel2Ids(List<Object> numberRepeatModel2Ids, String log, String success) {
        //第一步：先删除存在的记录
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Existing log rows of this type for the same keys are deleted first, so each id keeps one
        // current row; keys are compared as strings because FKEY stores String.valueOf(id).
        sqlBuilder.append("DELETE FROM t_bdtaxr_plugin_upgrade WHERE ftype = ? AND ", "DeclareMainTableSync");
        sqlBuilder.appendIn("fkey", numberRepeatModel2Ids.stream().map(v -> String.valueOf(v)).collect(Collectors.toList()));
        DB.execute(DBRoute.of("taxc"), sqlBuilder);

        //第二步：插入记录
        String insertLogSQL = INSERT_LOG_SQL;
        /*********** 分批插入日志数据 Begin ***********/
        List<List<Object>> batchList = Lists.partition(numberRepeatModel2Ids, getBatchSize());
        // Batches follow getBatchSize: 4500 ids give batches of 2000, 2000 and 500, each written
        // by its own batch insert.
        for (List<Object> batchIds : batchList) {
            insertBatchLogByIds(insertLogSQL, batchIds, log, success);
        }
        /************* 分批插入日志数据 End ************/
    }

    /**
     * @Description 分批执行写入异常单据记录
     */
    protected void insertBatchLogByIds(String insertLogSQL, List<Object> batchIds, String log, String success) {
        // One id is generated per row and written into slot 0, the FID column, which
        // buildLogInsertParams leaves empty.
        List<Object[]> insertLogParamList = new ArrayList<>(getBatchSize());

        //基于DB方式生成ID
        long[] ids = DB.genLongIds("t_bdtaxr_plugin_upgrade", batchIds.size());

        int size = batchIds.size();
        for (int i = 0; i < size; i++) {
            Object[] insertLogParam = buildLogInsertParams(batchIds.get(i), log, success);
            insertLogParam[0] = ids[i];
            insertLogParamList.add(insertLogParam);
        }

        //日志表批量插入
        DB.executeBatch(DBRoute.of("taxc"), insertLogSQL, insertLogParamList);
    }

    /**
     * @param id 主键Id
     * @Description 构造插入日志数据参数
     */
    protected Object[] buildLogInsertParams(Object id, String log, String success) {
        // Slots follow the columns of INSERT_LOG_SQL: 1 source table, 2 the id as text, 3 the
        // fixed type, 4 current time, 5 success flag, 6 the log type passed as log.
        int size = 7;
        Object[] objects = new Object[size];
        objects[1] = "t_tctb_declare_main";
        objects[2] = String.valueOf(id);
        objects[3] = "DeclareMainTableSync";
        objects[4] = new Timestamp(new Date().getTime());
        objects[5] = success;
        objects[6] = log;
        return objects;
    }

    /**
     * 编号有重复
     */
    protected List<Object> queryNumberRepeatModel2Ids(List<Object> model2Ids) {

        // Empty input returns an immutable empty list without querying.
        if (CollectionUtils.isEmpty(model2Ids)) {
            return Collections.emptyList();
        }

        //编号有重复的单据需要记录
        SqlBuilder model2QuerySql = new SqlBuilder();
        model2QuerySql.append("SELECT fid FROM t_tctb_declare_main ");

        // First case: ids whose bill number occurs more than once among the given ids themselves;
        // with ids 1, 2, 3 carrying numbers A, A, B, ids 1 and 2 are returned.
        model2QuerySql.append("WHERE fbillno IN ( ");
        model2QuerySql.append(" SELECT fbillno FROM t_tctb_declare_main ")
                .append("WHERE ").appendIn("fid", model2Ids).append(" GROUP BY fbillno HAVING count(1)>1) AND ");
        model2QuerySql.appendIn("fid", model2Ids);

        // A set, so an id found by both queries is reported once; fid is read as Long.
        Set<Object> todoModel2Ids = new HashSet<>(getBatchSize());
        try (DataSet model2DataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), model2QuerySql)) {
            while (model2DataSet.hasNext()) {
                Row row = model2DataSet.next();
                todoModel2Ids.add(row.getLong("fid"));
            }
        }

        // Second case: an old row whose bill number already exists in the new table on a row
        // sourced from a different old id.
        SqlBuilder model3QuerySql = new SqlBuilder();
        model3QuerySql.append("SELECT model2.fid AS fid FROM t_tctb_declare_main model2 ")
                .append("INNER JOIN t_tpo_declare_main_tsc model3 ON model2.fbillno = model3.fbillno ");
        model3QuerySql.append("WHERE model3.fsourcebillid <> model2.fid AND")
                .appendIn("model2.fid", model2Ids);

        //新模型已存在编码相同但ID不同的数据需要记录
        try (DataSet model3DataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), model3QuerySql)) {
            while (model3DataSet.hasNext()) {
                Row row = model3DataSet.next();
                todoModel2Ids.add(row.getLong("fid"));
            }
        }
        return new ArrayList<>(todoModel2Ids);
    }

    /**
     * ID有重复
     */
    protected List<Object> queryIDRepeatModel2Ids(List<Object> model2Ids) {
        if (CollectionUtils.isEmpty(model2Ids)) {
            return Collections.emptyList();
        }

        //新模型已存在相同ID但来源单据不同的数据需要记录
        Set<Object> todoModel2Ids = new HashSet<>(getBatchSize());
        SqlBuilder model3QuerySql = new SqlBuilder();
        // Matches new-table rows that share the old row's primary key while pointing to a
        // different source bill id.
        model3QuerySql.append("SELECT model2.fid AS fid FROM t_tctb_declare_main model2 ")
                .append("INNER JOIN t_tpo_declare_main_tsc model3 ON model2.fid = model3.fid ");
        model3QuerySql.append("WHERE model3.fsourcebillid <> model2.fid AND")
                .appendIn("model2.fid", model2Ids);
        try (DataSet model3DataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), model3QuerySql)) {
            while (model3DataSet.hasNext()) {
                Row row = model3DataSet.next();
                todoModel2Ids.add(row.getLong("fid"));
            }
        }
        return new ArrayList<>(todoModel2Ids);
    }

    /**
     * Excluded types are the draft templates, the templates already upgraded and instantiated, and
     * the configured extras; the constant list is copied so these additions never change it.
     */
    protected List<String> getExcludeTemplateTypes() {

        //不需要处理的模板
        List<String> excludeTemplateTypes = new ArrayList<>(UpdConstant.model2DraftTemplateTypes);

        //已升级并实例化的模板类型
        List<String> modelUpdatedTemplateTypes = MultiDeclareBizBusiness.getModelUpdatedTemplateTypes();

        if (!CollectionUtils.isEmpty(modelUpdatedTemplateTypes)) {
            excludeTemplateTypes.addAll(modelUpdatedTemplateTypes);
        }

        List<String> extExcludeTemplateTypes = getExtExcludeTemplateTypes();
        if (!CollectionUtils.isEmpty(extExcludeTemplateTypes)) {
            excludeTemplateTypes.addAll(extExcludeTemplateTypes);
        }
        return excludeTemplateTypes;
    }

    /**
     * 参数配置表获取拓展配置信息
     */
    protected Map<String, Object> getExtConfig() {
        DynamicObject[] dynamicObjects = ParamConfigBusiness.queryParamConfigByType("DeclareMainTableSync");
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return Collections.emptyMap();
        }
        // Keys are configkey and values are configvalue; on a duplicate key the later entry wins.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(k -> k.getString("configkey"), v -> v.getString("configvalue"), (k1, k2) -> k2));
    }

    /**
     * 获取拓展排除模板
     */
    protected List<String> getExtExcludeTemplateTypes() {
        String extExcludeTemplateTypes = (String) extConfig.get("extExcludeTemplateTypes");
        if (StringUtil.isNotEmpty(extExcludeTemplateTypes)) {
            // Splits on commas without trimming, so "A, B" yields "A" and " B".
            return Arrays.stream(extExcludeTemplateTypes.split(",")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 获取前端传递参数过滤字段
     */
    protected SqlBuilder getFilterByParams(Map<String, Object> params) {

        // Returns null when params is null, createTimeRange is empty, or the range does not
        // resolve to exactly two dates; otherwise both bounds are inclusive.
        if (params == null) {
            return null;
        }

        String createTimeRange = (String) params.get("createTimeRange");

        if (StringUtil.isNotEmpty(createTimeRange)) {
            Date[] dates = DateUtils.getDateRangeByFlag(createTimeRange);
            if (dates != null && dates.length == 2) {
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append(" fcreatetime >= ? and fcreatetime <= ?", dates[0], dates[1]);
                return sqlBuilder;
            }
        }
        return null;
    }

    /**
     * 添加扩展过滤条件
     */
    protected String getExtFilter() {
        // Raw configured extFilter text, or null when it is not configured or the config has not
        // yet been loaded by execute.
        return (String) extConfig.get("extFilter");
    }

    /**
     * 获取申报主表查询字段
     */
    protected String getModel2SelectFields() {
        // The select list is the map keys joined by commas, the same keys the build methods read
        // from each row.
        return UpdConstant.NSRXX_DB_FIELD_MAP.keySet().stream().collect(Collectors.joining(","));
    }

    /**
     * 获取新表插入语句
     */
    protected String getModel3InsertSql() {
        // Columns are the map values plus fsourcebillid and fsourcebillno, with one placeholder
        // per key plus two. For a map {a→x, b→y} this gives INSERT INTO t_tpo_declare_main_tsc
        // (x,y,fsourcebillid,fsourcebillno) VALUES (?,?,?,?);. The order of columns and parameters
        // relies on keySet, values and entrySet of one map iterating in the same order.
        String fields = UpdConstant.NSRXX_DB_FIELD_MAP.values().stream().collect(Collectors.joining(","));
        String presitFlag = UpdConstant.NSRXX_DB_FIELD_MAP.keySet().stream().map(field -> "?").collect(Collectors.joining(","));
        return String.format(INSERT_MAIN_SQL, this.getJoinKey(fields, ",fsourcebillid,fsourcebillno"), this.getJoinKey(presitFlag, ",?,?"));
    }

    /**
     * 构建新表插入参数
     */
    protected Object[] buildModel3InsertParam(Row row) {
        // One value per mapped field, then the source id and bill number, in the column order of
        // getModel3InsertSql; a null field takes its default from NSRXX_DB_FIELD_DEFAULT_MAP.
        Object[] params = new Object[UpdConstant.NSRXX_DB_FIELD_MAP.size() + 2];
        int i = 0;
        for (Map.Entry<String, String> entry : UpdConstant.NSRXX_DB_FIELD_MAP.entrySet()) {
            Object obj = row.get(entry.getKey());
            if (obj == null) {
                obj = UpdConstant.NSRXX_DB_FIELD_DEFAULT_MAP.get(entry.getKey());
            }

            //所属模板
            if ("ftemplateid".equalsIgnoreCase(entry.getValue())) {
                // The template value is cast to String: blank or null becomes 0L, other text is
                // parsed as a long, and non-numeric text throws NumberFormatException.
                if (StringUtil.isNotBlank((String) obj)) {
                    obj = Long.parseLong((String) obj);
                } else {
                    obj = 0L;
                }
            }

            params[i] = obj;
            i++;
        }

        //源申报主表ID
        params[i] = row.getLong("id");
        i++;

        //源申报主表编码
        params[i] = row.getString("billno");
        return params;
    }

    /**
     * 获取新表更新语句
     */
    protected String getModel3UpdateSql() {
        // Each mapped column becomes column=?, joined by commas; with {a→x, b→y} this gives UPDATE
        // t_tpo_declare_main_tsc SET x=?,y=? WHERE FID = ?.
        String presitFlag = UpdConstant.NSRXX_DB_FIELD_MAP.values().stream().map(v -> this.getJoinKey(v, "=?")).collect(Collectors.joining(","));
        return String.format(UPDATE_MAIN_SQL, presitFlag);
    }

    /**
     * 构建新表更新参数
     */
    protected Object[] buildModel3UpdateParam(Row row) {
        // Same value rules as the insert builder, but the last slot is the row's id, bound to the
        // WHERE FID = ? placeholder.
        Object[] params = new Object[UpdConstant.NSRXX_DB_FIELD_MAP.size() + 1];
        int i = 0;
        for (Map.Entry<String, String> entry : UpdConstant.NSRXX_DB_FIELD_MAP.entrySet()) {
            Object obj = row.get(entry.getKey());
            if (obj == null) {
                obj = UpdConstant.NSRXX_DB_FIELD_DEFAULT_MAP.get(entry.getKey());
            }

            //所属模板
            if ("ftemplateid".equalsIgnoreCase(entry.getValue())) {
                if (StringUtil.isNotBlank((String) obj)) {
                    obj = Long.parseLong((String) obj);
                } else {
                    obj = 0L;
                }
            }

            params[i] = obj;
            i++;
        }

        //新表记录ID
        params[i] = row.getLong("id");
        return params;
    }

    /**
     * Returns null and skips the database for a null or empty list; otherwise runs the batch and
     * clears the list, so the caller's list is empty afterwards.
     */
    protected int[] executeBatch(String sql, List<Object[]> paramList) {
        if (paramList == null || paramList.size() == 0) {
            return null;
        }
        int[] result = DBUtils.executeBatch(sql, paramList);
        paramList.clear();
        return result;
    }

    /**
     * Used both to partition the log inserts and as the initial capacity of the collections here.
     */
    protected int getBatchSize() {
        return 2000;
    }

    /**
     * Concatenates the parts with no separator, e.g. ("x", "=?") gives "x=?".
     */
    protected String getJoinKey(String... args) {
        StringBuilder str = new StringBuilder();
        for (String arg : args) {
            str.append(arg);
        }
        return str.toString();
    }
}
