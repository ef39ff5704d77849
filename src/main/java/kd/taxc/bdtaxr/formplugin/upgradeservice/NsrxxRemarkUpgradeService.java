/*
 * Upgrade step that fills empty remarks on declaration main records with the name of their linked
 * prepay project. beforeExecuteSqlWithResult runs update only when all three tables it reads
 * exist. Any exception is logged, and the result's log and error info are replaced with error
 * text. update first selects the affected ids, then runs one correlated update per id as a batch.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class NsrxxRemarkUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(NsrxxRemarkUpgradeService.class);

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = ResManager.loadKDString("nxx备注字段历史数据升级成功", "NsrxxRemarkUpgradeService_0", "taxc-bdtaxr", new Object[0]);
        String info = log;
        try {
            // All three tables are read by the query and the update, so the data step is skipped
            // when any of them is missing.
            boolean exit=DB.exitsTable(DBRoute.of("taxc"), "t_tctb_declare_main")
                    && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_prepay_declare")
                    && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_prepay_project");
            if (exit){
                update();
            }
        }catch (Exception e){
            // On failure the log gets currentData plus the error header, and the info gets
            // currentData plus the stack trace.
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


    public void update() {
        //查询数据源
        String QUERY_UPDATE_DATA = "select a.fid from t_tctb_declare_main a,t_tcvat_prepay_declare b where a.fid = b.fid and  b.fprepayproject != 0 and  a.fnsrtype = 'zzsyjskb' and (fremark is  null or fremark = ' ' or fremark = '')";
        // Selects main records that have a linked prepay declaration with a non-zero project, type
        // zzsyjskb, and a remark that is null, a single space or empty.
        List<Map<String, Object>> sourceData = DBUtils.query(QUERY_UPDATE_DATA);
        if (CollectionUtils.isEmpty(sourceData)) {
            return;
        }

        // Rows are read by the upper-case key "FID". Each id is then wrapped in its own
        // one-element parameter array for the batch.
        List<Object> sourceIds = sourceData.stream().map(s -> s.get("FID")).collect(Collectors.toList());
        List<Object[]> paramsList = new ArrayList<>(sourceIds.size());
        for (Object id : sourceIds) {
            paramsList.add(new Object[]{id});
        }

        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        // For each id, the subquery takes the zh_CN name of the project referenced by the
        // declaration with the same fid. If no such name row exists, the remark is set to null.
        String UPDATE_DECLARE_MAIN = "update t_tctb_declare_main a  set fremark = (select d.fname from t_tcvat_prepay_declare c,t_tcvat_prepay_project_l d where d.fid = c.fprepayproject and c.fid = a.fid and d.flocaleid = 'zh_CN') where a.fid = ?";
        DBUtils.executeBatch(UPDATE_DECLARE_MAIN, paramsList);

    }

    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
