/*
 * Creates, settles and removes pay records in the bdtaxr_pay_record entity for declaration headers
 * (nsrxx) and their sub-entries, and keeps the amount fields on both sides in step. Declaring
 * builds one record per sub-entry, or one per header when it has none: packRecordData fills the
 * record head and updateFormEntity its entry rows. Paying and cancelling payment flip paystatus
 * and move the due amount between sjje and syqjje on the head and its entries. Subclasses supply
 * the sub-entry lookup, whether sub-entries take amount writes, and the tax type. Most save paths
 * are wrapped in beforeSave/afterSave plugin calls.
 */
package kd.taxc.bdtaxr.business.pay.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.pay.IDeclarePayService;
import kd.taxc.bdtaxr.business.subplugin.IPayRecordSaveSubPlugin;
import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveAfterArgs;
import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveBeforeArgs;
import kd.taxc.bdtaxr.business.subplugin.impl.DefaultPayRecordSaveSubPlugin;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.enums.CalendarTaxType;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.PayRecordUtils;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

public abstract class AbstractMultiDeclarePayService implements IDeclarePayService {

    /**
     * Only written to when logging the result of the voucher write-bill call in manualDeclare.
     */
    private static final Log logger = LogFactory.getLog(AbstractDeclarePayService.class);

    /**
     * Entity used for every pay-record load, save, delete and existence check in this class.
     */
    public static final String PAY_RECORD_ENTITY = "bdtaxr_pay_record";
    /**
     * Property list for the loads in buildPayRecord, manualPay and cancelPay; any head or entry
     * field read or written on those loaded records needs to appear here.
     */
    public static String PAY_RECORD_ENTITY_ALL_FIELDS = "billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,hjsqid,sbbentryid,sbbid,isvoucher,sssq,operatetime,operator,yjje,jkbl,paystatus,deadline,sjje,syqjje,payer,paydate,taxtype,skssqq,skssqz,nsrtype,voucherno,taxauthority,sbbno,yspzno,electrictaxno,accountorg,entrydate,entryentity.taxitem,entryentity.yjjemx,entryentity.sjjemx,entryentity.syqjjemx,entryentity.delaypay,entryentity.accorg,entryentity.bizdimensiontype,entryentity.bizdimensionname,entryentity.bizdimensionid,id,entryentity.id,entryentity.seq";

    /**
     * Operate keys put on the plugin args so a save sub-plugin can tell which operation called it:
     * manualDeclare sends DECLARE, manualPay PAY and cancelPay CANCEL_PAY.
     */
    public static final String DECLARE = "declare";
    public static final String CANCEL_DECLARE = "cancelDeclare";
    public static final String PAY = "pay";
    public static final String CANCEL_PAY = "cancelPay";

    /**
     * Sub-entry amount field names written by manualPay and cancelPay for template types other
     * than dkdj and kjqysds.
     */
    public static final String KEY_SJJE = "sjje";
    public static final String KEY_QJJE = "qjje";

    /**
     * Tax types for which packRecordData takes the period from the sub-entry instead of the
     * header, provided a sub-entry exists.
     */
    public static final List<String> TCRET_TAXTYPE = Arrays.asList(
            CalendarTaxType.YHS.getType(),
            CalendarTaxType.FCS.getType(),
            CalendarTaxType.CZTDSYS.getType(),
            CalendarTaxType.HBS.getType(),
            CalendarTaxType.ZYS.getType(),
            CalendarTaxType.CCS.getType(),
            CalendarTaxType.QS.getType(),
            CalendarTaxType.CLGZS.getType(),
            CalendarTaxType.GDZYS.getType(),
            CalendarTaxType.TDZZS.getType(),
            CalendarTaxType.YYS.getType());

    /**
     * nsrtype values for which updateFormEntity adds exactly one entry row whose taxitem is the
     * record's tax type.
     */
    private static List<String> singleItem = Arrays.asList("zzsybnsr", "zzsxgmnsr",
            "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg",
            "fjsf", "qysdsjb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_jb", "qysds_hdzs_nb",
            "yhs", "fcs", "cztdsys", "fcscztdsys", "fcsprice", "fcshire",
            "tvpt", "tcvvt", "tcept", "yys", "tcrt", "zzsyjskb",
            "qtsf_tysbb", "qtsf_fsstysbb", "whsyjsf", "totf_cjrjybzj");

    /**
     * Checked both as a tax type, where packRecordData sets a deadline, and as an nsrtype, where
     * updateFormEntity adds a single entry row.
     */
    private static final List<String> TCNFEP_ITEM = Arrays.asList("dkdj", "kjqysds");

    /**
     * Groups sub-entries of the given headers by the value of the field named in sbbkeys. Declare
     * and cancelDeclare pass "sbbid" and look up by header id; pay and cancelPay pass "id" and
     * look up by the record's sbbentryid, or by sbbid for qtsf_ templates.
     */
    public abstract Map<Long, List<DynamicObject>> getSubEntryMap(List<DynamicObject> nsrxxList, String sbbkeys);

    /**
     * When true, declare, pay and cancel write amounts onto sub-entries and updateSubEntryList
     * saves them; when false, sub-entries are neither changed nor saved.
     */
    public abstract boolean needUpdateSubEntry();

    /**
     * Value stored in the record's taxtype; sbbDy is null when the header has no sub-entries.
     */
    public abstract String getTaxType(DynamicObject nsrxxDy, DynamicObject sbbDy);

    /**
     * Creates unpaid pay records for newly declared headers. In the normal path it skips any
     * sub-entry or header that already has a record, then saves headers, records and sub-entries.
     * In the correction path (one gzsb header that already has records), it adds records only for
     * the shortfall. It also writes the saved ids to the voucher write-bill list.
     */
    @Override
    public void manualDeclare(List<DynamicObject> nsrxxList) {
        //获取指定字段的子项集合
        Map<Long, List<DynamicObject>> subEntryMap = getSubEntryMap(nsrxxList, "sbbid");
        List<DynamicObject> payRecordList = new ArrayList<>();
        // Can only become true when the list holds a single header, so once set it stays true for
        // the whole run.
        boolean flag =  false;
        for (DynamicObject nsrxx : nsrxxList) {
            DynamicObject templatetype = (DynamicObject) nsrxx.get("templatetype");
            String type = templatetype.getString("number");
            //是否更正申报且存在缴款
            if (nsrxxList.size() == 1 && "gzsb".equals(nsrxx.get("versiontype"))
                    && PayRecordUtils.havePayRecord(nsrxxList.get(0))) {
                flag = true;
                if(!"ccxws".equals(type))
                    break;
            }
            List<DynamicObject> subEntryList = subEntryMap.get(nsrxx.getLong("id"));
            BigDecimal totalybtse = BigDecimal.ZERO;
            if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                for (DynamicObject subEntry : subEntryList) {
                    //业规校验申报缴款表是否存在
                    if(!flag) {
                        boolean exists = QueryServiceHelper.exists(PAY_RECORD_ENTITY, new QFilter[]{new QFilter("sbbentryid", "=", subEntry.getLong("id"))});
                        if (exists) continue;
                    }
                    BigDecimal ybtse;
                    //根据附表数据加载少缴金额
                    if(type.startsWith("qtsf_")) {
                        //行为税附表的主表不需要自带实缴，qjje不用减实缴（为0）
                        ybtse = subEntry.getBigDecimal("ybse");
                    } else if(type.equals("dkdj")){
                        ybtse = nsrxx.getBigDecimal("bqybtse");
                    } else if(type.equals("kjqysds")){
                        ybtse = nsrxx.getBigDecimal("bqybtse");
                    } else {
                        ybtse = subEntry.getBigDecimal("bqdybtse");
                    }
                    totalybtse = BigDecimalUtil.addObject(totalybtse, ybtse);
                    // The sub-entry starts fully outstanding. For example, an amount of 120 gives
                    // sjje 0 and qjje 120, which are saved later by updateSubEntryList.
                    if (needUpdateSubEntry()) {//企业所得税月（季）度预缴申报表（按照实际利润额预缴）比较特殊，子项不用写数
                        subEntry.set("sjje", BigDecimal.ZERO);
                        subEntry.set("qjje", ybtse);
                    }
                    // packRecordData repeats the amount selection itself and adds nothing when the
                    // amount is zero or negative.
                    packRecordData(payRecordList, nsrxx, subEntry);

                }
            } else {
                // Headers without sub-entries are matched on sbbid as a string and get one record
                // holding the header's bqybtse.
                boolean exists = QueryServiceHelper.exists(PAY_RECORD_ENTITY, new QFilter[]{new QFilter("sbbid", "=", nsrxx.getString("id"))});
                if (exists) continue;
                totalybtse = nsrxx.getBigDecimal("bqybtse");
                packRecordData(payRecordList, nsrxx, null);
            }

        }
        //更正申报且存在缴款
        if(flag){
            DynamicObject templatetype = (DynamicObject) nsrxxList.get(0).get("templatetype");
            String type = templatetype.getString("number");
            BigDecimal bqybtse;
            List<DynamicObject> subEntryList = subEntryMap.get(nsrxxList.get(0).getLong("id"));
            //按差额补充申报缴款信息
            List<DynamicObject> saveRecords = new ArrayList<>();
            if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                for (DynamicObject sub :subEntryList) {
                    if(type.startsWith("qtsf_")) {
                        bqybtse = sub.getBigDecimal("ybse");
                    } else {
                        bqybtse = sub.getBigDecimal("bqdybtse");
                    }
                    QFilter[] qFilters = { new QFilter("sbbentryid", "=", sub.get("id"))};
                    buildPayRecord(saveRecords, qFilters,bqybtse);
                }
            }else{
                DynamicObject object = nsrxxList.get(0);
                QFilter[] qFilters = {new QFilter("sbbid", "=", object.getString("id"))};
                buildPayRecord(saveRecords, qFilters, object.getBigDecimal("bqybtse"));
            }

            //保存缴款申报记录
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
            //生成凭证白名单
            try {
                // The ids were assigned in buildPayRecord before the save, so they can be read
                // straight from saveRecords.
                List<Long> pkIdList = saveRecords.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                boolean writeBill = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("bdtaxr_pay_record", "audit", pkIdList, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
                logger.info("凭证白名单写入结果：" + writeBill);
            } catch (Exception e) {
                // Any failure in the write-bill call is rethrown as a KDBizException after the
                // records have already been passed to save.
                throw new KDBizException("generatevoucher error!");
            }
        } else {
            //申报后处理相应插件接口保存业务单据
            IPayRecordSaveSubPlugin saveSubPlugin = new DefaultPayRecordSaveSubPlugin();
            // The default sub-plugin is wrapped in a proxy under the DeclarePayService key, and
            // callReplaceIfPresent dispatches to it.
            PluginProxy<IPayRecordSaveSubPlugin> pluginProxy = PluginProxy.create(saveSubPlugin, IPayRecordSaveSubPlugin.class, "kd.taxc.bdtaxr.mservice.api.applypay.DeclarePayService", null);
            PayRecordSaveBeforeArgs beforeArgs = new PayRecordSaveBeforeArgs();
            // No record ids are set for beforeSave because the records have not been saved yet.
            beforeArgs.setOperateKey(DECLARE);
            pluginProxy.callReplaceIfPresent(subPlugin -> {
                subPlugin.beforeSave(beforeArgs);
                return null;
            });

            //保存申报表主表
            SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
            //保存缴款申报记录
            Object[] save = SaveServiceHelper.save(payRecordList.toArray(new DynamicObject[0]));
            //生成凭证白名单
            try {
                List<Long> pkIdList = payRecordList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                boolean writeBill = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("bdtaxr_pay_record", "audit", pkIdList, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
                logger.info("凭证白名单写入结果：" + writeBill);
            } catch (Exception e) {
                throw new KDBizException("generatevoucher error!");
            }
            //保存子项单据
            updateSubEntryList(subEntryMap);
            //申报后处理相应插件接口保存业务单据
            PayRecordSaveAfterArgs afterArgs = new PayRecordSaveAfterArgs();
            List<Long> payRecordIds = Stream.of(save).map(o -> (DynamicObject) o).map(o -> o.getLong("id")).collect(Collectors.toList());
            afterArgs.setOperateKey(DECLARE);
            afterArgs.setPayRecordIds(payRecordIds);
            pluginProxy.callReplaceIfPresent(subPlugin -> {
                subPlugin.afterSave(afterArgs);
                return null;
            });
        }
    }

    /**
     * Appends a new record for the amount by which bqybtse exceeds the total yjje of the existing
     * records matched by qFilters. Example: existing yjje 100 and 30 with a new amount of 150 adds
     * a record of 20. If there are no matches, or the amount does not exceed the total, nothing is
     * added.
     */
    private void buildPayRecord(List<DynamicObject> saveRecords, QFilter[] qFilters, BigDecimal bqybtse) {
        DynamicObject[] records = BusinessDataServiceHelper.load(PAY_RECORD_ENTITY, PAY_RECORD_ENTITY_ALL_FIELDS, qFilters);
        if (records != null && records.length > 0) {
            BigDecimal yjjeSum = Arrays.asList(records).stream().map(d -> d.getBigDecimal("yjje")).reduce(BigDecimal.ZERO, BigDecimal::add);

            if(bqybtse.compareTo(yjjeSum)>0){
                BigDecimal subtract = bqybtse.subtract(yjjeSum);

                //获取第一条数据作为差额的数据
                DynamicObject subtractrecord = records[0];
                // 填充明细表数据，并且更新主表金额
                long[] ids = DBUtils.getLongIds(PAY_RECORD_ENTITY, 1);
                subtractrecord.set("id", ids[0]);
                subtractrecord.set("yjje", subtract);
                subtractrecord.set("sjje", BigDecimal.ZERO);
                subtractrecord.set("syqjje", subtract);
                subtractrecord.set("paystatus", "2");
                subtractrecord.set("isvoucher", "0");
                subtractrecord.set("voucherno", " ");
                // A new bill number is drawn from the code rule using the template's org id, so
                // the copy does not reuse the original billno.
                String number = CodeRuleServiceHelper.getNumber(PAY_RECORD_ENTITY, subtractrecord, subtractrecord.getDynamicObject("org").getString("id"));
                subtractrecord.set("billno", number);
                subtractrecord.set("paydate",null);
                DynamicObjectCollection entryentitys = subtractrecord.getDynamicObjectCollection("entryentity");
                // Each entry row gets a new id and the whole difference as its amounts, whatever
                // the row held before.
                entryentitys.forEach(one -> {
                    long[] ids1 = DBUtils.getLongIds(PAY_RECORD_ENTITY, 1);
                    one.set("id", ids1[0]);
                    one.set("syqjjemx", subtract);
                    one.set("sjjemx", BigDecimal.ZERO);
                    one.set("yjjemx", subtract);
                });

                // 复制出来一条新的数据
                DynamicObject subtractrecord2 = BusinessDataServiceHelper.newDynamicObject(PAY_RECORD_ENTITY);
                BeanCopyUtils.copyDynamicObject(subtractrecord,subtractrecord2);
                saveRecords.add(subtractrecord2);
            }

        }
    }

    /**
     * Undoes a declaration. It zeroes sjje and qjje on sub-entries when needUpdateSubEntry, saves
     * headers and sub-entries, then deletes every pay record whose sbbid is in the list, whatever
     * its paystatus. No plugin hooks run here.
     */
    @Override
    public void cancelDeclare(List<DynamicObject> nsrxxList) {
        Map<Long, List<DynamicObject>> subEntryMap = getSubEntryMap(nsrxxList, "sbbid");
        for (DynamicObject nsrxx : nsrxxList) {
            List<DynamicObject> subEntryList = subEntryMap.get(nsrxx.getLong("id"));
            if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                if (needUpdateSubEntry()) {
                    subEntryList.forEach(subEntry -> {
                        subEntry.set("sjje", BigDecimal.ZERO);
                        subEntry.set("qjje", BigDecimal.ZERO);
                    });
                }
            }
        }
        SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
        updateSubEntryList(subEntryMap);
        List<String> sbbIds = nsrxxList.stream().map(d -> d.getString("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete(PAY_RECORD_ENTITY, new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
    }

    /**
     * Flattens all map values into one list and saves it in a single call. Nothing is saved for an
     * empty map or when needUpdateSubEntry is false.
     */
    private void updateSubEntryList(Map<Long, List<DynamicObject>> subEntryMap) {
        if (EmptyCheckUtils.isNotEmpty(subEntryMap)) {
            if (needUpdateSubEntry()) {
                List<DynamicObject> subEntryList = new ArrayList<>();
                //遍历map集合，把每个note的值全部加入list集合
                (subEntryMap).forEach((k, v) -> subEntryList.addAll(v));
                SaveServiceHelper.save(subEntryList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * Marks every pay record of the given headers as paid with status "1": sjje becomes yjje and
     * syqjje 0. It writes payer and pay date from the header and sets the matching sub-entry's
     * paid and outstanding fields. Collectors.toMap throws IllegalStateException if two headers
     * share an id.
     */
    @Override
    public void manualPay(List<DynamicObject> nsrxxList) {
        List<String> sbbIds = nsrxxList.stream().map(d -> d.getString("id")).collect(Collectors.toList());
        DynamicObject[] payRecords = BusinessDataServiceHelper.load(PAY_RECORD_ENTITY, PAY_RECORD_ENTITY_ALL_FIELDS, new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
        //取得指定字段的子项集合
        Map<Long, List<DynamicObject>> subEntryMap = getSubEntryMap(nsrxxList, "id");
        Map<Long, DynamicObject> nsrxxMap = nsrxxList.stream().collect(Collectors.toMap(d -> d.getLong("id"), v -> v));
        for (DynamicObject payRecord : payRecords) {
            DynamicObject nsrxx = nsrxxMap.get(payRecord.getLong("sbbid"));
            // The header's paydate is used when present; otherwise the current time is used.
            Date paydate = (nsrxx.getDate("paydate") != null)?nsrxx.getDate("paydate"):new Date();
            boolean gzsbFlag = false;
            // The gzsb check reads only the first header, so in a mixed list every record follows
            // that header's versiontype.
            if(!CollectionUtils.isEmpty(nsrxxList) && "gzsb".equals(nsrxxList.get(0).get("versiontype"))){
                //更正申报的不改变已缴款状态
                gzsbFlag = true;
            }
            // In a correction, records already at status "1" keep their existing payment data and
            // are not rewritten.
            if(gzsbFlag && "1".equals(payRecord.get("paystatus"))){
                continue;
            }
             BigDecimal ybtse = nsrxx.getBigDecimal("bqybtse");
            if (EmptyCheckUtils.isNotEmpty(subEntryMap)) {
                DynamicObject templatetype = (DynamicObject) nsrxx.get("templatetype");
                String type = templatetype.getString("number");
                List<DynamicObject> subEntryList = null;
                // qtsf_ sub-entries are found by header id and others by the record's sbbentryid.
                // Only the first sub-entry in the list found is updated.
                if(type.startsWith("qtsf_")) {
                    subEntryList = subEntryMap.get(payRecord.getLong("sbbid"));
                } else {
                    subEntryList = subEntryMap.get(payRecord.getLong("sbbentryid"));
                }
                if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                    DynamicObject subEntry = subEntryList.get(0);
                    BigDecimal bqdybtse;
                     //行为税附表的主表不需要自带实缴
                    if(type.startsWith("qtsf_")) {
                        bqdybtse = subEntry.getBigDecimal("ybse");
                    } else if(type.equals("dkdj")){
                        bqdybtse = ybtse;
                    } else if(type.equals("kjqysds")){
                        bqdybtse = ybtse;
                    } else {
                        bqdybtse = subEntry.getBigDecimal("bqdybtse");
                    }
                    // Every branch makes the same updatePayRecord call; only this branch also
                    // writes sub-entry amounts.
                    updatePayRecord(payRecord, "1", payRecord.getBigDecimal("yjje"), BigDecimal.ZERO,nsrxx.get("payer"),paydate);
                    if (needUpdateSubEntry()) {
                         // dkdj and kjqysds store the paid amount in xsjje and zero a
                         // type-specific field; other types set sjje to the amount and qjje to 0.
                         // Example: bqdybtse 80 gives sjje 80 and qjje 0.
                         if(type.equals("dkdj")){
                            subEntry.set("xsjje",bqdybtse);
                            subEntry.set("sjsezzs", BigDecimal.ZERO);
                        } else if(type.equals("kjqysds")){
                            subEntry.set("xsjje", bqdybtse);
                            subEntry.set("sjse", BigDecimal.ZERO);
                        } else{
                            subEntry.set(KEY_SJJE, bqdybtse);
                            subEntry.set(KEY_QJJE, BigDecimal.ZERO);
                        }
                    }
                } else {
                    updatePayRecord(payRecord, "1", payRecord.getBigDecimal("yjje"), BigDecimal.ZERO,nsrxx.get("payer"),paydate);
                }
            } else {
                updatePayRecord(payRecord, "1", payRecord.getBigDecimal("yjje"), BigDecimal.ZERO,nsrxx.get("payer"),paydate);
            }
        }
        //缴款后处理相应插件接口保存业务单据
        IPayRecordSaveSubPlugin saveSubPlugin = new DefaultPayRecordSaveSubPlugin();
        PluginProxy<IPayRecordSaveSubPlugin> pluginProxy = PluginProxy.create(saveSubPlugin, IPayRecordSaveSubPlugin.class, "kd.taxc.bdtaxr.mservice.api.applypay.DeclarePayService", null);
        PayRecordSaveBeforeArgs beforeArgs = new PayRecordSaveBeforeArgs();
        beforeArgs.setOperateKey(PAY);
        List<Long> payRecordIds = Stream.of(payRecords).map(o -> o.getLong("id")).collect(Collectors.toList());
        // beforeSave receives the ids of all loaded records, including those skipped as already
        // paid in a correction.
        beforeArgs.setPayRecordIds(payRecordIds);
        pluginProxy.callReplaceIfPresent(subPlugin -> {
            subPlugin.beforeSave(beforeArgs);
            return null;
        });

        // Records, headers and sub-entries are saved in that order; afterSave gets ids taken from
        // the save result.
        Object[] save = SaveServiceHelper.save(payRecords);
        SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
        updateSubEntryList(subEntryMap);
        //缴款后处理相应插件接口保存业务单据
        PayRecordSaveAfterArgs afterArgs = new PayRecordSaveAfterArgs();
        List<Long> savedPayRecordIds = Stream.of(save).map(o -> (DynamicObject) o).map(o -> o.getLong("id")).collect(Collectors.toList());
        afterArgs.setOperateKey(PAY);
        afterArgs.setPayRecordIds(savedPayRecordIds);
        pluginProxy.callReplaceIfPresent(subPlugin -> {
            subPlugin.afterSave(afterArgs);
            return null;
        });
    }

    /**
     * Reverses manualPay for every record of the given headers, with no correction skip. Status
     * goes to "2", sjje to 0, syqjje back to yjje, and payer, paydate and entrydate are cleared.
     * Sub-entry amounts move back from the paid field to the outstanding one.
     */
    @Override
    public void cancelPay(List<DynamicObject> nsrxxList) {
        List<String> sbbIds = nsrxxList.stream().map(d -> d.getString("id")).collect(Collectors.toList());
        DynamicObject[] payRecords = BusinessDataServiceHelper.load(PAY_RECORD_ENTITY, PAY_RECORD_ENTITY_ALL_FIELDS, new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
        Map<Long, List<DynamicObject>> subEntryMap = getSubEntryMap(nsrxxList, "id");
        Map<Long, DynamicObject> nsrxxMap = nsrxxList.stream().collect(Collectors.toMap(d -> d.getLong("id"), v -> v));
        for (DynamicObject payRecord : payRecords) {
            DynamicObject nsrxx = nsrxxMap.get(payRecord.getLong("sbbid"));
            DynamicObject templatetype = (DynamicObject) nsrxx.get("templatetype");
            String type = templatetype.getString("number");
            BigDecimal ybtse = nsrxx.getBigDecimal("bqybtse");
            updatePayRecord(payRecord, "2", BigDecimal.ZERO, payRecord.getBigDecimal("yjje"),null,null);
            if (EmptyCheckUtils.isNotEmpty(subEntryMap)) {
                // Same lookup rule as manualPay: qtsf_ by sbbid, other types by sbbentryid, and
                // only the first sub-entry is touched.
                List<DynamicObject> subEntryList = type.startsWith("qtsf_") ? subEntryMap.get(payRecord.getLong("sbbid")) : subEntryMap.get(payRecord.getLong("sbbentryid"));
                if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                    DynamicObject subEntry = subEntryList.get(0);
                     BigDecimal bqdybtse;
                    if(type.startsWith("qtsf_")) {
                        bqdybtse = subEntry.getBigDecimal("ybse");
                    } else if(type.equals("dkdj")){
                        bqdybtse = ybtse;
                    } else if(type.equals("kjqysds")){
                        bqdybtse = ybtse;
                    } else {
                        bqdybtse = subEntry.getBigDecimal("bqdybtse");
                    }

                    if (needUpdateSubEntry()) {
                        if(type.equals("dkdj")){
                            //地价不修改实缴，更改实缴税额与增值税
                            subEntry.set("xsjje", BigDecimal.ZERO);
                            subEntry.set("sjsezzs", bqdybtse);
                        } else if(type.equals("kjqysds")){
                            //修改实缴和实缴所得税
                            subEntry.set("xsjje", BigDecimal.ZERO);
                            subEntry.set("sjse", bqdybtse);
                        } else{
                            // Example: a sub-entry with bqdybtse 80 ends with sjje 0 and qjje 80,
                            // the same state that manualDeclare gave it.
                            subEntry.set(KEY_SJJE, BigDecimal.ZERO);
                            subEntry.set(KEY_QJJE, bqdybtse);
                        }
                    }
                }
            }
        }
        //取消缴款后处理相应插件接口保存业务单据
        IPayRecordSaveSubPlugin saveSubPlugin = new DefaultPayRecordSaveSubPlugin();
        PluginProxy<IPayRecordSaveSubPlugin> pluginProxy = PluginProxy.create(saveSubPlugin, IPayRecordSaveSubPlugin.class, "kd.taxc.bdtaxr.mservice.api.applypay.DeclarePayService", null);
        PayRecordSaveBeforeArgs beforeArgs = new PayRecordSaveBeforeArgs();
        beforeArgs.setOperateKey(CANCEL_PAY);
        List<Long> payRecordIds = Stream.of(payRecords).map(o -> o.getLong("id")).collect(Collectors.toList());
        beforeArgs.setPayRecordIds(payRecordIds);
        pluginProxy.callReplaceIfPresent(subPlugin -> {
            subPlugin.beforeSave(beforeArgs);
            return null;
        });

        Object[] save = SaveServiceHelper.save(payRecords);
        SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
        updateSubEntryList(subEntryMap);
        //取消缴款后处理相应插件接口保存业务单据
        PayRecordSaveAfterArgs afterArgs = new PayRecordSaveAfterArgs();
        List<Long> savedPayRecordIds = Stream.of(save).map(o -> (DynamicObject) o).map(o -> o.getLong("id")).collect(Collectors.toList());
        afterArgs.setOperateKey(CANCEL_PAY);
        afterArgs.setPayRecordIds(savedPayRecordIds);
        pluginProxy.callReplaceIfPresent(subPlugin -> {
            subPlugin.afterSave(afterArgs);
            return null;
        });
    }

    /**
     * Picks the amount for one record with the same rule as manualDeclare, or the header's bqybtse
     * when subEntry is null, and passes it with the tax type and taxlimit to the overload below.
     */
    public void packRecordData(List<DynamicObject> payRecordList, DynamicObject nsrxx, DynamicObject subEntry) {
        if (subEntry == null) {//汇算清缴子表数据为空
            packRecordData(payRecordList, nsrxx, null, getTaxType(nsrxx, subEntry), nsrxx.getBigDecimal("bqybtse"), nsrxx.getString("taxlimit"));
        } else {
            DynamicObject templatetype = (DynamicObject) nsrxx.get("templatetype");
            String type = templatetype.getString("number");
            BigDecimal bqybtse;
            //根据附表数据加载少缴金额
            if(type.startsWith("qtsf_")) {
                 //行为税附表的主表不需要自带实缴，qjje不用减实缴（为0）
                bqybtse = subEntry.getBigDecimal("ybse");
            } else if(type.equals("dkdj")){
                bqybtse = nsrxx.getBigDecimal("bqybtse");
            } else if(type.equals("kjqysds")){
                bqybtse = nsrxx.getBigDecimal("bqybtse");
            } else {
                bqybtse = subEntry.getBigDecimal("bqdybtse");
            }

            String taxlimit = nsrxx.getString("taxlimit");
            Date startDate = nsrxx.getDate("skssqq");
            Date endDate = nsrxx.getDate("skssqz");
            String taxType = getTaxType(nsrxx, subEntry);
            packRecordData(payRecordList, nsrxx, subEntry, taxType, bqybtse, taxlimit);
        }
    }

    /**
     * Builds one unpaid record (paystatus "2", billstatus "C", sjje 0, syqjje equal to ybtse, jkbl
     * 1) and appends it to payRecordList. A zero or negative ybtse returns early, so no record
     * exists for nothing due.
     */
    protected void packRecordData(List<DynamicObject> payRecordList, DynamicObject sbb, DynamicObject subEntry,
                                  String taxtype, BigDecimal ybtse, String taxlimit) {
        Date startDate = null;
        Date endDate = null;
        if (ybtse.compareTo(BigDecimal.ZERO) <= 0) return;
        Object org = sbb.get("org");
        long orgId;
        // org may hold a raw Long id or a loaded DynamicObject; both resolve to the same numeric
        // id for the code rule and account org lookup.
        if (org instanceof Long) {
            orgId = (long) org;
        } else {
            orgId = ((DynamicObject) org).getLong("id");
        }
        Object sbbid = sbb.get("id");
        // 0 marks a header-level record, and the TCRET check below relies on that value.
        Long sbbEntryId = (subEntry == null) ? 0 : subEntry.getLong("id");
        DynamicObject payRecord = BusinessDataServiceHelper.newDynamicObject(PAY_RECORD_ENTITY);
        DynamicObjectCollection entryentity = payRecord.getDynamicObjectCollection("entryentity");
        String number = CodeRuleServiceHelper.getNumber(PAY_RECORD_ENTITY, payRecord, String.valueOf(orgId));
        DynamicObject templatetype = (DynamicObject) sbb.get("templatetype");
        String typenumber = templatetype.getString("number");
        String nsrtype = TaxTypeUtils.getTaxType(typenumber, null);
        payRecord.set("billno", number);
        payRecord.set("yjje", ybtse);
        payRecord.set("jkbl", BigDecimal.ONE);
        payRecord.set("paystatus", "2");
        // For zzsyjskb the header's serialno is stored as sbbno instead of billno.
        if("zzsyjskb".equals(nsrtype)){
            //预交税款月报申报缴款时 增加对于申报表编号的逻辑 防止为空的异常
            payRecord.set("sbbno", sbb.getString("serialno"));
        }else {
            payRecord.set("sbbno", sbb.getString("billno"));
        }
        payRecord.set("taxtype", taxtype);
        payRecord.set("sjje", BigDecimal.ZERO);
        payRecord.set("syqjje", ybtse);
        payRecord.set("sbbid", sbbid);
        payRecord.set("sbbentryid", sbbEntryId);
        // Called before the period is assigned below, so it receives the null start and end dates
        // declared at the top.
        payRecord.set("accountorg", doSetAccountOrg(orgId, startDate, endDate));
        payRecord.set("org", sbb.get("org"));
        // Only TCRET tax types with a real sub-entry take the sub-entry's period; all other cases
        // use the header's skssqq and skssqz.
        if(TCRET_TAXTYPE.contains(taxtype) && sbbEntryId != 0){//汇算清缴处理，统一处理子项
            startDate = subEntry.getDate("skssqq");
            endDate = subEntry.getDate("skssqz");
            payRecord.set("skssqq", startDate);
            payRecord.set("skssqz", endDate);
        }else{
            startDate = sbb.getDate("skssqq");
            endDate = sbb.getDate("skssqz");
            payRecord.set("skssqq", startDate);
            payRecord.set("skssqz", endDate);
        }
        String skssqqStr = DateUtils.format(payRecord.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
        String skssqzStr = DateUtils.format(payRecord.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
        // sssq is the two formatted dates joined by a hyphen.
        payRecord.set("sssq", skssqqStr.concat("-").concat(skssqzStr));
        payRecord.set("nsrtype", nsrtype);
        payRecord.set("billstatus", "C");
        if (TCNFEP_ITEM.contains(taxtype)) {
            // Deadline is the period end plus seven days for dkdj and kjqysds tax types only;
            // other records keep no deadline.
            payRecord.set("deadline", DateUtils.addDay(endDate, 7));
        }
        // Entry rows start with yjjemx equal to ybtse, sjjemx 0 and syqjjemx equal to ybtse,
        // except in the ccxws branch, which takes amounts from the detail rows it loads.
        updateFormEntity(entryentity, nsrtype, taxtype, ybtse, BigDecimal.ZERO, ybtse, String.valueOf(sbbid), startDate, endDate);
        Object taxauthority = sbb.get("taxauthority");
        payRecord.set("taxauthority", taxauthority);
        payRecordList.add(payRecord);
    }

    /**
     * Head amounts come from the caller, while each entry row is recomputed from its own yjjemx.
     * With status "1" a row of 50 gets sjjemx 50 and syqjjemx 0; with any other status it gets
     * sjjemx 0 and syqjjemx 50. entrydate always mirrors payDate, so passing null clears both.
     */
    private void updatePayRecord(DynamicObject payRecord, String payStatus, BigDecimal
            sjje, BigDecimal syqjje,Object payer,Date payDate) {
        payRecord.set("paystatus", payStatus);
        payRecord.set("sjje", sjje);
        payRecord.set("syqjje", syqjje);
        payRecord.set("payer",payer);
        payRecord.set("paydate",payDate);
        payRecord.set("entrydate",payDate);
        DynamicObjectCollection entryentity = payRecord.getDynamicObjectCollection("entryentity");
        if(!CollectionUtils.isEmpty(entryentity)){
            for (DynamicObject dynamicObject : entryentity) {
                if("1".equals(payStatus)){
                    BigDecimal yjjemx = dynamicObject.getBigDecimal("yjjemx");
                    dynamicObject.set("sjjemx",yjjemx);
                    dynamicObject.set("syqjjemx",BigDecimal.ZERO);
                }else{
                    BigDecimal yjjemx = dynamicObject.getBigDecimal("yjjemx");
                    dynamicObject.set("syqjjemx",yjjemx);
                    dynamicObject.set("sjjemx",BigDecimal.ZERO);
                }
            }
        }
    }

    /**
     * Returns the first related account org. The list from setDefaultAccountOrg is never empty
     * because of its 0L fallback, so get(0) does not fail on an empty list.
     */
    private Long doSetAccountOrg(Long taxOrg, Date startDate, Date endDate) {
        Long defaultAccountOrg = setDefaultAccountOrg(taxOrg, startDate, endDate).get(0);
        return defaultAccountOrg;
    }

    /**
     * Related org ids are deduplicated in their original order; a null or empty result from the
     * helper becomes a list holding 0L.
     */
    private List<Long> setDefaultAccountOrg(Long taxOrg, Date startDate, Date endDate) {
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);
        return !CollectionUtils.isEmpty(orgRelations) ? orgRelations.stream().distinct().collect(Collectors.toList())
                : Lists.newArrayList(0L);
    }

    /**
     * 更新分录字段数据
     *
     * @param entryentity 分录
     * @param nsrtype     纳税人类型
     * @param taxtype     税种/项目
     * @param yjje        应缴金额
     * @param sjje        实缴金额
     * @param syqjje      剩余应缴金额
     */
    private void updateFormEntity(DynamicObjectCollection entryentity, String nsrtype, String taxtype, Object yjje, Object sjje, Object syqjje, String sbbid, Date startDate, Date endDate) {
        // Adds entry rows according to nsrtype; an nsrtype matching none of the four branches adds
        // no row. The singleItem and TCNFEP branches use taxtype as taxitem, szys_a uses nsrtype
        // itself, and ccxws adds one row per matching detail line.
        if (singleItem.contains(nsrtype)) {
            //缴款分录设为实际应缴款税种
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("taxitem", taxtype);
            dynamicObject.set("yjjemx", yjje);
            dynamicObject.set("sjjemx", sjje);
            dynamicObject.set("syqjjemx", syqjje);
            dynamicObject.set("delaypay", BigDecimal.ZERO);
        } else if ("szys_a".equals(nsrtype)) {
            //缴款分录税目设为纳税人类型
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("taxitem", nsrtype);
            dynamicObject.set("yjjemx", yjje);
            dynamicObject.set("sjjemx", sjje);
            dynamicObject.set("syqjjemx", syqjje);
            dynamicObject.set("delaypay", BigDecimal.ZERO);
        } else if ("ccxws".equals(nsrtype)) {
            //缴款分录按申报表明细数据生成多条分录
            String taxname = null;
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            QFilter skssqqFilter = new QFilter("startdate", "=", startDate);
            QFilter skssqzFilter = new QFilter("enddate", "=", endDate);
            // These four codes are remapped before the enum lookup; other tax types are looked up
            // unchanged.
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

            MultiLangEnumBridge multiLangEnumBridge = DeclareTaxType.nssbMatchBaseName(taxtype);
            if (null != multiLangEnumBridge) {
                taxname = multiLangEnumBridge.loadKDString();
            }
            // The detail table is filtered by the name text from the enum, not by code. When no
            // enum matches, taxname stays null in this filter.
            QFilter taxtypeFilter = new QFilter("taxtype", "=", taxname);
            DynamicObject[] sbb = BusinessDataServiceHelper.load("tcret_ccxws_zb_hb", "sm,ybse", new QFilter[]{sbbidFilter, taxtypeFilter, skssqqFilter, skssqzFilter});//根据申报表id和税种来确定缴款单据
            // Each matching detail row becomes an unpaid entry whose taxitem is its sm and whose
            // yjjemx and syqjjemx are its ybse.
            for (int i = 0; i < sbb.length; i++) {
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("taxitem", sbb[i].getString("sm"));
                BigDecimal yjjemx = sbb[i].getBigDecimal("ybse");
                dynamicObject.set("yjjemx", yjjemx);
                dynamicObject.set("sjjemx", BigDecimal.ZERO);
                dynamicObject.set("syqjjemx", yjjemx);
                dynamicObject.set("delaypay", BigDecimal.ZERO);
            }

        } else if (TCNFEP_ITEM.contains(nsrtype)) {
            //地价 缴款分录设为实际应缴款税种
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("taxitem", taxtype);
            dynamicObject.set("yjjemx", yjje);
            dynamicObject.set("sjjemx", sjje);
            dynamicObject.set("syqjjemx", syqjje);
            dynamicObject.set("delaypay", BigDecimal.ZERO);
        }
    }

    /**
     * Returns the first assist parameter found for the org and date range, or "0" when the list is
     * empty.
     */
    private String getPolicyParams(String param, String startdate, String enddate, String orgId) {
        List<String> paramList = AssistService.queryAssistParams(param, orgId, startdate, enddate);
        if (paramList.size() > 0) {
            return paramList.get(0);
        }
        return "0";
    }
}
