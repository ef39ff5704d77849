/*
 * Implements four operations on lists of declaration rows (nsrxx). manualDeclare builds and saves
 * bdtaxr_pay_record records from each row or its sub-entries. cancelDeclare zeroes the rows' owed
 * amounts and deletes their records. manualPay and cancelPay switch the loaded records' paystatus
 * and move amounts between the paid and owed fields of rows and sub-entries. Subclasses supply the
 * sub-entry lookup, whether sub-entries are written back, and the tax type of each record. Records
 * are built through the public packRecordData, which picks the amount per declaration type and
 * calls the protected overload that fills the header and then updateFormEntity for the entries. A
 * single corrective ("gzsb") declaration that already has records is instead netted against them
 * by the buildPayRecord overloads, and manualDeclare's normal path, manualPay and cancelPay wrap
 * their record save in IPayRecordSaveSubPlugin before and after hooks.
 */
package kd.taxc.bdtaxr.business.pay.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.ErrorCode;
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
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.business.pay.IDeclarePayService;
import kd.taxc.bdtaxr.business.pay.impl.ccxws.CcxwsDimensionPayService;
import kd.taxc.bdtaxr.business.pay.impl.ccxws.CcxwsDimensionPayServiceFactory;
import kd.taxc.bdtaxr.business.subplugin.IPayRecordSaveSubPlugin;
import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveAfterArgs;
import kd.taxc.bdtaxr.business.subplugin.args.PayRecordSaveBeforeArgs;
import kd.taxc.bdtaxr.business.subplugin.impl.DefaultPayRecordSaveSubPlugin;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.CalendarTaxType;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareMQEvent;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.PayDateUtils;
import kd.taxc.bdtaxr.common.util.PayRecordUtils;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 申报缴款服务：人工申报、作废申报、人工缴税、作废缴税
 *
 */
public abstract class AbstractDeclarePayService implements IDeclarePayService {

    private static final Log logger = LogFactory.getLog(AbstractDeclarePayService.class);

    /**
     * Entity name of the pay records; used to load, create, number and delete them throughout this
     * class.
     */
    public static final String PAY_RECORD_ENTITY = "bdtaxr_pay_record";
    /**
     * Field list passed to every BusinessDataServiceHelper.load of pay records here. The
     * entryentity.* fields make the loaded records carry their entries, which buildPayRecord and
     * updatePayRecord read and change.
     */
    public static String PAY_RECORD_ENTITY_ALL_FIELDS =
            "billno,billstatus,creator,modifier,auditor," +
                    "auditdate,modifytime,createtime," +
                    "org,hjsqid,sbbentryid,sbbid,isvoucher,sssq," +
                    "operatetime,operator,yjje,jkbl,paystatus," +
                    "deadline,sjje,syqjje,payer,paydate,taxtype," +
                    "skssqq,skssqz,nsrtype,voucherno,taxauthority," +
                    "sbbno,yspzno,electrictaxno,accountorg,entrydate," +
                    "entryentity.taxitem,entryentity.yjjemx,entryentity.sjjemx,entryentity.syqjjemx,entryentity.delaypay," +
                    "entryentity.accorg,entryentity.bizdimensiontype,entryentity.bizdimensionname,entryentity.bizdimensionid," +
                    "id,entryentity.id,entryentity.seq,sjznj";
    /**
     * Operate keys handed to the save sub-plugin args: manualDeclare uses DECLARE, manualPay uses
     * PAY and cancelPay uses CANCEL_PAY. PAY is also the event name manualPay passes to
     * DeclareMQSender.sendMQ.
     */
    public static final String DECLARE = "declare";
    public static final String CANCEL_DECLARE = "cancelDeclare";
    public static final String PAY = "pay";
    public static final String CANCEL_PAY = "cancelPay";
    public static final String KEY_SJJE = "sjje";
	public static final String KEY_QJJE = "qjje";
	//税款所属期取自申报明细的税种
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

	//生成单条缴款分录的申报类型
	private static List<String> singleItem = Arrays.asList(
			"zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz","zzsybnsr_hz_zjg","zzsybnsr_yz_zjg","zzsybnsr_yz_fzjg",  // 增值税
			"fjsf",  // 附加税费
			"qysdsjb", "qysdsnb", "qysdsnb_fzjg","qysds_hdzs_jb","qysds_hdzs_nb",  // 企业所得税
			"yhs", "fcs", "cztdsys","fcscztdsys","fcsprice","fcshire","tvpt","tcvvt","tcept", "yys", "tcrt",
			"zzsyjskb",
			"qtsf_tysbb","qtsf_fsstysbb",
			"whsyjsf"
	);

	//按税种生成单条缴款分录的申报类型
	private static final List<String> TCNFEP_ITEM = Arrays.asList(
			"dkdj",
			"kjqysds"
	);
		
	//支持更正申报的申报类型
    private static final List<String> RECTIFY_TAX = Arrays.asList("ccxws",
            "qtsf_tysbb","qtsf_fsstysbb","qtsf_fsstysbb",
	"zzsybnsr","zzsxgmnsr","zzsybnsr_ybhz","zzsybnsr_hz_zjg","zzsybnsr_yz_zjg","zzsybnsr_yz_fzjg");
	
	/**
	 * Returns sub-entries grouped by a Long key. manualDeclare and cancelDeclare pass "sbbid" and
	 * read the map by each row's id. manualPay and cancelPay pass "id" and read it by a pay
	 * record's sbbentryid, or by its sbbid for qtsf_ types. Every list in the map is saved back by
	 * updateSubEntryList, so the map must hold the same objects whose amounts the operations
	 * change.
	 */
	public abstract Map<Long, List<DynamicObject>> getSubEntryMap(List<DynamicObject> nsrxxList, String keyField);

	/**
	 * Gates every write of paid and owed amounts onto sub-entries, and the sub-entry save in
	 * updateSubEntryList. When it returns false, only the rows and pay records change.
	 */
	public abstract boolean needUpdateSubEntry();

	/**
	 * Tax type stored on a pay record built by packRecordData; it is called with a null sub-entry
	 * when a row has none. A result equal to CalendarTaxType.FJSF's type, or ZZS's type on a
	 * zzsybnsr_ybhz row, selects the split and summary branches there.
	 */
	public abstract String getTaxType(DynamicObject nsrxx, DynamicObject subEntry);

	/**
	 * 人工申报
	 * 生成缴款记录
	 *
	 * @param nsrxxList
	 */
    @Override
    public void manualDeclare(List<DynamicObject> nsrxxList) {
		// 构建单据子分录map
		Map<Long,List<DynamicObject>> subEntryMap = this.getSubEntryMap(nsrxxList, "sbbid");

		// payRecordList gathers the new records from every row. prepayList gathers
		// tcvat_prepay_declare_bill rows whose deductionperiod is changed below; these are saved
		// only on the normal path.
		List<DynamicObject> payRecordList = new ArrayList<>();
		List<DynamicObject> prepayList = new ArrayList<>();
        // Set only for a single-row call whose row has versiontype "gzsb" and already has pay
        // records according to PayRecordUtils.havePayRecord. It sends the method down the netting
        // branch after the loop, where rows, prepay bills and sub-entries are not saved and no MQ
        // message or plugin hook runs.
        boolean flag = false;
		for (DynamicObject nsrxx : nsrxxList) {
	        String type=nsrxx.getString("type");
			if("zzsybnsr".equals(type)){
				
				// The org may arrive as a Long id or as a loaded DynamicObject, so both forms are
				// reduced to a long before the org-group query.
				Date skssqq=nsrxx.getDate("skssqq");
				Date skssqz=nsrxx.getDate("skssqz");
				Object org=nsrxx.get("org");
				long orgId;
				if(org instanceof Long) {
					orgId= (long) org;
				}else {
					orgId = ((DynamicObject)org).getLong("id");
				}
				// 汇总纳税的分支机构不生成缴款记录
				 boolean isFzjg = QueryServiceHelper.exists("tctb_org_group_latest",
				         new QFilter[]{
	            		new QFilter("taxtype", "=", "zzs"),
	            		new QFilter("summaryway", "=", "2"),
	            		new QFilter("billstatus", "=", "C"),
	            		new QFilter("status", "=", "2"),
	            		new QFilter("effectdate", "<=", skssqq), 
	            		new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", skssqz),
	            		new QFilter("orgrow.orgid", "=", orgId) });
				// A match means the org sits in a zzs org group with summaryway "2" whose
				// effective range covers the row's period. continue then skips the whole row, so
				// it gets no records and its sjje and qjje stay as they were.
				if(isFzjg) 
					continue;
			}
			// Corrective declarations are detected only when exactly one row is passed; with
			// several rows, each is handled as a first declaration.
			if (nsrxxList.size() == 1 && "gzsb".equals(nsrxx.get("versiontype"))) {
			    if (PayRecordUtils.havePayRecord(nsrxxList.get(0))) {
			        flag = true;
                    // For types outside RECTIFY_TAX the loop stops here, because the single row's
                    // records are built later from its sub-entries by the three-argument
                    // buildPayRecord. Rectify types continue and build full records that are
                    // netted afterwards.
                    if (!RECTIFY_TAX.contains(type)) {
                        break;
                    }
                }
            }
            // totalybtse sums the amounts of the sub-entries that pass the skips below and ends up
            // in the row's qjje.
            List<DynamicObject> subEntryList = subEntryMap.get(nsrxx.getLong("id"));
            BigDecimal totalybtse = BigDecimal.ZERO;
            if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                Set<String> ccxwsLessOneSet = new HashSet<>();
                // For ccxws, sub-entries are grouped by taxtype, and a group whose bqdybtse sum is
                // at most 1 is dropped whole. Entries of 0.40 and 0.50 sum to 0.90 and produce
                // nothing; entries of 0.60 and 0.50 sum to 1.10 and are kept.
                if ("ccxws".equals(type)) {
                    Map<String, List<DynamicObject>> taxtypeMap = subEntryList.stream().collect(Collectors.groupingBy(o -> o.getString("taxtype")));

                    for(Map.Entry<String, List<DynamicObject>> entry : taxtypeMap.entrySet()) {
                        String taxtype = entry.getKey();
                        List<DynamicObject> datums = entry.getValue();
                        BigDecimal ybse = datums.stream().map(o -> o.getBigDecimal("bqdybtse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        if (BigDecimal.ONE.compareTo(ybse) >= 0) {
                            ccxwsLessOneSet.add(taxtype);
                        }
                    }

                }
                for (DynamicObject subEntry : subEntryList) {
                    String taxtype = null;
                    if ("ccxws".equals(type)) {
                        taxtype = subEntry.getString("taxtype");
                    }
                    if ("ccxws".equals(type) && ccxwsLessOneSet.contains(taxtype)) {
                        continue;
                    }
                    // In the rectify netting case the existence check is skipped, so every
                    // sub-entry gets a full record to net against existing ones. Otherwise a
                    // sub-entry already referenced by some pay record's sbbentryid is skipped,
                    // which keeps repeated declare calls from duplicating records.
                    if (RECTIFY_TAX.contains(type) && flag) {

                    } else {
                        boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{
                                new QFilter("sbbentryid", "=", subEntry.getLong("id"))
                        });
                        if (exists) {
                            continue;
                        }
                    }
                    // The amount source depends on the row type. qtsf_ rows use the sub-entry's
                    // ybse, dkdj and kjqysds use the row's bqybtse for every sub-entry, and other
                    // types use the sub-entry's bqdybtse; packRecordData, manualPay and cancelPay
                    // repeat the same choice.
                    BigDecimal ybtse;
	                if(nsrxx.getString("type").startsWith("qtsf_")){
						ybtse = subEntry.getBigDecimal("ybse");
					}else if(nsrxx.getString("type").equals("dkdj")) {
                        ybtse = nsrxx.getBigDecimal("bqybtse");
                    }else if(nsrxx.getString("type").equals("kjqysds")) {
                        ybtse = nsrxx.getBigDecimal("bqybtse");
                    }else {
                        ybtse = subEntry.getBigDecimal("bqdybtse");
                    }
                    totalybtse = BigDecimalUtil.addObject(totalybtse,ybtse);
                    // Sub-entries are marked fully owed: dkdj and kjqysds keep amounts in xsjje
                    // plus sjsezzs or sjse, and other types in sjje plus qjje. manualPay and
                    // cancelPay later swap these values.
                    if(needUpdateSubEntry()) {
	                    if(nsrxx.getString("type").equals("dkdj")) {
							subEntry.set("xsjje", BigDecimal.ZERO);
							subEntry.set("sjsezzs", ybtse);
						}else if(nsrxx.getString("type").equals("kjqysds")) {
							subEntry.set("xsjje", BigDecimal.ZERO);
							subEntry.set("sjse", ybtse);
						} else{
							subEntry.set("sjje", BigDecimal.ZERO);
							subEntry.set("qjje", ybtse);
						}
					}
                    // Depending on the tax type and amount, this call adds no record, one record,
                    // or one record per split tax type or branch.
                    packRecordData(payRecordList, nsrxx, subEntry);
                }
            }else {
                // A row without sub-entries is skipped if any pay record already has its sbbid;
                // otherwise it yields one record for its whole bqybtse.
                boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{
                        new QFilter("sbbid", "=", nsrxx.getString("id"))
                });
                if (exists) {
                    continue;
                }
                totalybtse = nsrxx.getBigDecimal("bqybtse");
                packRecordData(payRecordList, nsrxx, null);
			}
			// The row is set to nothing paid and everything owed; rows skipped by continue above
			// never reach this.
			nsrxx.set("sjje", BigDecimal.ZERO);
			nsrxx.set("qjje",totalybtse);
			// For these three VAT types, prepay bills linked by sssbbid with deductionperiod "0"
			// are matched. Their skssqq must lie from the first day of the month before the row's
			// skssqq, and their skssqz must be up to DateUtils.getDayLast of the row's skssqz.
			// Matched bills get the month of the row's skssqq as deductionperiod, which is the
			// value cancelDeclare searches for when resetting them to "0".
			if("zzsybnsr".equals(nsrxx.get("type")) || "zzsybnsr_ybhz".equals(nsrxx.get("type")) || "zzsybnsr_hz_zjg".equals(nsrxx.get("type"))){
				String id=nsrxx.getString("id");
				QFilter q1=new QFilter("sssbbid", "=", id);
				QFilter q2=new QFilter("skssqq", ">=" , DateUtils.getDayFirst(DateUtils.addMonth(nsrxx.getDate("skssqq"),-1)));
				QFilter q3=new QFilter("skssqz", "<=", DateUtils.getDayLast(nsrxx.getDate("skssqz")));
				QFilter q4=new QFilter("deductionperiod", "=", "0");
				DynamicObject[] load=BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "deductionperiod", new QFilter[] { q1, q2, q3, q4 });
				Arrays.stream(load).forEach(e1->{
					e1.set("deductionperiod", DateUtils.getMonthOfDate(nsrxx.getDate("skssqq")));
					prepayList.add(e1);
				});
			}
        }
        // Netting branch for a corrective declaration whose row already has records: only the
        // difference from existing records is saved.
        if (flag) {
            String type = nsrxxList.get(0).getString("type");
            List<DynamicObject> subEntryList = subEntryMap.get(nsrxxList.get(0).getLong("id"));
            List<DynamicObject> saveRecords = new ArrayList<>();
            if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                // Rectify types trim the full records built in the loop. Entries already covered
                // by existing records with the same taxtype and period are reduced or removed.
                if (RECTIFY_TAX.contains(type)) {
                   DynamicObject object = nsrxxList.get(0);
                   QFilter[] qFilters = new QFilter[]{new QFilter("sbbid", "=", object.getString("id"))};
                   this.buildPayRecord(payRecordList, qFilters, object.getBigDecimal("bqybtse"), subEntryList);
                   saveRecords = payRecordList;
                } else {
                    // Other types add, per sub-entry, one record for any excess of the declared
                    // amount over the yjje already recorded for that sub-entry.
                    for (DynamicObject sub : subEntryList) {
                        BigDecimal bqybtse;
                        if (type.startsWith("qtsf_")) {
                            bqybtse = sub.getBigDecimal("ybse");
                        } else {
                            bqybtse = sub.getBigDecimal("bqdybtse");
                        }
                        QFilter[] qFilters = new QFilter[]{new QFilter("sbbentryid", "=", sub.get("id"))};
                        this.buildPayRecord(saveRecords, qFilters, bqybtse);
                    }
                }
            } else {
                // Without sub-entries, the excess is measured against all records carrying the
                // row's sbbid.
                DynamicObject object = nsrxxList.get(0);
                QFilter[] qFilters = new QFilter[]{new QFilter("sbbid", "=", object.getString("id"))};
                this.buildPayRecord(saveRecords, qFilters, object.getBigDecimal("bqybtse"));
            }
            // Only the records are saved in this branch.
            SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
            try {
                List<Long> pkIdList = saveRecords.stream().map(e1 -> e1.getLong("id")).collect(Collectors.toList());
                // Saved record ids are registered through DapBuildVoucherCommonUtil under the
                // audit operation. Any exception from collecting the ids or from this call is
                // rethrown as a KDBizException.
                boolean writeBill = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("bdtaxr_pay_record", "audit", pkIdList, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
                logger.info("凭证白名单写入结果：" + writeBill);
            } catch (Exception e) {
                throw new KDBizException("generatevoucher error!");
            }
        } else {
			// Normal path: the default sub-plugin is wrapped in a PluginProxy for the
			// DeclarePayService extension point. The before hook gets only the DECLARE key,
			// because no record has been saved yet.
			IPayRecordSaveSubPlugin saveSubPlugin = new DefaultPayRecordSaveSubPlugin();
			PluginProxy<IPayRecordSaveSubPlugin> pluginProxy = PluginProxy.create(
					saveSubPlugin, IPayRecordSaveSubPlugin.class,
					"kd.taxc.bdtaxr.mservice.api.applypay.DeclarePayService", null);
			PayRecordSaveBeforeArgs beforeArgs = new PayRecordSaveBeforeArgs();
			beforeArgs.setOperateKey(DECLARE);
			pluginProxy.callReplaceIfPresent(plugin -> {
				plugin.beforeSave(beforeArgs);
				return null;
			});
			// Rows are saved and DECLARE/APPLY messages sent before the try block. Its handler
			// therefore covers only the record, prepay and sub-entry saves, the voucher
			// registration and the after hook.
			SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
			nsrxxList.forEach(nxxObj -> DeclareMQSender.sendTaxableListMQ(nxxObj,
					nxxObj.getDate("skssqq"), nxxObj.getDate("skssqz"), DeclareMQType.DECLARE.name(), DeclareMQEvent.APPLY.name()));
			try {
				// The after hook receives ids read from the array SaveServiceHelper returns, while
				// the voucher registration uses ids read from payRecordList.
				Object[] save = SaveServiceHelper.save(payRecordList.toArray(new DynamicObject[0]));
				List<Long> pkIdList = payRecordList.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
				boolean writeBill = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("bdtaxr_pay_record", "audit", pkIdList, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
				logger.info("凭证白名单写入结果：" + writeBill);
				SaveServiceHelper.save(prepayList.toArray(new DynamicObject[0]));
				updateSubEntryList(subEntryMap);
				PayRecordSaveAfterArgs afterArgs = new PayRecordSaveAfterArgs();
				List<Long> payRecordIds = Stream.of(save).map(o -> (DynamicObject) o).
						map(o -> o.getLong("id")).collect(Collectors.toList());
				afterArgs.setOperateKey(DECLARE);
				afterArgs.setPayRecordIds(payRecordIds);
				pluginProxy.callReplaceIfPresent(plugin -> {
					plugin.afterSave(afterArgs);
					return null;
				});
			} catch (Exception e) {
				// Failures are logged with the JSON of the records being saved and rethrown with a
				// localized message under the AbstractDeclarePayService_0 resource key.
				logger.error("生成缴款单失败" + SerializationUtils.toJsonString(payRecordList));
				throw new KDBizException(e, new ErrorCode("AbstractDeclarePayService", ResManager.loadKDString("系统异常，请联系管理员查日志分析。",
						"AbstractDeclarePayService_0", "taxc-bdtaxr", new Object[0])), new Object[0]);
			}
		}
    }

    /**
     * Nets newly built records against the existing records selected by qFilters, for rectify
     * types. Nothing changes when no existing record is found or payRecordList is empty.
     */
    private void buildPayRecord(List<DynamicObject> payRecordList, QFilter[] qFilters, BigDecimal bqybtse, List<DynamicObject> subEntryList) {
        DynamicObject[] records = BusinessDataServiceHelper.load(PAY_RECORD_ENTITY, PAY_RECORD_ENTITY_ALL_FIELDS, qFilters);
        if (records != null && records.length > 0 && !CollectionUtils.isEmpty(payRecordList)) {
            List<String> removeList = new ArrayList<>(8);
            for (DynamicObject object : payRecordList) {
                List<String> removeEntryList = new ArrayList<>(8);
                // Periods are compared as formatted strings. A new record and an existing record
                // match when both taxtype and the formatted skssqq and skssqz are equal.
                String skssqq = DateUtils.format(object.getDate("skssqq"));
                String skssqz = DateUtils.format(object.getDate("skssqz"));
                String taxtype = object.getString("taxtype");
                DynamicObjectCollection entryentitys = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject record : records) {
                    String startdate = DateUtils.format(record.getDate("skssqq"));
                    String enddate = DateUtils.format(record.getDate("skssqz"));
                    String oldtaxtype = record.getString("taxtype");
                    if (taxtype.equals(oldtaxtype) && skssqq.equals(startdate) && skssqz.equals(enddate)) {
                       DynamicObjectCollection oldentryentitys = record.getDynamicObjectCollection("entryentity");
                       // Existing entries are indexed by taxitem; when two share a taxitem, the
                       // first is kept.
                       Map<String, DynamicObject> taxitemMap = oldentryentitys.stream().collect(Collectors.toMap(k -> k.getString("taxitem"), v -> v,(k1,k2)->k1));
                       for (DynamicObject entry : entryentitys) {
                           String taxitem = entry.getString("taxitem");
                           DynamicObject oldEntry = taxitemMap.get(taxitem);
                           // A matching entry keeps only its excess over the existing yjjemx. New
                           // 500 against old 300 becomes 200 in both yjjemx and syqjjemx; new 300
                           // against old 300 gives 0 and is marked for removal. When several
                           // existing records match, a later one subtracts from the value left by
                           // an earlier one if that value stayed positive.
                           if (oldEntry != null) {
                               BigDecimal yjjemx = entry.getBigDecimal("yjjemx");
                               BigDecimal newyjjemx = yjjemx.subtract(oldEntry.getBigDecimal("yjjemx"));
                               if (newyjjemx.doubleValue() <= 0) {
                                   removeEntryList.add(entry.getString("taxitem"));
                               } else {
                                   entry.set("yjjemx", newyjjemx);
                                   entry.set("syqjjemx", newyjjemx);
                               }
                           }
                       }

                    }
                }
                // Removal runs after all existing records are checked. A record left with no
                // entries is marked by billno; the others get yjje and syqjje reset to the sum of
                // their remaining yjjemx, so entries of 200 and 50 give 250.
                entryentitys.removeIf(e -> removeEntryList.contains(e.getString("taxitem")));
                if (CollectionUtils.isEmpty(entryentitys)) {
                    removeList.add(object.getString("billno"));
                } else {
                    BigDecimal yjje = entryentitys.stream().map(d -> d.getBigDecimal("yjjemx")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    object.set("yjje", yjje);
                    object.set("syqjje", yjje);
                }
            }
            // Records are dropped by billno, so the billnos drawn from the code rule must differ
            // within the list.
            payRecordList.removeIf(e -> removeList.contains(e.getString("billno")));
        }
    }

    /**
     * Builds one record for the part of bqybtse that existing records do not yet cover. With
     * bqybtse 1000 and existing yjje of 600 and 200, one record of 200 is added to saveRecords;
     * with 800 or less, nothing is added.
     */
    private void buildPayRecord(List<DynamicObject> saveRecords, QFilter[] qFilters, BigDecimal bqybtse) {
        DynamicObject[] records = BusinessDataServiceHelper.load(PAY_RECORD_ENTITY, PAY_RECORD_ENTITY_ALL_FIELDS, qFilters);
        if (records != null && records.length > 0) {
            BigDecimal yjjeSum = Arrays.asList(records).stream().map(d -> d.getBigDecimal("yjje")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (bqybtse.compareTo(yjjeSum) > 0) {
                BigDecimal subtract = bqybtse.subtract(yjjeSum);
                // The first existing record serves as a template. It gets a fresh id and billno,
                // the difference as yjje and syqjje, sjje 0, paystatus "2", isvoucher "0", a blank
                // voucherno and no paydate, while keeping its other fields such as taxtype and
                // period.
                DynamicObject subtractrecord = records[0];
                long[] ids = DBUtils.getLongIds(PAY_RECORD_ENTITY, 1);
                subtractrecord.set("id",ids[0]);
                subtractrecord.set("yjje",subtract);
                subtractrecord.set("sjje", BigDecimal.ZERO);
                subtractrecord.set("syqjje",subtract);
                subtractrecord.set("paystatus","2");
                subtractrecord.set("isvoucher","0");
                subtractrecord.set("voucherno"," ");
                // The billno is drawn from the code rule using the template's org id, so the
                // loaded record must carry an org.
                String number = CodeRuleServiceHelper.getNumber("bdtaxr_pay_record", subtractrecord, subtractrecord.getDynamicObject("org").getString("id"));
                subtractrecord.set("billno",number);
                subtractrecord.set("paydate",null);
                // Every entry gets a new id, the whole difference as yjjemx and syqjjemx, and
                // sjjemx 0.
                DynamicObjectCollection entryentitys = subtractrecord.getDynamicObjectCollection("entryentity");
                entryentitys.forEach(one->{
                    long[] ids1 = DBUtils.getLongIds(PAY_RECORD_ENTITY, 1);
                    one.set("id",ids1[0]);
                    one.set("syqjjemx",subtract);
                    one.set("sjjemx", BigDecimal.ZERO);
                    one.set("yjjemx",subtract);
                });
                // The changed template is copied into a new object by BeanCopyUtils, and only the
                // copy is added; the loaded record itself is not saved here.
                DynamicObject subtractrecord2 = BusinessDataServiceHelper.newDynamicObject(PAY_RECORD_ENTITY);
                BeanCopyUtils.copyDynamicObject(subtractrecord, subtractrecord2);
                saveRecords.add(subtractrecord2);
            }
        }
    }


    /**
     * 作废申报
     * 删除缴款记录
     *
     * @param nsrxxList
     */
    @Override
	public void cancelDeclare(List<DynamicObject> nsrxxList) {

		// 构建单据子分录map
		Map<Long, List<DynamicObject>> subEntryMap = this.getSubEntryMap(nsrxxList, "sbbid");

		// prepayList gathers the prepay bills whose deductionperiod is reset below.
		List<DynamicObject> prepayList = new ArrayList<>();
		for (DynamicObject nsrxx : nsrxxList) {
            // 作废申报时，待缴纳税款列变为0
				nsrxx.set("sjje", BigDecimal.ZERO);
				nsrxx.set("qjje", BigDecimal.ZERO);

            // Sub-entry amounts are cleared only when the subclass allows sub-entry writes. The
            // same subEntryMap objects are then saved by updateSubEntryList.
            List<DynamicObject> subEntryList = subEntryMap.get(nsrxx.getLong("id"));
            if (EmptyCheckUtils.isNotEmpty(subEntryList) && this.needUpdateSubEntry()) {
                // 申报明细待缴纳税款也变为0
                subEntryList.forEach(subEntry -> {
                    subEntry.set("sjje",BigDecimal.ZERO);
                    subEntry.set("qjje",BigDecimal.ZERO);
                });
			}
			// Reverses manualDeclare's prepay step. Bills linked by sssbbid whose deductionperiod
			// equals the month of skssqq as a string, within the same date window, are set back to
			// "0".
			if("zzsybnsr".equals(nsrxx.get("type")) || "zzsybnsr_ybhz".equals(nsrxx.get("type")) || "zzsybnsr_hz_zjg".equals(nsrxx.get("type"))){
				String id=nsrxx.getString("id");
				QFilter q1=new QFilter("sssbbid", "=", id);
				QFilter q2=new QFilter("skssqq", ">=" ,DateUtils.addMonth(DateUtils.getDayFirst(nsrxx.getDate("skssqq")), -1));
				QFilter q3=new QFilter("skssqz", "<=", DateUtils.getDayLast(nsrxx.getDate("skssqz")));
				QFilter q4=new QFilter("deductionperiod", "=", String.valueOf(DateUtils.getMonthOfDate(nsrxx.getDate("skssqq"))));
				DynamicObject[] load=BusinessDataServiceHelper.load("tcvat_prepay_declare_bill", "deductionperiod", new QFilter[] { q1, q2, q3, q4 });
				Arrays.stream(load).forEach(e->{
					e.set("deductionperiod", "0");
					prepayList.add(e);
				});
			}

		}

		// 保存申报主表
		SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
		// 保存预缴主表
		SaveServiceHelper.save(prepayList.toArray(new DynamicObject[0]));

		// 保存申报子表
		this.updateSubEntryList(subEntryMap);

		// 发送申报消息
		nsrxxList.forEach(nxxObj -> DeclareMQSender.sendTaxableListMQ(nxxObj,
				nxxObj.getDate("skssqq"), nxxObj.getDate("skssqz"), DeclareMQType.DECLARE.name(), DeclareMQEvent.CANCELAPPLY.name()));
		// Every pay record carrying one of the rows' sbbid values is deleted, whatever its
		// paystatus. This happens after rows, prepay bills and sub-entries have been saved and the
		// messages sent.
		List<String> sbbIds = nsrxxList.stream().map(d -> d.getString("id")).collect(Collectors.toList());
		DeleteServiceHelper.delete(PAY_RECORD_ENTITY, new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
	}

	/**
	 * Flattens every list of the map into one array and saves it in a single call. Nothing is
	 * saved for an empty map or when needUpdateSubEntry returns false.
	 */
	private void updateSubEntryList(Map<Long, List<DynamicObject>> subEntryMap) {
    	if (EmptyCheckUtils.isNotEmpty(subEntryMap) && this.needUpdateSubEntry()) {
    		List<DynamicObject> subEntryList = new ArrayList<>();
            subEntryMap.forEach((k, v) -> {
				subEntryList.addAll(v);
            });
            SaveServiceHelper.save(subEntryList.toArray(new DynamicObject[0]));
        }
	}

	/**
	 * 人工缴税
	 * 缴款记录更新为已缴款
	 *
	 * @param nsrxxList
	 */
    @Override
    public void manualPay(List<DynamicObject> nsrxxList) {
        // Loads all pay records whose sbbid matches an input row id. Rows with no records keep
        // their amounts, because sjje and qjje are set only inside the record loop.
        List<String> sbbIds = nsrxxList.stream().map(d -> d.getString("id")).collect(Collectors.toList());
        DynamicObject[] payRecords = BusinessDataServiceHelper.load(PAY_RECORD_ENTITY, PAY_RECORD_ENTITY_ALL_FIELDS, new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
        // Keyed by "id" here, and read by each record's sbbentryid, or by its sbbid for qtsf_
        // types.
        Map<Long, List<DynamicObject>> subEntryMap = getSubEntryMap(nsrxxList, "id");
        // Collectors.toMap throws IllegalStateException on duplicate ids, so the input rows must
        // have distinct ids.
        Map<Long, DynamicObject> nsrxxMap = nsrxxList.stream().collect(Collectors.toMap(d -> d.getLong("id"), v -> v));
        for (DynamicObject payRecord : payRecords) {
            DynamicObject nsrxx = nsrxxMap.get(payRecord.getLong("sbbid"));
            // The row's paydate is used when set, otherwise the current time. It becomes both the
            // record's paydate and its entrydate.
            Date paydate = nsrxx.getDate("paydate") != null? nsrxx.getDate("paydate") : new Date();

            // 更正申报时已缴款的记录不再处理
            boolean gzsbFlag = !CollectionUtils.isEmpty(nsrxxList) && "gzsb".equals(nsrxxList.get(0).get("versiontype"));
            // Skipping keeps such a record's payer and dates as they are, and the row's sjje and
            // qjje below are not set for it.
            if (gzsbFlag && "1".equals(payRecord.get("paystatus"))) {
                continue;
            }

            BigDecimal ybtse = nsrxx.getBigDecimal("bqybtse");
            // Only the first sub-entry of the matching list is updated. A record with no matching
            // sub-entry is still marked paid.
            if (EmptyCheckUtils.isNotEmpty(subEntryMap)) {
                List<DynamicObject> subEntryList;
                if(nsrxx.getString("type").startsWith("qtsf_")){
                    subEntryList = subEntryMap.get(payRecord.getLong("sbbid"));
                }else{
                    subEntryList = subEntryMap.get(payRecord.getLong("sbbentryid"));
                }
                if (EmptyCheckUtils.isNotEmpty(subEntryList)) {
                    DynamicObject subEntry = subEntryList.get(0);
                    BigDecimal bqdybtse;
                    if(nsrxx.getString("type").startsWith("qtsf_")){
						bqdybtse = subEntry.getBigDecimal("ybse");
					}else if(nsrxx.getString("type").equals("dkdj")) {
                        bqdybtse = ybtse;
                    }else if(nsrxx.getString("type").equals("kjqysds")) {
                        bqdybtse = ybtse;
                    }else {
                        bqdybtse = subEntry.getBigDecimal("bqdybtse");
                    }
                    // Marks the record paid: sjje becomes its yjje and syqjje becomes 0, and its
                    // entries are updated the same way.
                    updatePayRecord(payRecord, "1", payRecord.getBigDecimal("yjje"), BigDecimal.ZERO, nsrxx.get("payer"), paydate);
					// Mirrors manualDeclare: the paid field gets the amount and the owed field
					// gets 0.
					if(this.needUpdateSubEntry()) {
	                    if(nsrxx.getString("type").equals("dkdj")) {
							subEntry.set("xsjje", bqdybtse);
							subEntry.set("sjsezzs", BigDecimal.ZERO);
						}else if(nsrxx.getString("type").equals("kjqysds")) {
							subEntry.set("xsjje", bqdybtse);
							subEntry.set("sjse", BigDecimal.ZERO);
						}else {
							subEntry.set("sjje", bqdybtse);
							subEntry.set("qjje", BigDecimal.ZERO);
						}
					}
                } else {
                    updatePayRecord(payRecord, "1", payRecord.getBigDecimal("yjje"), BigDecimal.ZERO, nsrxx.get("payer"), paydate);
                }
            } else {
                updatePayRecord(payRecord, "1", payRecord.getBigDecimal("yjje"), BigDecimal.ZERO, nsrxx.get("payer"), paydate);
            }
            // Row totals use the row's bqybtse, not the sum of record amounts. With several
            // records per row, the same values are set repeatedly.
            nsrxx.set("sjje", ybtse);
            nsrxx.set("qjje", BigDecimal.ZERO);
        }
        // The before hook gets the PAY key and the loaded record ids; the after hook gets ids read
        // from the saved objects.
        IPayRecordSaveSubPlugin saveSubPlugin = new DefaultPayRecordSaveSubPlugin();
        PluginProxy<IPayRecordSaveSubPlugin> pluginProxy = PluginProxy.create(
                saveSubPlugin, IPayRecordSaveSubPlugin.class,
                "kd.taxc.bdtaxr.mservice.api.applypay.DeclarePayService", null);
        PayRecordSaveBeforeArgs beforeArgs = new PayRecordSaveBeforeArgs();
        beforeArgs.setOperateKey(PAY);
        List<Long> payRecordIds = Stream.of(payRecords).
                map(o -> o.getLong("id")).collect(Collectors.toList());
        beforeArgs.setPayRecordIds(payRecordIds);
        pluginProxy.callReplaceIfPresent(plugin -> {
            plugin.beforeSave(beforeArgs);
            return null;
        });
        // Order: records, then rows, then sub-entries, then messages and the after hook.
        Object[] save = SaveServiceHelper.save(payRecords);
        SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
		updateSubEntryList(subEntryMap);
		// 发送缴款消息
		for (DynamicObject nsrxx : nsrxxList) {
			// getPayDate reads one record's paydate from the database after the save above, so it
			// sees the date just written.
			DeclareMQSender.sendMQ(nsrxx, getPayDate(nsrxx), DeclareMQType.PAY.name(), PAY);
		}
		PayRecordSaveAfterArgs afterArgs = new PayRecordSaveAfterArgs();
		List<Long> payRecordIds1 = Stream.of(save).
				map(o -> (DynamicObject)o).map(o -> o.getLong("id")).collect(Collectors.toList());
		afterArgs.setOperateKey(PAY);
		afterArgs.setPayRecordIds(payRecordIds1);
		pluginProxy.callReplaceIfPresent(plugin -> {
			plugin.afterSave(afterArgs);
			return null;
		});
	}

	/**
	 * 作废缴税
	 * 缴款记录恢复为未缴款
	 *
	 * @param nsrxxList
	 */
    @Override
    public void cancelPay(List<DynamicObject> nsrxxList) {
        // Same loading as manualPay, but every loaded record is reset, including those of
        // corrective declarations.
        List<String> sbbIds = nsrxxList.stream().map(d -> d.getString("id")).collect(Collectors.toList());
        DynamicObject[] payRecords = BusinessDataServiceHelper.load(PAY_RECORD_ENTITY, PAY_RECORD_ENTITY_ALL_FIELDS, new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
        Map<Long, List<DynamicObject>> subEntryMap = getSubEntryMap(nsrxxList, "id");
        Map<Long, DynamicObject> nsrxxMap = nsrxxList.stream().collect(Collectors.toMap(d -> d.getLong("id"), v -> v));
        for (DynamicObject payRecord : payRecords) {
            DynamicObject nsrxx = nsrxxMap.get(payRecord.getLong("sbbid"));
            BigDecimal ybtse = nsrxx.getBigDecimal("bqybtse");
            // Back to unpaid: paystatus "2", sjje 0, syqjje equal to yjje, and payer, paydate and
            // entrydate set to null.
            updatePayRecord(payRecord, "2", BigDecimal.ZERO, payRecord.getBigDecimal("yjje"), null, null);
            if (EmptyCheckUtils.isNotEmpty(subEntryMap)) {
                List<DynamicObject> subEntryList;
                if(nsrxx.getString("type").startsWith("qtsf_")){
                    subEntryList = subEntryMap.get(payRecord.getLong("sbbid"));
                }else{
                    subEntryList = subEntryMap.get(payRecord.getLong("sbbentryid"));
                }
				// Sub-entries get back the owed amount that manualDeclare set, using the same
				// per-type amount choice.
				if(EmptyCheckUtils.isNotEmpty(subEntryList)) {
					DynamicObject subEntry = subEntryList.get(0);
					BigDecimal bqdybtse;
					if(nsrxx.getString("type").startsWith("qtsf_")){
						bqdybtse = subEntry.getBigDecimal("ybse");
					}else if(nsrxx.getString("type").equals("dkdj")) {
						bqdybtse = ybtse;
					}else if(nsrxx.getString("type").equals("kjqysds")) {
						bqdybtse = ybtse;
					}else {
						bqdybtse = subEntry.getBigDecimal("bqdybtse");
					}
					if(this.needUpdateSubEntry()) {
						if(nsrxx.getString("type").equals("dkdj")) {
							subEntry.set("xsjje", BigDecimal.ZERO);
							subEntry.set("sjsezzs", bqdybtse);
						}else if(nsrxx.getString("type").equals("kjqysds")) {
							subEntry.set("xsjje", BigDecimal.ZERO);
							subEntry.set("sjse", bqdybtse);
						}else{
							subEntry.set("sjje",BigDecimal.ZERO);
							subEntry.set("qjje",bqdybtse);
						}
					}
				}
            }
            // The row returns to owing its whole bqybtse.
            nsrxx.set("sjje", BigDecimal.ZERO);
            nsrxx.set("qjje",ybtse);
        }
        IPayRecordSaveSubPlugin saveSubPlugin = new DefaultPayRecordSaveSubPlugin();
        PluginProxy<IPayRecordSaveSubPlugin> pluginProxy = PluginProxy.create(
                saveSubPlugin, IPayRecordSaveSubPlugin.class,
                "kd.taxc.bdtaxr.mservice.api.applypay.DeclarePayService", null);
        PayRecordSaveBeforeArgs beforeArgs = new PayRecordSaveBeforeArgs();
        beforeArgs.setOperateKey(CANCEL_PAY);
        List<Long> payRecordIds = Stream.of(payRecords).
                map(o -> o.getLong("id")).collect(Collectors.toList());
        beforeArgs.setPayRecordIds(payRecordIds);
        pluginProxy.callReplaceIfPresent(plugin -> {
            plugin.beforeSave(beforeArgs);
            return null;
        });
        Object[] save = SaveServiceHelper.save(payRecords);
        SaveServiceHelper.save(nsrxxList.toArray(new DynamicObject[0]));
		updateSubEntryList(subEntryMap);
		// 发送缴款消息
		for (DynamicObject nsrxx : nsrxxList) {
			// The event passed here is the literal "cancelpay". getPayDate reads the paydate just
			// cleared above, so it passes null for a row that has records.
			DeclareMQSender.sendMQ(nsrxx, getPayDate(nsrxx), DeclareMQType.PAY.name(), "cancelpay");
		}
		PayRecordSaveAfterArgs afterArgs = new PayRecordSaveAfterArgs();
		List<Long> payRecordIds1 = Stream.of(save).
				map(o -> (DynamicObject)o).map(o -> o.getLong("id")).collect(Collectors.toList());
		afterArgs.setOperateKey(CANCEL_PAY);
		afterArgs.setPayRecordIds(payRecordIds1);
		pluginProxy.callReplaceIfPresent(plugin -> {
			plugin.afterSave(afterArgs);
			return null;
		});
	}

	/**
	 * Picks the amount and tax type for one record source. A null subEntry yields one record for
	 * the row's bqybtse. Otherwise the amount follows the same per-type choice as manualDeclare,
	 * and the FJSF and zzsybnsr_ybhz summary cases fan out into several records.
	 */
	public void packRecordData(List<DynamicObject> payRecordList, DynamicObject nsrxx, DynamicObject subEntry) {
		BigDecimal bqybtse;
		//子表为空的情况下缴款金额等于单据金额
		if(subEntry == null){
			// getTaxType is called with the null sub-entry, and the row's taxlimit is passed
			// through unchanged.
			this.packRecordData(payRecordList, nsrxx, null, this.getTaxType(nsrxx, subEntry), nsrxx.getBigDecimal("bqybtse"), nsrxx.getString("taxlimit"));
		}else{
			if(nsrxx.getString("type").startsWith("qtsf_")){
				bqybtse = subEntry.getBigDecimal("ybse");
			}else if(nsrxx.getString("type").equals("dkdj")) {
				bqybtse = nsrxx.getBigDecimal("bqybtse");
			}else if(nsrxx.getString("type").equals("kjqysds")) {
				bqybtse = nsrxx.getBigDecimal("bqybtse");
			}else {
				bqybtse = subEntry.getBigDecimal("bqdybtse");
			}
			String taxlimit = nsrxx.getString("taxlimit");
			Date skssqq = nsrxx.getDate("skssqq");
			Date skssqz = nsrxx.getDate("skssqz");
			String taxType = getTaxType(nsrxx, subEntry);
			// Each split amount comes from DeclarePayHelper.queryFjsfSubAmt, not from the
			// sub-entry. A split type that already has a record for this sub-entry is skipped, so
			// a repeated call adds only the missing types.
			if (CalendarTaxType.FJSF.getType().equals(taxType)) {
				//附加税费按拆分后的税种分别生成缴款记录
				for (String taxtype : TaxTypeUtils.FJSF_SPLIT) {
					long entryid = subEntry.getLong("id");
					boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{
							new QFilter("sbbentryid", "=", entryid),
							new QFilter("taxtype", "=", taxtype)
					});
					if (exists) {
						continue;
					}
					this.packRecordData(payRecordList, nsrxx, subEntry, taxtype, DeclarePayHelper.queryFjsfSubAmt(nsrxx.getString("id"), taxtype, nsrxx.getString("type")), taxlimit);
				}
			}else if ("zzsybnsr_ybhz".equals(nsrxx.getString("type")) && CalendarTaxType.ZZS.getType().equals(taxType)) {
				String sbbid = nsrxx.getString("id");
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_ybqyhzsb_fpb",
						"lwfpse,jzjtfpse,ysfwfpse,ysfwjzjtfpse",new QFilter[]{
								new QFilter("ewblxh","=","1"),
								new QFilter("sbbid","=",sbbid)
						});
				if (dynamicObject!=null) {
					bqybtse = dynamicObject.getBigDecimal("lwfpse").add(dynamicObject.getBigDecimal("jzjtfpse")).add(dynamicObject.getBigDecimal("ysfwfpse")).add(dynamicObject.getBigDecimal("ysfwjzjtfpse"));
				}
				//汇总申报生成总机构缴款记录
				this.packRecordData(payRecordList, nsrxx, subEntry, taxType, bqybtse, taxlimit);
				// Each tcvat_ybqyhzsb_fzjg row with a non-blank nsrsbh that resolves through
				// TaxcMainDataServiceHelper gets its own zzs record plus one record per FJSF split
				// type. Rows that do not resolve are skipped.
				DynamicObjectCollection fzjgCollections = QueryServiceHelper.query("tcvat_ybqyhzsb_fzjg",
						"nsrsbh,fpse,jzjtfpse,ysfwfpse,ysfwjzjtfpse",
						new QFilter[]{new QFilter("sbbid","=",sbbid)
				});
				//汇总申报分别生成缴款记录到下属分支机构
				if (!fzjgCollections.isEmpty()) {
					for (DynamicObject fzjgCollection : fzjgCollections) {
						String nsrsbh = fzjgCollection.getString("nsrsbh");
						//纳税人识别号为空时跳过
						if (StringUtils.isBlank(nsrsbh)) continue;
						BigDecimal zzs = fzjgCollection.getBigDecimal("fpse").add(fzjgCollection.getBigDecimal("jzjtfpse")).add(fzjgCollection.getBigDecimal("ysfwfpse")).add(fzjgCollection.getBigDecimal("ysfwjzjtfpse"));
						DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(nsrsbh).getData();
						if (taxMain != null) {
							// The new row copies the declaration's id, billno, dates, type and
							// declaredate, but takes org and taxauthority from the branch. Branch
							// records therefore share sbbid and sbbentryid with the head record
							// while carrying the branch org.
							DynamicObject fzjg = new DynamicObject(nsrxx.getDynamicObjectType());
							fzjg.set("nsrsbh", nsrsbh);
							fzjg.set("id", nsrxx.get("id"));
							fzjg.set("billno",nsrxx.get("billno"));
							fzjg.set("skssqq",nsrxx.get("skssqq"));
							fzjg.set("skssqz",nsrxx.get("skssqz"));
							fzjg.set("type",nsrxx.get("type"));
							fzjg.set("declaredate",nsrxx.get("declaredate"));
							fzjg.set("org",taxMain.get("taxorg.id"));
							fzjg.set("taxauthority",taxMain.get("taxoffice.id"));
							this.packRecordData(payRecordList, fzjg, subEntry, "zzs", zzs, taxlimit);
							for (String taxtype : TaxTypeUtils.FJSF_SPLIT) {
								String param = getPolicyParams(taxtype.toUpperCase(), DateUtils.format(skssqq), DateUtils.format(skssqz), taxMain.getString("taxorg.id"));
								// Each split amount is zzs times the policy parameter divided by
								// 100, rounded half-up to 2 places: zzs 1000.00 with parameter 7
								// gives 70.00, and with 3 gives 30.00. A missing parameter returns
								// "0", giving 0.00, which the six-argument overload turns into no
								// record.
								BigDecimal ybtse = zzs.multiply(new BigDecimal(param)).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
								this.packRecordData(payRecordList, fzjg, subEntry, taxtype, ybtse, taxlimit);
							}
						}
					}
				}
			}else {
				// All other tax types produce exactly one record call with the chosen amount.
				this.packRecordData(payRecordList, nsrxx, subEntry, taxType, bqybtse, taxlimit);				
			}
		}
	}
	/**
	 * Creates one unpaid pay record from a row, an optional sub-entry, a tax type and an amount,
	 * and appends it to payRecordList. The header is filled here, and the entries by
	 * updateFormEntity.
	 */
	protected void packRecordData(List<DynamicObject> payRecordList, DynamicObject sbb, DynamicObject subEntry, String taxtype, BigDecimal ybtse, String taxlimit) {

        Date skssqq = null;
        Date skssqz = null;
        String zszm=" ";
        //应缴金额不大于0时不生成缴款记录
		if (ybtse.compareTo(BigDecimal.ZERO) <= 0) {
			return;
		}
		// 创建缴款记录
		Object org = sbb.get("org");
		long orgId;
		if(org instanceof Long) {
			orgId= (long) org;
		}else {
			orgId = ((DynamicObject)org).getLong("id");
		}
		Object sbbid = sbb.get("id"); 
		// Without a sub-entry, sbbentryid is stored as 0; the 0 also rules out the sub-entry
		// period branches below.
		Long sbbEntryId = (subEntry == null ? 0 : subEntry.getLong("id"));
		DynamicObject payRecord = BusinessDataServiceHelper.newDynamicObject(PAY_RECORD_ENTITY);
		DynamicObjectCollection entryentity = payRecord.getDynamicObjectCollection("entryentity");
		//单据编号
		String number = CodeRuleServiceHelper.getNumber(PAY_RECORD_ENTITY, payRecord, String.valueOf(orgId));
		String nsrtype = sbb.getString("type");
		payRecord.set("billno", number);
		//应缴金额
		payRecord.set("yjje",ybtse);
		//缴款比率
		payRecord.set("jkbl", BigDecimal.ONE);
		//缴款状态
		payRecord.set("paystatus","2");
		//申报表编号
		if("zzsyjskb".equals(nsrtype)){
            // zzsyjskb rows supply sbbno from serialno; all other rows supply it from billno.
            payRecord.set("sbbno", sbb.getString("serialno"));
        }else{
            payRecord.set("sbbno", sbb.getString("billno"));
        }
		//税费种
		payRecord.set("taxtype",taxtype);
		//实缴金额
		payRecord.set("sjje", BigDecimal.ZERO);
        //未缴金额
		payRecord.set("syqjje",ybtse);
        //申报表id
		payRecord.set("sbbid",sbbid);
        //申报明细id
		payRecord.set("sbbentryid", sbbEntryId);
        // 缴款核算组织
        Long accountOrg = (Long) OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(orgId).getData();
        // accountorg is the default accounting org of the tax org. updateFormEntity copies it into
        // ccxws entries as accorg.
        payRecord.set("accountorg", accountOrg);
		payRecord.set("org", orgId);
		// The period source depends on taxtype. TCRET_TAXTYPE types read skssqq/skssqz from the
		// sub-entry; the two TemplateTypeConstant lists read startdate/enddate, and the second
		// also reads zszm. Anything else, or a record without a sub-entry, uses the row's period.
		// The chosen dates feed the deadline and updateFormEntity.
		if(TCRET_TAXTYPE.contains(taxtype) && sbbEntryId!=0){
			// 税款所属期取自申报明细
			skssqq = subEntry.getDate("skssqq");
			skssqz = subEntry.getDate("skssqz");
			payRecord.set("skssqq", skssqq);
			payRecord.set("skssqz", skssqz);
		}else if(TemplateTypeConstant.TOTF_TAXTYPE.contains(taxtype) && sbbEntryId!=0){
			// 税款所属期取自申报明细
			skssqq = subEntry.getDate("startdate");
			skssqz = subEntry.getDate("enddate");
			payRecord.set("skssqq", skssqq);
			payRecord.set("skssqz", skssqz);
		}else if(TemplateTypeConstant.TOTF_TAXTYPE_STBCBCF.contains(taxtype) && sbbEntryId!=0){
			// 税款所属期取自申报明细
			skssqq = subEntry.getDate("startdate");
			skssqz = subEntry.getDate("enddate");
			payRecord.set("skssqq", skssqq);
			payRecord.set("skssqz", skssqz);
			zszm = subEntry.getString("zszm");
		}else{
			// 税款所属期取自申报表
			skssqq = sbb.getDate("skssqq");
			skssqz = sbb.getDate("skssqz");
			payRecord.set("skssqq", skssqq);
			payRecord.set("skssqz", skssqz);
		}
		// sssq is the record's own period, with both dates formatted by DateUtils.YYYYMMDD_CHINESE
		// and joined by "-".
		String skssqqStr = DateUtils.format(payRecord.getDate("skssqq"),DateUtils.YYYYMMDD_CHINESE);
		String skssqzStr = DateUtils.format(payRecord.getDate("skssqz"),DateUtils.YYYYMMDD_CHINESE);
		payRecord.set("sssq", skssqqStr.concat("-").concat(skssqzStr));
		payRecord.set("nsrtype", nsrtype);
		payRecord.set("billstatus", "C");
		//缴款截止日期
		if(null != sbb && TCNFEP_ITEM.contains(taxtype)) {
			// For taxtype dkdj or kjqysds, the deadline is seven days after the chosen skssqz, via
			// DateUtils.addDay.
			payRecord.set("deadline", DateUtils.addDay(skssqz, 7));
		}else if(null != sbb){
			// Otherwise PayDateUtils computes the deadline from declaredate, the tax authority id,
			// nsrtype and skssqz. taxauthority may be a loaded object or a plain id.
			Date declaredate = sbb.getDate("declaredate");
			Long taxauthorityId = sbb.get("taxauthority") instanceof DynamicObject ? sbb.getDynamicObject("taxauthority").getLong("id"):sbb.getLong("taxauthority");
			Date deadline = PayDateUtils.getPayDate(declaredate, taxauthorityId, nsrtype,skssqz);
			payRecord.set("deadline", deadline);
		}
		// taxauthority is stored as read from the row, except for zzsyjskb rows. For those, the
		// prepay bill's project taxoffice replaces it when the bill is found.
		Object taxauthority = sbb.get("taxauthority");

		//增值税预缴 征收机关信息从预缴申报主表上获取
		if("zzsyjskb".equals(sbb.getString("type"))){
            DynamicObject dyo = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
                    "prepayproject.taxoffice as taxoffice", new QFilter[]{new QFilter("id", "=", sbbid)});
		    if (dyo != null) {
                taxauthority = dyo.get("taxoffice");
            }
        }

		payRecord.set("taxauthority",taxauthority);
		//缴款记录分录赋值
		this.updateFormEntity(payRecord, entryentity, taxtype, ybtse, BigDecimal.ZERO, ybtse, sbb, skssqq, skssqz, orgId, zszm);
		// The record is added even when updateFormEntity creates no entry for its row type.
		payRecordList.add(payRecord);
	}

    /**
     * 更新缴款记录的缴款状态、实缴金额、未缴金额、缴款人和缴款日期
     */
    private void updatePayRecord(DynamicObject payRecord, String payStatus,
                                 BigDecimal sjje, BigDecimal syqjje, Object payer, Date payDate) {
        // Header fields change together. entrydate is set to the same value as paydate, so
        // cancelPay's null clears both.
        payRecord.set("paystatus", payStatus);
        payRecord.set("sjje", sjje);
        payRecord.set("syqjje", syqjje);
        payRecord.set("payer", payer);
        payRecord.set("paydate", payDate);
        payRecord.set("entrydate", payDate);
        DynamicObjectCollection entryentity = payRecord.getDynamicObjectCollection("entryentity");
        // Entries follow the status: "1" moves yjjemx into sjjemx and zeroes syqjjemx, and any
        // other status does the reverse. PayRecordUtils.setZnj runs only when the record has
        // entries.
        if(!CollectionUtils.isEmpty(entryentity)){
            for (DynamicObject dynamicObject : entryentity) {
                if(!"1".equals(payStatus)){
                    //取消缴款 实际缴纳税款置为0
                    BigDecimal yjjemx = dynamicObject.getBigDecimal("yjjemx");
                    dynamicObject.set("syqjjemx", yjjemx);
                    dynamicObject.set("sjjemx", BigDecimal.ZERO);
                }else{
                    BigDecimal yjjemx = dynamicObject.getBigDecimal("yjjemx");
                    dynamicObject.set("sjjemx", yjjemx);
                    dynamicObject.set("syqjjemx", BigDecimal.ZERO);
                }
            }
            PayRecordUtils.setZnj(payRecord);
        }
	}

	/**
	 * 生成缴款记录分录
	 *
	 * @param payRecord
	 * @param entryentity  分录对象
	 * @param taxtype
	 * @param yjje
	 * @param sjje
	 * @param syqjje
	 * @param nsrxx
	 * @param skssqq
	 * @param skssqz
	 * @param orgId
	 * @param zszm
	 */
	private void updateFormEntity(DynamicObject payRecord, DynamicObjectCollection entryentity, String taxtype, Object yjje,
			Object sjje, Object syqjje, DynamicObject nsrxx, Date skssqq, Date skssqz, long orgId, String zszm) {
		// Entries depend on the row type nsrtype, not on the record's taxtype. singleItem types,
		// szys_a and TCNFEP_ITEM types get one entry for the whole amount, ccxws gets entries from
		// queried rows, and any other type gets none.
		long sbbid = nsrxx.getLong("id");
		String nsrtype=nsrxx.getString("type");
		// 单条分录，税目取税种
		if (singleItem.contains(nsrtype)) {
			DynamicObject dynamicObject = entryentity.addNew();
			dynamicObject.set("taxitem", taxtype);
			dynamicObject.set("yjjemx", yjje);
			dynamicObject.set("sjjemx", sjje);
			dynamicObject.set("syqjjemx", syqjje);
			dynamicObject.set("delaypay", BigDecimal.ZERO);
			// zszm is stored only for TemplateTypeConstant.TOTF_TAXTYPE_STBCBCF tax types, which
			// is also the only case where packRecordData reads it from the sub-entry.
			if (TemplateTypeConstant.TOTF_TAXTYPE_STBCBCF.contains(taxtype)) {
				dynamicObject.set("zszm", zszm);
			}
		} else if ("szys_a".equals(nsrtype)) {  //单条分录，税目取申报类型
			DynamicObject dynamicObject = entryentity.addNew();
			dynamicObject.set("taxitem", nsrtype);
			dynamicObject.set("yjjemx", yjje);
			dynamicObject.set("sjjemx", sjje);
			dynamicObject.set("syqjjemx", syqjje);
			dynamicObject.set("delaypay", BigDecimal.ZERO);
		}else if("ccxws".equals(nsrtype)) {
			//财产行为税按维度或按税目汇总生成分录

			String taxname = null;
			// The ccxws source rows are matched by sbbid as a string and by exactly the record's
			// period.
			QFilter sbbidFilter = new QFilter("sbbid", "=", String.valueOf(sbbid));
			QFilter skssqqFilter = new QFilter("startdate", "=", skssqq);
			QFilter skssqzFilter = new QFilter("enddate", "=", skssqz);

			// Four tax type codes are replaced before the name and base-id lookups, so both
			// lookups see the replaced code.
			if("zys".equals(taxtype)) {
				taxtype = "tcrt";
			}
			if("ccs".equals(taxtype)) {
				taxtype = "tcvvt";
			}
			if("hbs".equals(taxtype)) {
				taxtype = "tcept";
			}
			if("szys".equals(taxtype)) {
				taxtype = "tcwat";
			}
			MultiLangEnumBridge multiLangEnumBridge = DeclareTaxType.nssbMatchBaseName(taxtype);
			if (null != multiLangEnumBridge) {
				taxname = multiLangEnumBridge.loadKDString();
			}
			// The dimension generator is used only for datatype "1", a known base id, and a
			// provision plan flagged by checkDimension. A null service from the factory leaves the
			// record without entries.
			String datatype = nsrxx.getString("datatype");
			Long baseTaxtype = DeclareTaxType.nssbMatchBaseId(taxtype);
            if ("1".equals(datatype) && baseTaxtype != null && checkDimension(orgId, baseTaxtype, skssqq, skssqz)) {
                CcxwsDimensionPayService dimensionPayService = CcxwsDimensionPayServiceFactory.createService(baseTaxtype);
                if(dimensionPayService!=null) {
                    dimensionPayService.generateEntryEntity(payRecord, entryentity, sbbid);
                }
            } else {
				QFilter taxtypeFilter = new QFilter("taxtype", "=", taxname);
				DynamicObject[] sbb;
				sbb = BusinessDataServiceHelper.load("tcret_ccxws_zb_hb",
						"taxtype,startdate,enddate,ybse,sm", new QFilter[] { sbbidFilter, taxtypeFilter, skssqqFilter, skssqzFilter });
				// Rows with the same taxtype, formatted start and end dates and sm are merged,
				// adding ybse into the first loaded row: two rows with sm A and ybse 30 and 20
				// give one entry of 50. Entry amounts come from these rows rather than the yjje
				// argument, and their order follows HashMap iteration.
				Map<String, DynamicObject> sbbMap = new HashMap<>(8);
				for (DynamicObject object : sbb) {
					String type = object.getString("taxtype");
					String startdate = DateUtils.format(object.getDate("startdate"));
					String enddate = DateUtils.format(object.getDate("enddate"));
					String sm = object.getString("sm");
					String key = type + startdate + enddate + sm;
					DynamicObject object1 = sbbMap.get(key);
					if (object1 == null) {
						sbbMap.put(key,object);
					} else {
						object1.set("ybse", object1.getBigDecimal("ybse").add(object.getBigDecimal("ybse")));
					}
				}
				for (Map.Entry<String,DynamicObject> entry : sbbMap.entrySet()) {
					DynamicObject object = entry.getValue();
					DynamicObject dynamicObject = entryentity.addNew();
					dynamicObject.set("taxitem", object.getString("sm"));
					BigDecimal yjjemx = object.getBigDecimal("ybse");
					dynamicObject.set("yjjemx", yjjemx);
					dynamicObject.set("sjjemx", BigDecimal.ZERO);
					dynamicObject.set("syqjjemx", yjjemx);
					dynamicObject.set("delaypay", BigDecimal.ZERO);
					dynamicObject.set("accorg", payRecord.get("accountorg"));
				}
			}
		} else if(TCNFEP_ITEM.contains(nsrtype)) {
			//单条分录，税目取税种
			DynamicObject dynamicObject = entryentity.addNew();
			dynamicObject.set("taxitem", taxtype);
			dynamicObject.set("yjjemx", yjje);
			dynamicObject.set("sjjemx", sjje);
			dynamicObject.set("syqjjemx", syqjje);
			dynamicObject.set("delaypay", BigDecimal.ZERO);

		}
	}

	/**
	 * Reads the provision share plans for this org, base tax type id,
	 * AccrualConstant.TAXSYSTEM_CHINA and period. The first plan's ruleentity.rule.isdimprovision
	 * decides, and no plan means false.
	 */
	private boolean checkDimension(long orgId, long taxtype, Date skssqq, Date skssqz) {
        TaxResult<DynamicObjectCollection> taxResult = ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
				Collections.singletonList(orgId), taxtype, AccrualConstant.TAXSYSTEM_CHINA, skssqq, skssqz);
		if(EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
			DynamicObject entry = taxResult.getData().get(0);
			return entry.getBoolean("ruleentity.rule.isdimprovision");
		}
		return false;
	}

	/**
	 * 根据税种获取政策参数
	 *
	 * @param param
	 * @param startdate
	 * @param enddate
	 * @param orgId
	 * @return
	 */
	private String getPolicyParams(String param, String startdate, String enddate, String orgId) {
		// param is the split tax type in upper case. The first value from AssistService wins, and
		// "0" is returned when none exists.
		List<String> paramList = AssistService.queryAssistParams(param,orgId,startdate,enddate);
		if (paramList.size() > 0) {
			return paramList.get(0);
		} else {
			return "0";
		}
	}

	/**
	 * Reads the paydate of one pay record with the row's sbbid. Returns null when there is no such
	 * record or its date is empty.
	 */
	private static Date getPayDate(DynamicObject modifyob) {
		String id = modifyob.getString("id");
		QFilter q1 = new QFilter("sbbid", "=", id);
		DynamicObject obj = QueryServiceHelper.queryOne(PAY_RECORD_ENTITY, "paydate", new QFilter[] { q1 });
		return null ==obj ? null : obj.getDate("paydate");
	}

}
