/*
 * Runs before the upgrade SQL and marks declare-main rows as modified when their id appears in the
 * fsbbid column of declare history. If any main row is already flagged, the update does nothing.
 * Any exception is caught and turned into a failed UpgradeResult, with the inherited currentData
 * and ERROR_INFO in the log and the stack trace in the error info.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class DeclareMainUpgradeService extends AbstractUpgradeFormPlugin {

    /**
     * Any returned row means the flag is already in use, which stops the update from running
     * again.
     */
    private static final String CHECK_DRAFT_EDIT = "select fid FROM t_tctb_declare_main where fismodified = '1'";
    /**
     * Blank history rows stored as a single space are excluded, as well as nulls.
     */
    private static final String QUERY_ADJUSTED_SBBIDS = "select distinct fsbbid from t_tctb_declare_his where fsbbid is not null and fsbbid != ' '";
    /**
     * The %s is replaced by the comma-joined ids of one batch, inserted as they are.
     */
    private static final String UPDATE_DECLARE_MAIN = " update t_tctb_declare_main set fismodified = 1 where fid in (%s)";
    private static final Log LOGGER = LogFactory.getLog(DeclareMainUpgradeService.class);
    /**
     * Caps the ids in each IN list; for example, 2500 ids give three updates of 1000, 1000 and
     * 500.
     */
    private static final int BATCH_SIZE = 1000;

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = ResManager.loadKDString("nxx是否修改历史数据升级成功", "DeclareMainUpgradeService_0", "taxc-bdtaxr", new Object[0]);
        String info = log;
        try {
            // 更新数据
            update();
        }catch (Exception e){
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(e);
            LOGGER.error(ERROR_INFO,e);
        }

        result.setLog(log);
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);

        return result;
    }

    public void update(){

        // 申报主表中已有是否修改字段为1的数据时不再升级
        List<Map<String, Object>> checkTargetData = DBUtils.query(CHECK_DRAFT_EDIT);
        if(!CollectionUtils.isEmpty(checkTargetData)){
            return;
        }

        // 查询申报历史表中记录的申报主表id
        List<Map<String, Object>> sourceData = DBUtils.query(QUERY_ADJUSTED_SBBIDS);
        if(CollectionUtils.isEmpty(sourceData)){
            return;
        }

        // 将查询到的申报主表数据标记为已修改
        Set<Object> sbbidSet = sourceData.stream().map(s -> s.get("FSBBID")).collect(Collectors.toSet());
        if(!CollectionUtils.isEmpty(sbbidSet)){
            Object[] sbbids = sbbidSet.toArray();
            for (int i = 0; i < sbbids.length; i += BATCH_SIZE) {
                // Math.min trims the last batch to the remaining ids.
                Object[] batch = Arrays.copyOfRange(sbbids, i, Math.min(i + BATCH_SIZE, sbbids.length));
                DBUtils.execute(String.format(UPDATE_DECLARE_MAIN, StringUtils.join(batch, ",")));
            }
        }
    }

    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
