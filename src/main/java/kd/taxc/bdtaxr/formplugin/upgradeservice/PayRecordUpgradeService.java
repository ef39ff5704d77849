/*
 * Backfills org, tax period start and end, period text, taxpayer type, bill status and tax
 * authority on pay records whose forgid is 0 or null. update first builds three lookups. The first
 * is tcvat_nsrxx declarations matched by each row's fssbbid, keeping only those with a non-blank
 * nsrsbh. The second is tctb_tax_main entries matched by unified social code, which supply the tax
 * office. The third is tcret_ccxws_zb_hb entries for rows of qualifying tax types. It then matches
 * each row against these in memory and writes all updates in one batch. beforeExecuteSqlWithResult
 * wraps this with the table-existence check and reports success or failure.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.declare.PayRecordQueryListPlugin;

/**
 * @discription 缴款记录历史数据升级
 */
public class PayRecordUpgradeService extends AbstractUpgradeFormPlugin {
    private static final String QUERY_UPDATE_DATA = "select fid,fssbbid,ftaxtype,fsbbentryid from t_bdtaxr_pay_record where forgid = 0 or forgid is null;";
    private static final String UPDATE_PAY_RECORD = "update t_bdtaxr_pay_record set forgid = ?,fskssqq = ?,fskssqz = ?,fsssq = ?,fnsrtype = ?,fbillstatus = ?,ftaxauthority = ? where fid  = ?;";

    private static final Log LOGGER = LogFactory.getLog(PayRecordUpgradeService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = ResManager.loadKDString("缴款记录数据升级成功", "PayRecordUpgradeService_0", "taxc-bdtaxr", new Object[0]);
        String info = log;
        try {
            boolean exit = DB.exitsTable(DBRoute.of("taxc"), "t_bdtaxr_pay_record");
            if (exit) {
                this.update();
            } else {
                log = ResManager.loadKDString("无需升级缴款记录数据", "PayRecordUpgradeService_1", "taxc-bdtaxr", new Object[0]);
                info = log;
            }
        } catch (Exception e) {
            success = false;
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
        // parseLong turns an unparseable fssbbid into 0, so such rows filter on id 0 instead of
        // failing the query.
        QFilter idFilter = new QFilter("id", QCP.in, payList.stream().map(p -> parseLong(String.valueOf(p.get("FSSBBID")))).collect(Collectors.toList()));
        // A blank taxpayer number is excluded in all three forms: empty, a single space, and null.
        QFilter nxxNsrsbhFilter = new QFilter("nsrsbh", QCP.not_equals, "").and(new QFilter("nsrsbh", QCP.not_equals, " ")).and(QFilter.isNotNull("nsrsbh"));

        String selectFields = "id,org,skssqq,skssqz,type,nsrsbh";
        DynamicObject[] nsrArray = BusinessDataServiceHelper.load("tcvat_nsrxx",
                selectFields, new QFilter[]{idFilter, nxxNsrsbhFilter});
        DynamicObjectCollection nsrCollect = new DynamicObjectCollection();
        Collections.addAll(nsrCollect, nsrArray);
        // When no declaration matches, the method returns before any further queries and no record
        // is touched.
        if (CollectionUtils.isEmpty(nsrCollect)) {
            return;
        }

        QFilter nsrsbhFilter = new QFilter("taxorg.unifiedsocialcode", QCP.in, nsrCollect.stream().map(n -> n.get("nsrsbh")).collect(Collectors.toList()));
        DynamicObject[] taxofficeCollect = BusinessDataServiceHelper.load("tctb_tax_main",
                "id,taxorg.unifiedsocialcode,taxoffice", new QFilter[]{nsrsbhFilter});
        // reducing(null, (m, n) -> n) keeps the last entry per code. For example, if two tax mains
        // share code X, the later one in the loaded array wins. Entries with a blank code are
        // dropped.
        Map<String, DynamicObject> nsrsbhMap = Arrays.asList(taxofficeCollect).stream()
                .filter(t -> StringUtil.isNotBlank(t.getString("taxorg.unifiedsocialcode")))
                .collect(Collectors.groupingBy(t -> t.getString("taxorg.unifiedsocialcode"),
                        Collectors.reducing(null, (m, n) -> n)));

        // This uses the same condition as the per-row check below: tax type is not "szys", the
        // entry id is nonzero, and the type is in TCRET_TAXTYPE. The raw FSBBENTRYID values are
        // used as ids.
        QFilter entryIdFilter = new QFilter("id", QCP.in, payList.stream()
                .filter(p -> !String.valueOf(p.get("FTAXTYPE")).equals("szys") && parseLong(String.valueOf(p.get("FSBBENTRYID"))) != 0
                && PayRecordQueryListPlugin.TCRET_TAXTYPE.contains(String.valueOf(p.get("FTAXTYPE")))).map(p -> p.get("FSBBENTRYID")).collect(Collectors.toList()));

        DynamicObjectCollection zbCollect = QueryServiceHelper.query("tcret_ccxws_zb_hb", "id,sbbid,taxtype,startdate,enddate", new QFilter[]{entryIdFilter});

        List<Object[]> paramsList = new ArrayList<>(payList.size());
        for (Map<String, Object> payMap : payList) {
            long fsbbid = parseLong(String.valueOf(payMap.get("FSSBBID")));
            long fsbbentryid = parseLong(String.valueOf(payMap.get("FSBBENTRYID")));
            String ftaxtype = String.valueOf(payMap.get("FTAXTYPE"));
            // This is a linear search for each row. Rows whose declaration was not loaded, because
            // it is missing or has a blank nsrsbh, are skipped and stay unchanged.
            Optional<DynamicObject> optional = nsrCollect.stream().filter(n -> fsbbid == n.getLong("id")).findFirst();
            if (!optional.isPresent()) {
                continue;
            }
            DynamicObject nsr = optional.get();
            Date skssqq = nsr.getDate("skssqq");
            Date skssqz = nsr.getDate("skssqz");
            // For qualifying tax types, the period comes from the entry's startdate and enddate.
            // If that entry is not found, the declaration's own period dates are kept.
            if (!ftaxtype.equals("szys") && fsbbentryid != 0 && PayRecordQueryListPlugin.TCRET_TAXTYPE.contains(ftaxtype)) {
                Optional<DynamicObject> zbOptional = zbCollect.stream().filter(n -> fsbbentryid == n.getLong("id")).findFirst();
                if (zbOptional.isPresent()) {
                    final DynamicObject zbObj = zbOptional.get();
                    skssqq = zbObj.getDate("startdate");
                    skssqz = zbObj.getDate("enddate");
                }
            }

            // The period text stored in fsssq is the start and end dates formatted in the Chinese
            // year-month-day pattern and joined with "-".
            String skssqqStr = DateUtils.format(skssqq, DateUtils.YYYYMMDD_CHINESE);
            String skssqzStr = DateUtils.format(skssqz, DateUtils.YYYYMMDD_CHINESE);
            DynamicObject org = nsr.getDynamicObject("org");
            DynamicObject taxMain = nsrsbhMap.get(nsr.getString("nsrsbh"));
            // Rows lacking an org, a matching tax main or its tax office are skipped. They keep
            // forgid 0 or null, so a later run selects them again.
            if (org == null || taxMain == null || taxMain.getDynamicObject("taxoffice") == null) {
                continue;
            }
            // The values follow the placeholder order of UPDATE_PAY_RECORD, and bill status is
            // always set to "C".
            paramsList.add(new Object[]{org.getLong("id"), skssqq, skssqz, skssqqStr.concat("-").concat(skssqzStr), nsr.get("type"), "C",
                    taxMain.getDynamicObject("taxoffice").getLong("id"), payMap.get("FID")});
        }
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        DBUtils.executeBatch(UPDATE_PAY_RECORD, paramsList);
    }

    /**
     * Returns 0 after logging on any parse failure. For example, a missing value arrives as the
     * text "null" and yields 0, which callers treat as no id.
     */
    private long parseLong(Object id) {
        try {
            return Long.parseLong(String.valueOf(id));
        } catch (Exception e) {
            LOGGER.error("PayRecordUpgradeService parse id:{0} error", id);
            LOGGER.error(e);
        }
        return 0;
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
