/*
 * Runs a dialog that collects tax declaration rows with tax still due, lets the user set current
 * and deferred payment ratios and deadlines, and on save writes payment records and marks the
 * source declarations as deferred. afterCreateNewData reads declaration ids from the show
 * parameter, drops those already deferred, turns the rest into rows through DeclarePayHelper, and
 * hands them to updateEntryEntity, which fills the grid and the default deadlines. The "choose"
 * toolbar item opens a selection dialog whose result comes back through closedCallBack into the
 * same updateEntryEntity. Saving validates the input, locks each declaration, rejects duplicates,
 * then calls save and updates the declarations inside one new transaction. The app id "tcvat"
 * switches the whole flow between entry-level ids (sbbentryid) and header-level ids (sbbid).
 */
package kd.taxc.bdtaxr.formplugin.declare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.pay.DeclarePayHelper;
import kd.taxc.bdtaxr.common.enums.CalendarTaxType;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;
import kd.taxc.bdtaxr.common.util.calender.CalenderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description:延缓缴款申请弹窗插件
 */
public class DeferPayDialogPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(DeferPayDialogPlugin.class);
    /**
     * Declaration types for which updateFormEntity writes exactly one detail row whose tax item is
     * the row's tax type.
     */
    private static List<String> singleItem = Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg","fjsf", "qysdsjb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_jb", "qysds_hdzs_nb", "yhs", "fcs", "cztdsys", "fcscztdsys", "fcsprice", "fcshire", "tvpt", "tcvvt", "tcept", "yys", "tcrt", "zzsyjskb");
    /**
     * Tax types whose period dates come from the tcret_ccxws_zb_hb row named by sbbentryid instead
     * of the declaration header, but only when sbbentryid is not 0; isExistsData and save both
     * apply this rule.
     */
    public static final List<String> TCRET_TAXTYPE = Arrays.asList(CalendarTaxType.YHS.getType(), CalendarTaxType.FCS.getType(),
            CalendarTaxType.CZTDSYS.getType(), CalendarTaxType.HBS.getType(), CalendarTaxType.ZYS.getType(),
            CalendarTaxType.CCS.getType(), CalendarTaxType.QS.getType(), CalendarTaxType.GDZYS.getType(),
            CalendarTaxType.TDZZS.getType(), CalendarTaxType.YYS.getType());


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //不显示标题
        e.getFormShowParameter().setShowTitle(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "save" click listener lets afterDoOperation see the save operation; the item
        // listener on advcontoolbarap routes its "choose" item to beforeItemClick.
        this.addClickListeners("save");
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the first grid rows from the ids the opener passed: entry ids when the app is
        // tcvat and they were supplied, otherwise header ids; if both are null, jsonList stays
        // null and the grid is left empty.
        FormShowParameter param = getView().getFormShowParameter();
        getModel().clearNoDataRow();
        String appId = param.getAppId();
        List<Long> sbbIds = (List<Long>) param.getCustomParam("sbbIds");
        List<Long> sbbEntryIds = (List<Long>) param.getCustomParam("sbbEntryIds");
        List<JSONObject> jsonList = null;
        if (sbbEntryIds != null && "tcvat".equals(appId)) {
            // 过滤掉已申请过延缓缴款的申报表明细
            List<Long> filterIds = sbbEntryIds.stream().filter(id -> {
                // Runs one exists query per id, so the cost grows with the list; an id is kept
                // only if its entry on tcvat_nsrxx still has deferpayapply1 set to false.
                QFilter applyFilter = new QFilter("entryentity.deferpayapply1", "=", false);
                return QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{
                        new QFilter("entryentity.id", "=", id), applyFilter});
            }).collect(Collectors.toList());

            // Sorted by org, period start and entry tax type so the rows of one org and period sit
            // together in the grid.
            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_nsrxx",
                    "id,org,skssqq,skssqz,type,taxlimit,bqybtse,entryentity.id as entryid,entryentity.taxtypes as taxtypes,entryentity.bqdybtse as bqdybtse,"
                    +"entryentity.deferpayapply1 as deferpayapply",
                    new QFilter[]{new QFilter("entryentity.id", "in", filterIds)},
                    "org,skssqq,entryentity.taxtypes");

            jsonList = new ArrayList<>(query.size());
            for (DynamicObject d : query) {
                String type = d.getString("type");
                String taxtypes = d.getString("taxtypes");
                // The effective tax type is derived from both the declaration type and the entry's
                // tax types, and decides whether the entry is split below.
                String taxType = TaxTypeUtils.getTaxType(type, taxtypes);
                // Additional fees are not shown as one row: each sub-tax in FJSF_SPLIT is checked
                // and may become its own row, so one entry can give several rows that share an
                // entry id.
                if(CalendarTaxType.FJSF.getType().equals(taxType)){
                    boolean deferpayapply = d.getBoolean("deferpayapply");
                    for (String taxtype : TaxTypeUtils.FJSF_SPLIT) {
                        long entryid = d.getLong("entryid");

                        // For an entry already flagged as deferred, a sub-tax is skipped once a
                        // pay record with hjsqid above 0 exists for that entry and sub-tax, so
                        // sub-taxes not yet covered can still be applied for.
                        if(deferpayapply){
                            boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record",
                                    new QFilter[]{new QFilter("sbbentryid", "=", entryid),
                                            new QFilter("taxtype", "=", taxtype),
                                            new QFilter("hjsqid", ">", 0)});
                            if(exists){continue;}
                        }

                        // The sub-tax amount is looked up separately by DeclarePayHelper instead
                        // of being read from the entry's own amount.
                        BigDecimal ybtse = DeclarePayHelper.queryFjsfSubAmt(d.getString("id"),taxtype,type);

                        // Only a strictly positive amount makes a row; a sub-tax with 0 or a
                        // negative amount is dropped.
                        if(BigDecimal.ZERO.compareTo(ybtse) < 0){
                            jsonList.add(DeclarePayHelper.packDeferApplyShowData(d,ybtse,entryid,taxtype));
                        }
                    }
                }else {
                    // Other tax types use the entry's bqdybtse with the same strictly positive
                    // rule, so an entry owing 0 shows no row.
                    BigDecimal bqdybtse = d.getBigDecimal("bqdybtse");
                    if(BigDecimal.ZERO.compareTo(bqdybtse) < 0){
                        jsonList.add(DeclarePayHelper.packDeferApplyShowData(d, bqdybtse,d.getLong("entryid"),taxType));
                    }
                }
            }

        } else if (sbbIds != null) {
            // Header mode: one exists query per id, keeping headers whose deferpayapply is still
            // false.
            List<Long> filterIds = sbbIds.stream().filter(id -> {
                QFilter applyFilter = new QFilter("deferpayapply", "=", false);
                return QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{new QFilter("id", "=", id), applyFilter});
            }).collect(Collectors.toList());

            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_nsrxx",
                    "id,org,skssqq,skssqz,type,taxlimit,bqybtse",
                    new QFilter[]{new QFilter("id", "in", filterIds)}, "skssqq");
            // Every remaining header becomes a row with its bqybtse, with no check on the amount's
            // sign, and entry id 0; later that 0 tells isExistsData and save to use the header's
            // own period.
            jsonList = query.stream()
                    .map(d -> DeclarePayHelper.packDeferApplyShowData(d, d.getBigDecimal("bqybtse"),0L,TaxTypeUtils.getTaxType(d.getString("type"),null)))
                    .collect(Collectors.toList());
        }
        if (jsonList != null && jsonList.size() > 0) {
            // Copies each JSON row into an object of the grid's entry type, so updateEntryEntity
            // can read these rows the same way it reads rows returned by the selection dialog.
            List<DynamicObject> data = new ArrayList<>(jsonList.size());
            DynamicObjectType dot = getModel().getEntryEntity("entryentity").getDynamicObjectType();
            for (JSONObject dyo : jsonList) {
                DynamicObject d = new DynamicObject(dot);
                d.set("sbbid", dyo.get("sbbid"));
                d.set("sbbentryid", dyo.get("sbbentryid"));
                d.set("org", dyo.get("org"));
                d.set("taxperiod", dyo.get("taxperiod"));
                d.set("taxtype", dyo.get("taxtype"));
                d.set("type", dyo.get("type"));
                d.set("taxlimit", dyo.get("taxlimit"));
                d.set("ybtse", dyo.get("ybtse"));
                data.add(d);
            }
            // The org id key is "org" for rows built here and "org.id" for rows from the selection
            // dialog.
            updateEntryEntity(data, "org");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            IDataModel model = getModel();
            // An empty grid stops the save with an error before any lock or write happens.
            int count = model.getEntryRowCount("entryentity");
            if (count == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择申报表", "DeferPayDialogPlugin_0", "taxc-bdtaxr"));
                return;
            }
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            String syhjzc = (String) model.getValue("syhjzc");
            BigDecimal yhjkbl = (BigDecimal) model.getValue("yhjkbl");
            Date yhjkqx = (Date) model.getValue("yhjkqx");
            BigDecimal dqjkbl = (BigDecimal) model.getValue("dqjkbl");
            Date dqjkqx = (Date) model.getValue("dqjkqx");

            // The current deadline must be strictly earlier than the deferred one; equal dates are
            // rejected too.
            if (dqjkqx.compareTo(yhjkqx) >= 0) {
                getView().showErrorNotification(ResManager.loadKDString("延缓缴款期限需晚于当期缴款期限，请修改", "DeferPayDialogPlugin_3", "taxc-bdtaxr"));
                return;
            }

            DynamicObject[] updateDatas;
            boolean allLocked;
            // Collects every lock actually acquired so the finally block can release them,
            // whatever path the method leaves by.
            List<DLock> locks = new CopyOnWriteArrayList<>();
            String appId = getView().getFormShowParameter().getAppId();
            if ("tcvat".equals(appId)) {
                // tcvat mode locks and reloads the declaration entries (tctb_declare_entry) by
                // distinct entry id; several split rows of one entry therefore take one lock.
                Object[] distinctIds = entryentity.stream().map(e -> e.get("sbbentryid")).distinct().toArray();
                // tryLock runs as a filter, so ids that fail to lock are dropped, and comparing
                // lengths tells whether every distinct id was locked.
                Object[] sbbentryid = Arrays.stream(distinctIds).filter(s -> tryLock(locks, s)).toArray();
                allLocked = sbbentryid.length == distinctIds.length;
                updateDatas = BusinessDataServiceHelper.load(sbbentryid,
                        EntityMetadataCache.getDataEntityType("tctb_declare_entry"));
            } else {
                // Header mode does the same with distinct header ids and loads tcvat_nsrxx
                // objects.
                Object[] distinctIds = entryentity.stream().map(e -> e.get("sbbid")).distinct().toArray();
                Object[] sbbids = Arrays.stream(distinctIds).filter(s -> tryLock(locks, s)).toArray();
                allLocked = sbbids.length == distinctIds.length;
                updateDatas = BusinessDataServiceHelper.load(sbbids,
                        EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
            }
            try{
                // If even one id could not be locked nothing is written; the locks that were taken
                // are still released in the finally block.
                if (!allLocked) {
                    getView().showErrorNotification(ResManager.loadKDString("数据正在被其他用户操作，请稍后再试", "DeferPayDialogPlugin_5", "taxc-bdtaxr"));
                    return;
                }
                // Duplicate check runs while the locks are held, so another user cannot write the
                // same records between the check and the save.
                Boolean exists = isExistsData(entryentity);
                if (exists) {
                    getView().showErrorNotification(ResManager.loadKDString("数据已经存在，请勿重复添加", "DeferPayDialogPlugin_4", "taxc-bdtaxr"));
                    return;
                }
                // Each locked declaration is marked as deferred, its paid amount reset to 0 and
                // its outstanding amount set to the full amount due: bqdybtse for an entry,
                // bqybtse for a header.
                for (DynamicObject updateData : updateDatas) {
                    updateData.set("deferpayapply", true);
                    updateData.set("sjje", BigDecimal.ZERO);
                    if ("tcvat".equals(appId)) {
                        updateData.set("qjje", updateData.get("bqdybtse"));
                    } else {
                        updateData.set("qjje", updateData.get("bqybtse"));
                    }
                }
                // A new transaction makes the pay records and the declaration updates commit or
                // roll back together; on failure it is marked for rollback and the dialog stays
                // open with an error.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        save(entryentity, syhjzc, yhjkbl, yhjkqx, dqjkbl, dqjkqx);
                        SaveServiceHelper.update(updateDatas);
                        getView().returnDataToParent(ResManager.loadKDString("保存成功", "DeferPayDialogPlugin_1", "taxc-bdtaxr"));
                        getView().close();
                    } catch (Exception e) {
                        h.markRollback();
                        getView().showErrorNotification(ResManager.loadKDString("保存失败", "DeferPayDialogPlugin_2", "taxc-bdtaxr"));
                        logger.error("taxc-DeferPayRptPlugin save fail:", e.getMessage());
                    }
                }
            }finally{
                // Releases every acquired lock on all exits, including the early returns above;
                // null entries in the list are skipped.
                locks.forEach(lock -> Optional.ofNullable(lock).ifPresent(r -> r.unlock()));
            }
            return;
        }
    }

    /**
     * Returns true as soon as any grid row already has a pay record with the same org, period
     * start and end, tax type and declaration bill number that has an operate time, which every
     * record written by save has. It resolves the period with the same rule as save and loads the
     * header once per row.
     */
    private Boolean isExistsData(DynamicObjectCollection entryentity) {
        return entryentity.stream().anyMatch(object -> {
                    Long orgId = object.getDynamicObject("org").getLong("id");
                    String taxtype = object.getString("taxtype");
                    Object sbbid = object.get("sbbid");
                    Object sbbentryid = object.get("sbbentryid");
                    DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
                    Date skssqq;
                    Date skssqz;
                    if (TCRET_TAXTYPE.contains(taxtype) && Long.parseLong(sbbentryid.toString()) != 0) {
                        DynamicObject tcretZbObj = BusinessDataServiceHelper.loadSingle(sbbentryid, "tcret_ccxws_zb_hb");
                        skssqq = tcretZbObj.getDate("startdate");
                        skssqz = tcretZbObj.getDate("enddate");
                    } else {
                        skssqq = nsrxx.getDate("skssqq");
                        skssqz = nsrxx.getDate("skssqz");
                    }
                    QFilter q1 = new QFilter("org", "=", orgId);
                    QFilter q2 = new QFilter("skssqq", "=", skssqq);
                    QFilter q3 = new QFilter("skssqz", "=", skssqz);
                    QFilter q4 = new QFilter("taxtype", "=", taxtype);
                    QFilter q5 = new QFilter("sbbno","=",nsrxx.getString("billno"));
                    QFilter q6 = new QFilter("operatetime", "is not null", null);
                    return QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{q1, q2, q3, q4,q5,q6});
                }
        );
    }


    /**
     * For the "choose" item, opens the selection dialog as a modal window. The original id lists
     * go across unchanged as allSbbIds and allSbbEntryIds, while the list for the current mode is
     * replaced with the ids now in the grid, presumably so the dialog can mark them as already
     * chosen.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("choose".equals(itemKey)) {
            FormShowParameter parameter = new FormShowParameter();

            DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

            FormShowParameter param = getView().getFormShowParameter();
            String appId = param.getAppId();
            parameter.setCustomParam("sbbIds", param.getCustomParam("sbbIds"));
            parameter.setCustomParam("sbbEntryIds", param.getCustomParam("sbbEntryIds"));

            parameter.setCustomParam("allSbbIds", param.getCustomParam("sbbIds"));
            parameter.setCustomParam("allSbbEntryIds", param.getCustomParam("sbbEntryIds"));

            if ("tcvat".equals(appId)) {
                // Only the list for the current mode is overwritten; the other keeps the opener's
                // value copied just above.
                parameter.setCustomParam("sbbEntryIds", entryentity.stream().map(e -> e.getLong("sbbentryid")).collect(Collectors.toList()));
            } else {
                parameter.setCustomParam("sbbIds", entryentity.stream().map(e -> e.getLong("sbbid")).collect(Collectors.toList()));
            }

            parameter.setFormId("bdtaxr_select_sbb_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog's result comes back to closedCallBack under the action id "selectSbb".
            CloseCallBack closeCallBack = new CloseCallBack(this, "selectSbb");
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A null result, such as from a dialog closed without confirming, leaves the grid as it
        // is; an empty list clears it through updateEntryEntity's else branch.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if ("selectSbb".equals(actionId)) {
            List<DynamicObject> data = (List<DynamicObject>) returnData;
            if (data != null) {
                updateEntryEntity(data, "org.id");
            }
        }
    }

    /**
     * For each grid row it resolves the tax period, account org, period text and tax office,
     * deletes the row's earlier pay records and deferral applications, then writes new pay
     * records. It runs inside the caller's transaction, so an exception on any row undoes the rows
     * already written.
     */
    private void save(DynamicObjectCollection entryentity, String syhjzc, BigDecimal yhjkbl, Date yhjkqx, BigDecimal dqjkbl, Date dqjkqx) {
        for (DynamicObject data : entryentity) {
            DynamicObject org = data.getDynamicObject("org");
            BigDecimal ybtse = data.getBigDecimal("ybtse");
            String taxtype = data.getString("taxtype");
            Object sbbid = data.get("sbbid");
            Object sbbentryid = data.get("sbbentryid");
            DynamicObject nsrxx = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
            Date skssqq;
            Date skssqz;
            if (TCRET_TAXTYPE.contains(taxtype) && Long.parseLong(sbbentryid.toString()) != 0) {
                DynamicObject tcretZbObj = BusinessDataServiceHelper.loadSingle(sbbentryid, "tcret_ccxws_zb_hb");
                skssqq = tcretZbObj.getDate("startdate");
                skssqz = tcretZbObj.getDate("enddate");
            } else {
                skssqq = nsrxx.getDate("skssqq");
                skssqz = nsrxx.getDate("skssqz");
            }
            // Uses the first org linked to the tax org over the period, or 0 when none is found.
            Long accountOrg = doSetAccountOrg(org.getLong("id"), skssqq, skssqz);
            String taxperiodStr = DateUtils.getStartToEndDate(skssqq, skssqz,
                    InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            // The main data is found by the declaration's taxpayer number; when nothing matches,
            // the tax office is stored as 0.
            DynamicObject dobj = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(nsrxx.getString("nsrsbh")).getData();

            String appId = getView().getFormShowParameter().getAppId();
            if ("tcvat".equals(appId)) {
                QFilter sbbentryidFilter = new QFilter("sbbentryid", "=", sbbentryid);
                // Earlier records are matched by entry id and tax type, so other tax types on the
                // same entry keep their records.
                QFilter taxtypeFilter = new QFilter("taxtype", "=", taxtype);

                // 附加税费拆分后的税种同时匹配合并记录的 fjsf
                if (TaxTypeUtils.FJSF_SPLIT.contains(taxtype)){
                    taxtypeFilter = taxtypeFilter.or("taxtype", "=", "fjsf");
                }

                // The application ids are read before the records are deleted, because the records
                // hold the only link to those applications.
                DynamicObjectCollection query = QueryServiceHelper.query("bdtaxr_pay_record", "hjsqid",
                        new QFilter[]{sbbentryidFilter, taxtypeFilter});

                DeleteServiceHelper.delete("bdtaxr_pay_record",
                        new QFilter[]{sbbentryidFilter, taxtypeFilter});

                DeleteServiceHelper.delete("bdtaxr_deferpay_apply",
                        new QFilter[]{new QFilter("id", "in", query.stream().map(e -> e.get("hjsqid")).toArray())});
            } else {
                // Header mode deletes every pay record and application of the declaration,
                // whatever the tax type.
                QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
                DeleteServiceHelper.delete("bdtaxr_pay_record",
                        new QFilter[]{new QFilter("sbbid", "=", sbbid.toString())});
                DeleteServiceHelper.delete("bdtaxr_deferpay_apply",
                         new QFilter[]{sbbidFilter});
            }
            // A syhjzc of "2" splits the amount due into a current record and a deferred record;
            // any other value writes one deferred record at the deferred ratio.
            if ("2".equals(syhjzc)) {
                //当期缴款
                DynamicObject row1 = BusinessDataServiceHelper.newDynamicObject("bdtaxr_pay_record");
                // Each record takes its own bill number from the code rule for the row's org.
                String number1 = CodeRuleServiceHelper.getNumber("bdtaxr_pay_record", row1, org.getString("id"));
                row1.set("billno", number1);
                row1.set("sbbno",nsrxx.getString("billno"));
                // Current amount is the amount due times the current ratio, rounded half-up to 2
                // places: 1000.00 times 0.30 gives 300.00.
                BigDecimal dqhjje = ybtse.multiply(dqjkbl).setScale(2, RoundingMode.HALF_UP);
                row1.set("yjje", dqhjje);
                row1.set("jkbl", dqjkbl);
                row1.set("paystatus", "2");
                row1.set("deadline", dqjkqx);
                row1.set("sjje", BigDecimal.ZERO);
                row1.set("syqjje", dqhjje);
                row1.set("taxtype", taxtype);
                row1.set("sbbid", sbbid);
                row1.set("sbbentryid", sbbentryid);
                row1.set("org", nsrxx.get("org"));
                row1.set("skssqq", skssqq);
                row1.set("skssqz", skssqz);
                row1.set("sssq", taxperiodStr);
                row1.set("nsrtype", nsrxx.get("type"));
                row1.set("billstatus", "C");
                row1.set("taxauthority", dobj != null ? dobj.get("taxoffice.id") : 0L);
                row1.set("operator", RequestContext.get().getCurrUserId());
                // Setting the operate time is what lets isExistsData count this record as an
                // existing one.
                row1.set("operatetime", new Date());
                row1.set("accountorg", accountOrg);
                updateFormEntity(row1.getDynamicObjectCollection("entryentity"), nsrxx.getString("type"), taxtype, dqhjje, BigDecimal.ZERO, dqhjje, String.valueOf(sbbid), skssqq, skssqz);

                //延缓缴款
                DynamicObject row2 = BusinessDataServiceHelper.newDynamicObject("bdtaxr_pay_record");
                String number2 = CodeRuleServiceHelper.getNumber("bdtaxr_pay_record", row2, org.getString("id"));
                row2.set("billno", number2);
                row2.set("sbbno",nsrxx.getString("billno"));
                // The deferred amount is the remainder, not the amount due times the deferred
                // ratio, so the two records always add up to the amount due: 1000.00 minus 300.00
                // gives 700.00, while jkbl still stores the deferred ratio.
                BigDecimal yhjkje = ybtse.subtract(dqhjje).setScale(2, RoundingMode.HALF_UP);
                row2.set("yjje", yhjkje);
                row2.set("jkbl", yhjkbl);
                row2.set("paystatus", "2");
                row2.set("deadline", yhjkqx);
                row2.set("sjje", BigDecimal.ZERO);
                row2.set("syqjje", yhjkje);
                row2.set("taxtype", taxtype);
                row2.set("sbbid", sbbid);
                row2.set("sbbentryid", sbbentryid);
                row2.set("org", nsrxx.get("org"));
                row2.set("skssqq", skssqq);
                row2.set("skssqz", skssqz);
                row2.set("sssq", taxperiodStr);
                row2.set("nsrtype", nsrxx.get("type"));
                row2.set("billstatus", "C");
                row2.set("taxauthority", dobj != null ? dobj.get("taxoffice.id") : 0L);
                row2.set("operator", RequestContext.get().getCurrUserId());
                row2.set("operatetime", new Date());
                row2.set("accountorg", accountOrg);
                updateFormEntity(row2.getDynamicObjectCollection("entryentity"), nsrxx.getString("type"), taxtype, yhjkje, BigDecimal.ZERO, yhjkje, String.valueOf(sbbid), skssqq, skssqz);
                // Both records are saved in one call.
                SaveServiceHelper.save(new DynamicObject[]{row1, row2});
            } else {
                //按延缓缴款比例生成单条记录
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdtaxr_pay_record");
                String number = CodeRuleServiceHelper.getNumber("bdtaxr_pay_record", obj, org.getString("id"));
                obj.set("billno", number);
                obj.set("sbbno",nsrxx.getString("billno"));
                // One record at the deferred ratio: 1000.00 times 0.50 gives 500.00; no record is
                // written for the remainder.
                BigDecimal yjje = ybtse.multiply(yhjkbl).setScale(2, RoundingMode.HALF_UP);
                obj.set("yjje", yjje);
                obj.set("jkbl", yhjkbl);
                obj.set("paystatus", "2");
                obj.set("deadline", yhjkqx);
                obj.set("sjje", BigDecimal.ZERO);
                obj.set("syqjje", yjje);
                obj.set("taxtype", taxtype);
                obj.set("sbbid", sbbid);
                obj.set("sbbentryid", sbbentryid);
                obj.set("org", nsrxx.get("org"));
                obj.set("skssqq", skssqq);
                obj.set("skssqz", skssqz);
                obj.set("sssq", taxperiodStr);
                obj.set("nsrtype", nsrxx.get("type"));
                obj.set("billstatus", "C");
                obj.set("taxauthority", dobj != null ? dobj.get("taxoffice.id") : 0L);
                obj.set("operator", RequestContext.get().getCurrUserId());
                obj.set("operatetime", new Date());
                obj.set("accountorg", accountOrg);
                updateFormEntity(obj.getDynamicObjectCollection("entryentity"), nsrxx.getString("type"), taxtype, yjje, BigDecimal.ZERO, yjje, String.valueOf(sbbid), skssqq, skssqz);
                SaveServiceHelper.save(new DynamicObject[]{obj});
            }

        }
    }

    /**
     * Adds detail rows to a pay record by declaration type: one row with the tax type for types in
     * singleItem, one row with the declaration type itself for szys_a, and one row per matching
     * tcret_ccxws_zb_hb line for ccxws. Any other type gets no detail rows.
     */
    private void updateFormEntity(DynamicObjectCollection entryentity, String nsrtype, String taxtype, Object yjje, Object sjje, Object syqjje, String sbbid, Date startDate, Date endDate) {
        if (singleItem.contains(nsrtype)) {
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("taxitem", taxtype);
            dynamicObject.set("yjjemx", yjje);
            dynamicObject.set("sjjemx", sjje);
            dynamicObject.set("syqjjemx", syqjje);
            dynamicObject.set("delaypay", BigDecimal.ZERO);
        } else if ("szys_a".equals(nsrtype)) {
            DynamicObject dynamicObject = entryentity.addNew();
            dynamicObject.set("taxitem", nsrtype);
            dynamicObject.set("yjjemx", yjje);
            dynamicObject.set("sjjemx", sjje);
            dynamicObject.set("syqjjemx", syqjje);
            dynamicObject.set("delaypay", BigDecimal.ZERO);
        } else if ("ccxws".equals(nsrtype)) {
            String taxname = null;
            QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
            QFilter skssqqFilter = new QFilter("startdate", "=", startDate);
            QFilter skssqzFilter = new QFilter("enddate", "=", endDate);
            // These remaps turn the short codes into the codes that
            // DeclareTaxType.nssbMatchBaseName is given, and the name it returns is what the
            // taxtype column is matched against; the reassignment is local to this call.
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
                // An unknown code leaves taxname null.
                taxname = multiLangEnumBridge.loadKDString();
            }
            QFilter taxtypeFilter = new QFilter("taxtype", "=", taxname);
            DynamicObject[] sbb = BusinessDataServiceHelper.load("tcret_ccxws_zb_hb", "sm,ybse",
                    new QFilter[]{sbbidFilter, taxtypeFilter, skssqqFilter, skssqzFilter});
            // Each matched line uses its own ybse as expected and remaining amount, not the yjje
            // passed in, so the detail amounts come from the declaration lines rather than from
            // the ratio.
            for (int i = 0; i < sbb.length; i++) {
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("taxitem", sbb[i].getString("sm"));
                BigDecimal yjjemx = sbb[i].getBigDecimal("ybse");
                dynamicObject.set("yjjemx", yjjemx);
                dynamicObject.set("sjjemx", BigDecimal.ZERO);
                dynamicObject.set("syqjjemx", yjjemx);
                dynamicObject.set("delaypay", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Replaces all grid rows with the given data, sums their amounts due into yjjehj, and sets the
     * default current and deferred deadlines from the tax calendar.
     */
    private void updateEntryEntity(List<DynamicObject> data, String orgIdKey) {
        IDataModel model = getModel();
        if (data.size() > 0) {
            BigDecimal yjjehj = BigDecimal.ZERO;
            Date dqjkqx = null, yhjkqx = null;
            // The row writes are grouped between beginInit and endInit, and the view is refreshed
            // once afterwards.
            model.beginInit();
            model.deleteEntryData("entryentity");
            model.batchCreateNewEntryRow("entryentity", data.size());
            for (int i = 0; i < data.size(); i++) {
                DynamicObject dyo = data.get(i);
                // The org id is read with the key the caller passes, since rows from
                // afterCreateNewData and from the selection dialog store the org differently.
                long orgId = dyo.getLong(orgIdKey);
                model.setValue("sbbid", dyo.get("sbbid"), i);
                model.setValue("sbbentryid", dyo.get("sbbentryid"), i);
                model.setValue("org", dyo.get("org"), i);
                String taxperiod = dyo.getString("taxperiod");
                model.setValue("taxperiod", taxperiod, i);
                String taxtype = dyo.getString("taxtype");
                model.setValue("taxtype", taxtype, i);
                model.setValue("type", dyo.get("type"), i);
                String taxlimit = dyo.getString("taxlimit");
                model.setValue("taxlimit", taxlimit, i);
                BigDecimal ybtse = dyo.getBigDecimal("ybtse");
                model.setValue("ybtse", ybtse, i);
                yjjehj = yjjehj.add(ybtse);

                // The period end is the part after "~" when present, else the second part split on
                // "-", else the whole text; "A~B" gives "B".
                String skssqzStr = taxperiod.contains("~") ? taxperiod.split("~")[1]
                        : taxperiod.contains("-") ? taxperiod.split("-")[1] : taxperiod;
                Date skssqz = DateUtils.stringToDate2(skssqzStr,
                        InteServiceHelper.getDateFormat(Long.valueOf(RequestContext.get().getCurrUserId())));
                // Only the first row sets the deadlines, with calendar argument 1 for the current
                // deadline and 4 for the deferred one; later rows never change them.
                if (dqjkqx == null) {
                    dqjkqx = CalenderUtils.getTaxCalenderDate(orgId, skssqz, taxtype, taxlimit, 1);
                }
                if (yhjkqx == null) {
                    yhjkqx = CalenderUtils.getTaxCalenderDate(orgId, skssqz, taxtype, taxlimit, 4);
                }
            }
            model.endInit();
            getView().updateView("entryentity");
            // The total and the deadlines are set after endInit, so they change only the header
            // fields and not the rows.
            model.setValue("yjjehj", yjjehj);
            model.setValue("dqjkqx", dqjkqx);
            model.setValue("yhjkqx", yhjkqx);
        } else {
            // Empty data only clears the rows; the total and the deadlines keep their earlier
            // values.
            model.deleteEntryData("entryentity");
        }
    }

    private Long doSetAccountOrg(Long taxOrg, Date startDate, Date endDate) {
        // Takes the first org from the relation list; that list is never empty, because it falls
        // back to a single 0.
        Long defaultAccountOrg = this.setDefaultAccountOrg(taxOrg, startDate, endDate).get(0);
        return defaultAccountOrg;
    }

    private List<Long> setDefaultAccountOrg(Long taxOrg, Date startDate, Date endDate) {
        List<Long> orgRelations = TaxOrgTakeRelationServiceHelper
                .getOrgTakeRelation(Collections.singletonList(taxOrg), startDate, endDate);
        // Duplicate org ids are removed in their original order: [5, 5, 7] becomes [5, 7], so the
        // caller gets 5; an empty or null list becomes [0].
        return !CollectionUtils.isEmpty(orgRelations) ?
                orgRelations.stream().distinct().collect(Collectors.toList())
                : Lists.newArrayList(0L);
    }

    /**
     * 尝试获取分布式锁
     */
    private boolean tryLock(List<DLock> locks, Object id){
        // The lock is keyed by the id's text, so entry ids and header ids share one key space, and
        // tryLock is given a timeout of 30000.
        DLock lock = DLock.create(id.toString());
        if(lock.tryLock(30000)){
            // Only locks actually acquired are added to the caller's list, which afterDoOperation
            // uses both to count successes and to release the locks.
            locks.add(lock);
            return true;
        }
        return false;
    }
}
