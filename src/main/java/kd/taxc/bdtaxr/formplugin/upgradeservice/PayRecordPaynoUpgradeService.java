/*
 * Fills in a payment number for pay records whose fpayno is empty, a single space or null.
 * beforeExecuteSqlWithResult checks that the table exists on the taxc route, then runs update and
 * reports the outcome in an UpgradeResult. Any exception becomes a failed result that carries the
 * stack trace. update queries the matching rows and loads each one as a bdtaxr_pay_record object.
 * It asks the code rule service for a number scoped by the row's org id, then writes every number
 * back in one batch keyed by fid.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * @discription 缴款编号历史数据升级
 */
public class PayRecordPaynoUpgradeService extends AbstractUpgradeFormPlugin {
    private static final String QUERY_UPDATE_DATA = "select fid,forgid from t_bdtaxr_pay_record where fpayno = '' or fpayno = ' ' or fpayno is null";
    private static final String UPDATE_PAY_RECORD = "update t_bdtaxr_pay_record set fpayno = ? where fid  = ?;";

    private static final Log LOGGER = LogFactory.getLog(PayRecordPaynoUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        // log and info both start as the success message. They change only when the table is
        // missing or an exception is caught.
        String log = ResManager.loadKDString("缴款编号历史数据升级成功", "PayRecordPaynoUpgradeService_0", "taxc-bdtaxr", new Object[0]);
        String info = log;
        try {
            boolean exit = DB.exitsTable(DBRoute.of("taxc"), "t_bdtaxr_pay_record");
            if (exit) {
                this.update();
            } else {
                log = ResManager.loadKDString("无缴款编号需升级缴款记录数据", "PayRecordPaynoUpgradeService_1", "taxc-bdtaxr", new Object[0]);
                info = log;
            }
        } catch (Exception e) {
            success = false;
            // log gets a short error text, while info carries the full stack trace.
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
        List<Map<String, Object>> payList = DBUtils.query(QUERY_UPDATE_DATA);
        if (CollectionUtils.isEmpty(payList)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(payList.size());

        for (Map<String, Object> payMap : payList) {

            // The result maps are read with upper-case keys. The org id is passed to the code rule
            // as a string, so a null org becomes "null".
            Object org = payMap.get("FORGID");
            // A non-numeric fid throws here. Because the batch runs only after the loop, an
            // exception here means no row is updated.
            long id = Long.parseLong(String.valueOf(payMap.get("FID")));

            DynamicObject pay = BusinessDataServiceHelper.loadSingle(id,
                    "bdtaxr_pay_record");

            String number = CodeRuleServiceHelper.getNumber("bdtaxr_pay_record",
                    pay, String.valueOf(org));

            // The array order matches the placeholders in UPDATE_PAY_RECORD: first the new number,
            // then the fid.
            paramsList.add(new Object[]{number, id});
        }
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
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
