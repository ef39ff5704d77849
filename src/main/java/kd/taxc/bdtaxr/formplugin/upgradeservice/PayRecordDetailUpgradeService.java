/*
 * Backfills payment detail rows for historical payment records in t_bdtaxr_pay_record whose fid
 * has no row yet in t_bdtaxr_pay_detail. beforeExecuteSqlWithResult runs update() and turns any
 * exception into a failed UpgradeResult instead of rethrowing it. update() reads the candidate
 * records once, builds one parameter array per detail row, and writes them all with a single batch
 * insert at the end. The report type (fnsrtype) decides how rows are built. Types listed in
 * singleItem and szys_a each get one row from the record's own amount, ccxws gets one row per
 * matching line of tcret_ccxws_zb_hb, and any other type is skipped.
 */
package kd.taxc.bdtaxr.formplugin.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * <p>
 * 处理申报表缴款明细的历史数据升级
 * </p>
 **/
public class PayRecordDetailUpgradeService extends AbstractUpgradeFormPlugin{
    // 需要拆分出来的数据（有缴纳明细的表单）（来源：fnsrtype字段，即申报表类型字段）
    private static List<String> singleItem = Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg",
            "fjsf", "qysdsjb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_jb", "qysds_hdzs_nb", "yhs", "fcs", "cztdsys", "fcscztdsys",
            "fcsprice", "fcshire", "tvpt", "tcvvt", "tcept", "yys", "tcrt", "zzsyjskb");



    /**
     * Only records that have no detail row yet are selected, so a rerun after a successful batch
     * inserts nothing again for them; the row maps are read below with upper-case keys such as FID
     * and FSSBBID.
     */
    private static final String QUERY_UPDATE_DATA = "select fid,fssbbid,fnsrtype,ftaxtype,fyjje,fpaystatus,fskssqq,fskssqz from t_bdtaxr_pay_record where fid not in (select fid from t_bdtaxr_pay_detail)";
    // 插入缴款明细
    private static final String UPDATE_PAY_RECORD = "insert into t_bdtaxr_pay_detail (fid,fentryid,fseq,ftaxitem,fyjjemx,fsjjemx,fsyqjjemx,fdelaypay) values(?,?,?,?,?,?,?,?);";
    private static final Log LOGGER = LogFactory.getLog(PayRecordDetailUpgradeService.class);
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
        // This start message serves as both log and error info when update() finishes without an
        // exception.
        String log = ResManager.loadKDString("申报表缴款明细历史数据开始升级", "PayRecordDetailUpgradeService_0", "taxc-bdtaxr");
        String info = log;
        try {
            // 升级数据
            update();
        } catch (Exception e) {
            success = false;
            // On failure the log becomes the inherited currentData plus ERROR_INFO, and the error
            // info carries the full stack trace; the caller learns of the failure only through
            // success=false.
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
     * 1、查询申报表缴款记录历史数据
     * 2、生成申报表缴款明细
     */
    public void update(){
        // When no record lacks details, nothing is inserted.
        List<Map<String, Object>> payList = DBUtils.query(QUERY_UPDATE_DATA);
        if (CollectionUtils.isEmpty(payList)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(payList.size());
        // 此处注意非空校验
        for (Map<String, Object> payMap : payList) {
            // Unlike the four fields checked below, FID is not checked for emptiness: a null
            // becomes the text "null", which parseLong rejects, failing the whole upgrade.
            long id = Long.parseLong(String.valueOf(payMap.get("FID")));
            Object fssbbid = payMap.get("FSSBBID");
            Object fnsrtype = payMap.get("FNSRTYPE");
            Object ftaxtype = payMap.get("FTAXTYPE");
            Object fpaystatus = payMap.get("FPAYSTATUS");
            // Records missing the declaration id, report type, tax type or pay status are skipped
            // and produce no detail row.
            if(StringUtils.isEmpty(fssbbid) || StringUtils.isEmpty(fnsrtype) || StringUtils.isEmpty(ftaxtype) || StringUtils.isEmpty(fpaystatus)){
                continue;
            }
            Long sbbid = Long.parseLong(String.valueOf(fssbbid));
            String nsrtype = String.valueOf(fnsrtype);
            String taxtype = String.valueOf(ftaxtype);
            String paystatus = String.valueOf(fpaystatus);
            BigDecimal yjje = BigDecimalUtil.toBigDecimal(payMap.get("FYJJE"));
            // Every detail row reuses the record's fid as its parent key, so one record may own
            // several rows told apart by fentryid and fseq.
            Long detailId = id;
            // Paid, unpaid and late-fee amounts start at zero; for each row exactly one of the
            // first two receives the amount, and the late fee always stays zero.
            BigDecimal sjjemx = BigDecimal.ZERO;
            BigDecimal syqjjemx = BigDecimal.ZERO;
            BigDecimal delaypay = BigDecimal.ZERO;
            // 1、单项缴款
            if(singleItem.contains(nsrtype)){  // 走缴款记录表里的税种
                Long detailEntryId = DBServiceHelper.genGlobalLongId();
                int seq = 0;
                String taxitem = taxtype;
                BigDecimal yjjemx = yjje;
                // 1是缴款，其余按未缴款处理
                if(paystatus.equals("1")){
                    sjjemx = yjjemx;
                }else{
                    syqjjemx = yjjemx;
                }
                paramsList.add(new Object[]{detailId, detailEntryId, seq, taxitem, yjjemx, sjjemx, syqjjemx, delaypay});
            } else if("szys_a".equals(nsrtype)){  // 走申报表类型字段
                Long detailEntryId = DBServiceHelper.genGlobalLongId();
                int seq = 0;
                String taxitem = nsrtype;
                BigDecimal yjjemx = yjje;
                if(paystatus.equals("1")){
                    sjjemx = yjjemx;
                }else{
                    syqjjemx = yjjemx;
                }
                paramsList.add(new Object[]{detailId, detailEntryId, seq, taxitem, yjjemx, sjjemx, syqjjemx, delaypay});
            } else if("ccxws".equals(nsrtype)){    // 车船特殊处理，需要多查询一张表
                //申报表信息
                Object fskssqq = payMap.get("FSKSSQQ");
                Object fskssqz = payMap.get("FSKSSQZ");
                if(StringUtils.isEmpty(fskssqq) || StringUtils.isEmpty(fskssqz)){
                    continue;
                }

                String taxname = null;
                QFilter sbbidFilter = new QFilter("sbbid", "=", String.valueOf(sbbid));
                QFilter skssqqFilter = new QFilter("startdate","=",fskssqq);
                QFilter skssqzFilter = new QFilter("enddate","=",fskssqz);
                // 税种编码转换
                if ("zys".equals(taxtype)) {
                    taxtype = "tcrt";
                }
                if ("ccs".equals(taxtype)) {
                    taxtype = "tcvvt";
                }
                if ("hbs".equals(taxtype)) {
                    taxtype = "tcept";
                }
                if ("szys".equals(taxtype)) {
                    taxtype = "tcwat";
                }
                // The localized name of the mapped code is what the taxtype column is compared
                // with; if no enum matches, taxname stays null and the filter compares against
                // null.
                MultiLangEnumBridge multiLangEnumBridge = DeclareTaxType.nssbMatchBaseName(taxtype);
                if (null != multiLangEnumBridge) {
                    taxname = multiLangEnumBridge.loadKDString();
                }
                QFilter taxtypeFilter = new QFilter("taxtype", "=", taxname);
                // The existence check comes first, so nothing is loaded when no line matches.
                boolean exists = QueryServiceHelper.exists("tcret_ccxws_zb_hb", new QFilter[]{sbbidFilter, taxtypeFilter, skssqqFilter, skssqzFilter});
                if(exists){
                    DynamicObject[] sbb = BusinessDataServiceHelper.load("tcret_ccxws_zb_hb","sm,ybse",new QFilter[]{sbbidFilter, taxtypeFilter, skssqqFilter, skssqzFilter});
                    for (int i = 0; i < sbb.length; i++) {
                        Long detailEntryId = DBServiceHelper.genGlobalLongId();
                        // fseq follows the order of the loaded rows starting at 0; each row gets
                        // its own entry id, with tax item from sm and amount from ybse.
                        int seq = i;
                        String taxitem = sbb[i].getString("sm");
                        BigDecimal yjjemx = sbb[i].getBigDecimal("ybse");
                        // 1是缴款，其余按未缴款处理
                        if(paystatus.equals("1")){
                            sjjemx = yjjemx;
                        }else{
                            syqjjemx = yjjemx;
                        }
                        paramsList.add(new Object[]{detailId, detailEntryId, seq, taxitem, yjjemx, sjjemx, syqjjemx, delaypay});
                    }
                }
            }
        }
        // 需确保paramsList有数据，再更新表
        if (CollectionUtils.isEmpty(paramsList)) {
            return;
        }
        // All rows are written in one batch at the end, so an exception while building them leaves
        // the detail table untouched by this run.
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
