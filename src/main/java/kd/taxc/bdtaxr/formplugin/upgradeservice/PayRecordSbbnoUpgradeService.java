/*
 * Backfills the declaration form number, tax authority and entry date on pay records that lack
 * them, as an upgrade step. It reads the incomplete records with raw SQL, looks up each record's
 * linked declaration in tcvat_nsrxx, and writes all found values in one batch update.
 * beforeExecuteSqlWithResult wraps this work and reports success or failure through an
 * UpgradeResult.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * @discription 申报表编号历史数据升级
 */
public class PayRecordSbbnoUpgradeService extends AbstractUpgradeFormPlugin {
    /**
     * Matches records whose number is empty, a single space or null, or whose tax authority is
     * zero or null.
     */
    private static final String QUERY_UPDATE_DATA = "select fid,fssbbid,fpaydate from t_bdtaxr_pay_record where fsbbno = '' or fsbbno = ' ' or fsbbno is null or ftaxauthority = 0 or ftaxauthority is null";
    /**
     * Placeholders are number, tax authority, entry date, id; the entry date is filled from the
     * record's pay date.
     */
    private static final String UPDATE_PAY_RECORD = "update t_bdtaxr_pay_record set fsbbno = ?,ftaxauthority = ?,fentrydate = ? where fid  = ?;";

    private static final Log LOGGER = LogFactory.getLog(PayRecordSbbnoUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = ResManager.loadKDString("申报表编号历史数据开始升级", "PayRecordSbbnoUpgradeService_0", "taxc-bdtaxr", new Object[0]);
        String info = log;
        try {
            this.update();
        } catch (Exception e) {
            success = false;
            // On failure both texts start with the inherited currentData; only info carries the
            // stack trace.
            log = this.currentData + '\n' + ERROR_INFO + '\n';
            info = this.currentData + '\n' + this.getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO, e);
        }
        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);

        return result;
    }

    public void update() {
        // Rows are read below by upper-case keys FID, FSSBBID and FPAYDATE.
        List<Map<String, Object>> payList = DBUtils.query(QUERY_UPDATE_DATA);
        if (CollectionUtils.isEmpty(payList)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(payList.size());

        for (Map<String, Object> payMap : payList) {

            // FID is parsed from its string form, so any numeric column type works.
            long id = Long.parseLong(String.valueOf(payMap.get("FID")));
            String fssbbid = (String)payMap.get("FSSBBID");
            Object fpaydate = payMap.get("FPAYDATE");
            //申报表id 为空 或者 "null"的情况下直接跳过
            if (fssbbid == null || fssbbid.isEmpty() || "null".equals(fssbbid)) {
                continue;
            }

            // A non-numeric id throws here, which ends the run before any row is written.
            long sbbid = Long.parseLong(fssbbid);

            // Records whose linked declaration no longer exists are skipped and stay unchanged.
            boolean exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{
                    new QFilter("id", QCP.equals, Long.valueOf(fssbbid))
            });
            if (exists) {
                DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno,taxauthority", new QFilter[]{
                        new QFilter("id", QCP.equals, sbbid)
                });
                if (null != nsrxx) {
                    String sbbno = nsrxx.getString("billno");
                    Long taxauthority = nsrxx.getLong("taxauthority");
                    // Element order must match the UPDATE_PAY_RECORD placeholders.
                    paramsList.add(new Object[]{sbbno, taxauthority, fpaydate, id});
                }
            }
        }
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        // Nothing is written until this single batch runs after the loop.
        DBUtils.executeBatch(UPDATE_PAY_RECORD, paramsList);
    }

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

}
