/*
 * Splits each pay record whose tax type is fjsf into one new pay record per tax type in
 * TaxTypeUtils.FJSF_SPLIT, and replaces any linked deferral application with one copy per split.
 * update gathers deletions and new objects in memory first, then deletes and saves them in one new
 * transaction. beforeExecuteSqlWithResult runs update and always reports success, recording any
 * error in the log and error info. tailDiffMap is shared across all loaded records so amounts can
 * be balanced per declaration and tax type.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 缴款记录附加税拆分升级
 */
public class PayRecordFjsfSplitUpgradePlugin extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(PayRecordFjsfSplitUpgradePlugin.class);

    private static final String PAY_RECOORD_ENTITY = "bdtaxr_pay_record";
    private static final String DEFERPAY_APPLY_ENTITY = "bdtaxr_deferpay_apply";

    private static final String NSRXX_ENTITY = "tcvat_nsrxx";


    /**
     * Returns this plugin itself as the upgrade service.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Runs the split before the upgrade SQL and builds the UpgradeResult from the accumulated
     * logs.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 默认成功，异常时也不置为失败
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long l = System.currentTimeMillis();
        try {
            // 升级数据
            update();
        } catch (Throwable t) {
            // success stays true even on failure, so the upgrade continues; the failing record
            // context in currentData and the stack trace go into the log and info instead.
            success = true;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", ( System.currentTimeMillis() - l )));
        logs.append(log).append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * Runs in two phases: the loop only reads data and builds lists, and nothing is written until
     * the transaction at the end.
     */
    private void update() {
        //查询附加税缴款记录
        DynamicObjectCollection idCollection = QueryServiceHelper.query(PAY_RECOORD_ENTITY, "id", new QFilter[]{new QFilter("taxtype", "=", "fjsf")});
        // The query returns only ids, so the full records are loaded afterwards to copy their
        // fields.
        DynamicObject[] fjsfDatas = BusinessDataServiceHelper.load(idCollection.stream().map(e -> e.get("id")).toArray(), EntityMetadataCache.getDataEntityType(PAY_RECOORD_ENTITY));
        List<DynamicObject> payRecordList = new ArrayList<>(fjsfDatas.length * 3);
        List<DynamicObject> hjsqList = new ArrayList<>(fjsfDatas.length * 3);
        List<Long> delPayRecordIds = new ArrayList<>(fjsfDatas.length);
        List<Long> delHjsqIds = new ArrayList<>(fjsfDatas.length);
        //<申报表id+税种,首笔应缴金额>
        Map<String, BigDecimal> tailDiffMap = new HashMap<>();
        for (DynamicObject fjsfData : fjsfDatas) {
            String sbbid = fjsfData.getString("sbbid");
            if (sbbid == null || sbbid.trim().isEmpty()) {
                continue;
            }
            // Long.parseLong throws on a non-numeric sbbid, which ends update and reaches the
            // catch in beforeExecuteSqlWithResult.
            DynamicObject nsrxx = QueryServiceHelper.queryOne(NSRXX_ENTITY, "org.id as orgId,type", new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid))});
            if (nsrxx == null) {
                continue;
            }
            // Only records that pass both checks above are deleted, so skipped records stay as
            // they are.
            delPayRecordIds.add(fjsfData.getLong("id"));
            BigDecimal jkbl = fjsfData.getBigDecimal("jkbl");
            String paystatus = fjsfData.getString("paystatus");
            long hjsqid = fjsfData.getLong("hjsqid");
            DynamicObject hjsqData = null;
            // A positive hjsqid marks a linked deferral application, which is deleted and copied
            // once per split tax type.
            if (hjsqid > 0) {
                delHjsqIds.add(hjsqid);
                hjsqData = BusinessDataServiceHelper.loadSingle(hjsqid, DEFERPAY_APPLY_ENTITY);
            }
            for (String taxType : TaxTypeUtils.FJSF_SPLIT) {
                DynamicObject data = new DynamicObject(fjsfData.getDynamicObjectType());
                // amt is the declared amount for this one tax type of the declaration, looked up
                // with the taxpayer type.
                BigDecimal amt = DeclarePayHelper.queryFjsfSubAmt(sbbid, taxType, nsrxx.getString("type"));
                String uniqueKey = sbbid + taxType;
                String orgId = nsrxx.getString("orgId");
                // Each new record gets its own bill number from the code rule of the pay record
                // entity and the organisation.
                String num = CodeRuleServiceHelper.getNumber(PAY_RECOORD_ENTITY, data, orgId);
                data.set("billno", num);
                //最后一笔处理
                BigDecimal tailDiffAmt = tailDiffMap.get(uniqueKey);
                BigDecimal yjje;
                // The first record for a declaration and tax type gets amt times jkbl, rounded
                // half up to two places, and stores it. A later record gets amt minus that stored
                // value. For example, amt 100.05 with jkbl 0.5 gives 50.03 first, then 50.02 for
                // the next, which sums to 100.05.
                if (tailDiffAmt == null) {
                    yjje = amt.multiply(jkbl).setScale(2, RoundingMode.HALF_UP);
                    tailDiffMap.put(uniqueKey, yjje);
                } else {
                    yjje = amt.subtract(tailDiffAmt);
                }
                data.set("yjje", yjje);
                data.set("jkbl", jkbl);
                data.set("paystatus", paystatus);
                data.set("deadline", fjsfData.get("deadline"));
                BigDecimal sjje = BigDecimal.ZERO;
                // Only paystatus "1" counts the whole amount as paid; otherwise sjje is zero and
                // syqjje equals yjje.
                if ("1" .equals(paystatus)) {
                    sjje = yjje;
                }
                data.set("sjje", sjje);
                data.set("syqjje", yjje.subtract(sjje));
                data.set("payer", fjsfData.get("payer"));
                data.set("paydate", fjsfData.get("paydate"));
                data.set("sbbid", sbbid);
                data.set("org", fjsfData.get("org"));
                data.set("nsrtype", fjsfData.get("nsrtype"));
                data.set("skssqq", fjsfData.get("skssqq"));
                data.set("skssqz", fjsfData.get("skssqz"));
                data.set("sssq", fjsfData.get("sssq"));
                if (hjsqData != null) {
                    DynamicObject apply = new DynamicObject(hjsqData.getDynamicObjectType());
                    // Each split gets a fresh deferral id, so the copies are separate applications
                    // that hold the source's operator, time and declaration id.
                    hjsqid = DBUtils.getLongId(DEFERPAY_APPLY_ENTITY);
                    apply.set("id", hjsqid);
                    // applyno is set only when the organisation id is known.
                    if (orgId != null) {
                        String applyno = CodeRuleServiceHelper.getNumber(DEFERPAY_APPLY_ENTITY, apply, orgId);
                        apply.set("applyno", applyno);
                    }
                    apply.set("operator", hjsqData.get("operator"));
                    apply.set("operatetime", hjsqData.get("operatetime"));
                    apply.set("sbbid", hjsqData.get("sbbid"));
                    hjsqList.add(apply);
                }
                // Without a linked application this keeps the source hjsqid; with one it points to
                // the copy made for this tax type.
                data.set("hjsqid", hjsqid);
                data.set("sbbentryid", fjsfData.get("sbbentryid"));
                data.set("taxtype", taxType);
                payRecordList.add(data);
            }
        }
        // Deletes and saves share one new transaction, so they commit together or not at all.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //删除原数据，生成新数据
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(PAY_RECOORD_ENTITY), delPayRecordIds.toArray());
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DEFERPAY_APPLY_ENTITY), delHjsqIds.toArray());
                if (!hjsqList.isEmpty()) {
                    SaveServiceHelper.save(hjsqList.toArray(new DynamicObject[0]));
                }
                if (!payRecordList.isEmpty()) {
                    SaveServiceHelper.save(payRecordList.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                LOGGER.error("taxc-PayRecordFjsfSplitUpgradePlugin upgrade fail:", ex);
                // Rolls back all deletes and saves; the exception is only logged and not rethrown,
                // so the caller still reports success.
                h.markRollback();
            }
        }
    }
}
