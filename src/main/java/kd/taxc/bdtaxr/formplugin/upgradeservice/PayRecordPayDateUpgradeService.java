/*
 * Fills in the missing payment deadline (fdeadline) of historical payment records.
 * beforeExecuteSqlWithResult runs update() and reports any exception as a failed UpgradeResult.
 * For each record with a null deadline, update() loads its declaration from tcvat_nsrxx to get the
 * tax authority, declare date and period end. It computes the deadline from these values and the
 * record's report type with PayDateUtils.getPayDate, then writes all results in one batch update
 * keyed by fid.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.PayDateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * <p>
 * 处理申报表缴款记录的历史数据升级
 * </p>
 **/
public class PayRecordPayDateUpgradeService extends AbstractUpgradeFormPlugin{

    /**
     * Only null deadlines are selected, so deadlines already filled are never recomputed.
     */
    private static final String QUERY_UPDATE_DATA = "select fid,fnsrtype,fssbbid from t_bdtaxr_pay_record where fdeadline is null";
    // 更新缴款截止日期
    private static final String UPDATE_PAY_RECORD = "update t_bdtaxr_pay_record set fdeadline = ? where fid  = ?;";
    private static final Log LOGGER = LogFactory.getLog(PayRecordPayDateUpgradeService.class);
    /**
     * 重写升级前操作
     * @param ver 全版本号
     * @param iteration 迭代号
     * @param dbKey 数据中心ID
     * @param sqlFileName 脚本名
     * @return 升级结果
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 执行结果
        UpgradeResult result = new UpgradeResult();
        // 默认成功
        boolean success = true;
        // The success message is reported when update() completes; on failure it is replaced
        // below.
        String log = ResManager.loadKDString("缴款截止日期历史数据升级成功", "PayRecordPayDateUpgradeService_0", "taxc-bdtaxr");
        String info = log;
        try {
            // 升级数据
            update();
        } catch (Exception e) {
            success = false;
            // The exception is logged and folded into the result rather than rethrown.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO, e);
        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 升级数据
     * 1、查询申报表缴款记录（截止日期为空的）
     * 2、更新缴款记录的缴款截止日期字段
     */
    public void update(){

        // Declared outside the loop but reassigned for each record before it is used.
        Date paydate = null;
        List<Map<String, Object>> payList = DBUtils.query(QUERY_UPDATE_DATA);
        if (CollectionUtils.isEmpty(payList)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(payList.size());
        // 此处注意非空校验

        for (Map<String, Object> payMap : payList) {
            // FSSBBID is read as a string; null, blank and the literal text "null" are skipped
            // before parsing.
            String fssbbid = (String) payMap.get("FSSBBID");
            if(fssbbid == null || fssbbid.isEmpty() || "null".equals(fssbbid)){
                continue;
            }
            Long nsrxxid = Long.parseLong(fssbbid);
            // Records whose declaration is not found in tcvat_nsrxx are skipped and keep a null
            // deadline.
            boolean exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{new QFilter("id", "=", nsrxxid)});
            if(exists){
                DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle("tcvat_nsrxx", "taxauthority,declaredate,skssqz", new QFilter[]{new QFilter("id", "=", nsrxxid)});
                DynamicObject taxauthority = nsrxx.getDynamicObject("taxauthority");
                // Without a tax authority no deadline is computed, so the record stays unchanged.
                if(null != taxauthority){
                    Long taxauthorityId = taxauthority.getLong("id");
                    Date declaredate = nsrxx.getDate("declaredate");
                    String sbbtype = (String) payMap.get("FNSRTYPE");
                    Date skssqz = nsrxx.getDate("skssqz");
                    paydate = PayDateUtils.getPayDate(declaredate,taxauthorityId,sbbtype,skssqz);
                    long id = Long.parseLong(String.valueOf(payMap.get("FID")));
                    paramsList.add(new Object[]{paydate, id});
                }
            }
        }
        // 需确保paramsList有数据，再更新表
        if (CollectionUtils.isEmpty(paramsList)) {
            // No update is sent when no record produced a deadline.
            return;
        }
        // Each parameter array is (deadline, fid), matching the order of the placeholders in
        // UPDATE_PAY_RECORD.
        DBUtils.executeBatch(UPDATE_PAY_RECORD, paramsList);
    }

    @Override
    protected IUpgradeService getService() {
        // Returns this instance as the upgrade service that the base class drives.
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

}
