/*
 * Upgrade step that copies the operate time and operator from deferral applications onto pay
 * records that reference one and have no operate time yet. beforeExecuteSqlWithResult logs start
 * and end with the elapsed milliseconds around update. Any Throwable from update is caught and
 * logged, and the outcome text is appended to the shared logs buffer. update queries the candidate
 * records, loads the referenced applications, maps them by id, builds parameter rows and runs a
 * single batch update.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 根据展期申请单回写税款缴纳记录的操作时间和操作人
 */
public class PayRecordDeferUpgradePlugin extends AbstractUpgradeFormPlugin {

    /**
     * A non-zero fhjsqid means the record references an application. Requiring foperatetime to be
     * null limits the run to records not yet filled.
     */
    private static final String QUERY_UPDATE_DATA = "select fid,fhjsqid,foperatetime,foperator from t_bdtaxr_pay_record where fhjsqid != 0 and foperatetime is null;";

    /**
     * Parameter order is time, operator, fid, matching the arrays built in update.
     */
    private static final String UPDATE_PAY_RECORD = "update t_bdtaxr_pay_record set foperatetime = ?,foperator = ? where fid  = ?;";

    private static final Log LOGGER = LogFactory.getLog(PayRecordDeferUpgradePlugin.class);

    private static final String PAY_RECOORD_ENTITY = "bdtaxr_pay_record";

    private static final String DEFERPAY_APPLY_ENTITY = "bdtaxr_deferpay_apply";

    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;

        addLog(INFO, "PayRecordDeferUpgradePlugin UPGRADE START");
        long startTime = System.currentTimeMillis();

        try {
            update();
        } catch (Throwable t) {
            success = true;
            // On failure the log and info are replaced with currentData plus the error header or
            // the stack trace.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }

        addLog(INFO, String.format("PayRecordDeferUpgradePlugin UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));

        // The outcome line goes after the start and end entries, and the whole buffer becomes the
        // result log.
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 升级方法
     */
    private void update(){

        // 更新数据查询
        List<Map<String, Object>> updatePayList = DBUtils.query(QUERY_UPDATE_DATA);
        if(CollectionUtils.isEmpty(updatePayList)){
            return;
        }

        // Each value is parsed through toString, so whatever numeric type the query returns
        // becomes a Long. Repeated ids stay in the list when several records share one
        // application.
        List<Long> hjsqids = updatePayList.stream().map(u -> Long.parseLong(u.get("FHJSQID").toString())).collect(Collectors.toList());
        DynamicObject[] hjList = BusinessDataServiceHelper.load(hjsqids.toArray(), EntityMetadataCache.getDataEntityType(DEFERPAY_APPLY_ENTITY));
        // reducing(null, (m, n) -> n) keeps the last loaded object for each id, giving a
        // one-to-one map. For example, two objects with id 7 leave only the second.
        Map<Long, DynamicObject> hjmap = Arrays.asList(hjList).stream().collect(Collectors.groupingBy(e -> e.getLong("id"), Collectors.reducing(null, (m, n) -> n)));

        List<Object[]> paramsList = new ArrayList<>(updatePayList.size());
        for(Map<String, Object> payMap : updatePayList){
            // The lookup uses the same parsing as the id list. Records whose application did not
            // load are skipped.
            DynamicObject hjObj = hjmap.get(Long.parseLong(payMap.get("FHJSQID").toString()));
            if(hjObj == null){
                continue;
            }

            // Records are skipped when their application has no operator. The application's
            // operate time is written as it is.
            DynamicObject operator = hjObj.getDynamicObject("operator");
            if(operator == null){
                continue;
            }

            paramsList.add(new Object[]{hjObj.getDate("operatetime"), operator.get("id"), payMap.get("FID")});
        }

        // The batch is skipped when no record found a usable application.
        if(CollectionUtils.isEmpty(paramsList)){
            return;
        }

        DBUtils.executeBatch(UPDATE_PAY_RECORD, paramsList);
    }

}
