/*
 * Backs a report of deferred tax payment records. It limits the filter choices and the query to
 * the tax types of the current app and to the orgs the user may see, and it formats several
 * columns. It handles the apply, unapply, pay and unpay toolbar operations. afterDoOperation
 * checks the selected rows and opens a dialog or a confirm box. confirmCallBack and closedCallBack
 * then write the pay records and, through updateSbbData, the linked declaration amounts and
 * statuses, and calcElement sends a message for each changed record. Two kinds of page-cache
 * entries link the steps: the selected rows under "selectRows", and the cleared paydate stored
 * under each sbbid.
 */
package kd.taxc.bdtaxr.formplugin.declare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 缓缴申请报表插件
 */
public class DeferPayRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private static Log logger = LogFactory.getLog(AbstractReportFormPlugin.class);
    /**
     * Joins the per-row messages; showMessage splits on it to choose between a single notification
     * and a multi-line result dialog.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Combo values allowed in the tax type filters for each app id; taxTypeMap below maps the app
     * ids to these lists.
     */
    private static final List<String> TCVAT_TAXTYPE = Arrays.asList("zzs","cswhjss","jyffj","dfjyfj");
    private static final List<String> TCCIT_TAXTYPE = Collections.singletonList("qysds");
    /**
     * An app id that is absent from this map leaves the tax type combos unfiltered in
     * filterContainerInit.
     */
    private static final Map<String, List<String>> taxTypeMap = new HashMap<String, List<String>>() {{
        put("tcvat", TCVAT_TAXTYPE);
        put("tccit", TCCIT_TAXTYPE);
    }};

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener on the report list is what routes clicks on linked cells to
        // hyperLinkClick.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        ReportList reportlistap = this.getControl("reportlistap");
        //新增报表行联动监听
        reportlistap.addHyperClickListener(this);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For the org F7 only, adds an id-in filter of the permitted orgs; a null permission
        // result or all-org permission leaves the lookup unfiltered.
        super.filterContainerBeforeF7Select(args);
        if ("bos_org".equals(args.getRefEntityId())) {
            HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView());
            if (result == null || result.hasAllOrgPerm()) {
                return;
            }
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
            if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
                List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                QFilter idsFilter = new QFilter("id", "in", orgList);
                args.getCustomQFilters().add(idsFilter);
            }
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        // Narrows the combo items of three filter columns: both tax type combos to the app's list,
        // and the common org combo to the permitted orgs.
        super.filterContainerInit(contInitEvent, queryParam);
        // 处理税种类型
        String appId = getView().getFormShowParameter().getAppId();
        CommonFilterColumn cmmTaxtype = (CommonFilterColumn) contInitEvent.getFilterColumn("cmm_taxtype");
        if (appId != null && taxTypeMap.get(appId) != null ) {
            List<String> taxTypes = taxTypeMap.get(appId);
            List<ComboItem> comboItems = cmmTaxtype.getComboItems();
            List<ComboItem> items = new ArrayList<>(comboItems.size());
            for (ComboItem comboItem : comboItems) {
                if (taxTypes.contains(comboItem.getValue())) {
                    items.add(comboItem);
                }
            }
            cmmTaxtype.setComboItems(items);
        }
        CommonFilterColumn cmmOrg = (CommonFilterColumn) contInitEvent.getFilterColumn("cmm_org");
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
            // Combo values are strings, so the permitted Long ids are converted before comparing;
            // id 100 matches the item whose value is "100".
            Set<String> orgs = orgList.stream().map(Objects::toString).collect(Collectors.toSet());
            List<ComboItem> items = new ArrayList<>(orgList.size());
            List<ComboItem> comboItems = cmmOrg.getComboItems();
            for (ComboItem comboItem : comboItems) {
                if (orgs.contains(comboItem.getValue())) {
                    items.add(comboItem);
                }
            }
            cmmOrg.setComboItems(items);
        }
        SchemeFilterColumn scmTaxtype = (SchemeFilterColumn) contInitEvent.getFilterColumn("scm_taxtype");
        if (appId != null && taxTypeMap.get(appId) != null ) {
            List<String> taxTypes = taxTypeMap.get(appId);
            List<ComboItem> comboItems = scmTaxtype.getComboItems();
            List<ComboItem> items = new ArrayList<>(comboItems.size());
            for (ComboItem comboItem : comboItems) {
                if (taxTypes.contains(comboItem.getValue())) {
                    items.add(comboItem);
                }
            }
            scmTaxtype.setComboItems(items);
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Dispatches on the operation key. apply opens a dialog; unapply and pay validate the
        // selection and ask for confirmation; unpay validates and saves at once.
        String operateKey = args.getOperateKey();
        String appId = getView().getFormShowParameter().getAppId();
        if ("apply".equals(operateKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bdtaxr_deferpay_dialog");
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            showParameter.setShowTitle(false);
            // The "applypay" action id is handled in closedCallBack, which shows the dialog's
            // returned text and refreshes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "applypay");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        } else if ("unapply".equals(operateKey)) {
            // Each branch below works on the currently selected report rows and stops with an
            // error when none are selected.
            List<DynamicObject> selectRows = getSelectRowDatas();
            if (selectRows.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "DeferPayRptPlugin_0", "taxc-bdtaxr"));
                return;
            }
            StringBuilder errMsg = new StringBuilder();
            StringBuilder message = new StringBuilder();
            for (DynamicObject selectRow : selectRows) {
                long sbbid = selectRow.getLong("sbbid");
                QFilter sbbidFilter = new QFilter("sbbid", "=", String.valueOf(sbbid));
                // A pay record for this sbbid with paystatus "1" means payment was confirmed, so
                // this row blocks the cancel.
                boolean exists = QueryServiceHelper.exists("bdtaxr_pay_record",new QFilter[] {sbbidFilter, new QFilter("paystatus", "=", "1")});
                String taxperiod = String.format(ResManager.loadKDString("%1$s至%2$s", "DeferPayRptPlugin_1", "taxc-bdtaxr"),
                        DateUtils.format(selectRow.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE), DateUtils.format(selectRow.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE));
                String type = selectRow.getString("type");
                String taxtypes = selectRow.getString("taxtypes");
                if (exists) {
                    errMsg.append(String.format(ResManager.loadKDString("%1$s%2$s%3$s%4$s已确认缴款，不能取消申请", "DeferPayRptPlugin_2", "taxc-bdtaxr"),
                            selectRow.getString("org.name"), taxperiod, TaxTypeUtils.getTaxTypeName(type, taxtypes),
                            TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""))).append(SEPARATOR);
                    continue;
                }
                // A pay record that has produced a voucher also blocks the cancel.
                QFilter voucherFilter = new QFilter("isvoucher", "=", "1");
                boolean isvoucher = QueryServiceHelper.exists("bdtaxr_pay_record", new QFilter[]{sbbidFilter, voucherFilter});
                if (isvoucher) {
                    errMsg.append(String.format(ResManager.loadKDString("只有未生成凭证的数据可进行取消申报操作：%1$s%2$s%3$s%4$s不符合条件", "DeferPayRptPlugin_3", "taxc-bdtaxr"),
                            selectRow.getString("org.name"), taxperiod, TaxTypeUtils.getTaxTypeName(type, taxtypes),
                            TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""))).append(SEPARATOR);
                    continue;
                }
                // Unblocked rows are collected with '\n' so the confirm text lists one row per
                // line.
                message.append(String.format("%s%s%s%s", selectRow.getString("org.name"), taxperiod, TaxTypeUtils.getTaxTypeName(type, taxtypes),
                        TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""))).append('\n');

            }
            // A single blocked row stops the whole operation; nothing is cancelled partly, and
            // only the error list is shown.
            if(errMsg.length() == 0) {
                // The "unapply" callback id makes confirmCallBack delete the records once the user
                // clicks OK.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("unapply", this);
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String title = ResManager.loadKDString("确认取消缓缴申请？", "DeferPayRptPlugin_4", "taxc-bdtaxr");
                // No row was blocked and at least one was selected, so the message is non-empty;
                // substring drops its trailing '\n'.
                getView().showConfirm(title, message.substring(0, message.length() - 1), options, ConfirmTypes.Default, confirmCallBacks);
            }else {
                showMessage(errMsg);
            }
        } else if("pay".equals(operateKey)) {
            List<DynamicObject> selectRows = getSelectRowDatas();
            if (selectRows.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "DeferPayRptPlugin_0", "taxc-bdtaxr"));
                return;
            }
            BigDecimal yjjehj = BigDecimal.ZERO;
            StringBuilder message = new StringBuilder();
            for (DynamicObject selectRow : selectRows) {
                String paystatus = selectRow.getString("paystatus");
                String taxperiod = String.format(ResManager.loadKDString("%1$s至%2$s", "DeferPayRptPlugin_1", "taxc-bdtaxr"),
                        DateUtils.format(selectRow.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE), DateUtils.format(selectRow.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE));
                String type = selectRow.getString("type");
                String taxtypes = selectRow.getString("taxtypes");
                // Rows already marked paid ("1") block the pay operation; the sum below only
                // covers the others.
                if ("1".equals(paystatus)) {
                    message.append(String.format(ResManager.loadKDString("%1$s%2$s%3$s%4$s已确认缴款，无需再缴款", "DeferPayRptPlugin_5", "taxc-bdtaxr"),
                            selectRow.getString("org.name"), taxperiod, TaxTypeUtils.getTaxTypeName(type, taxtypes),
                            TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""))).append(SEPARATOR);
                    continue;
                }
                // Totals the amounts due of unpaid rows for the confirm text.
                yjjehj = yjjehj.add(selectRow.getBigDecimal("yjje"));
            }
            if(message.length() == 0) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("pay", this);
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = String.format(ResManager.loadKDString("已选择%1$s条待缴款记录，应缴金额合计为%2$s元，是否确认缴款？", "DeferPayRptPlugin_6", "taxc-bdtaxr"),
                        selectRows.size(), yjjehj.setScale(2, RoundingMode.HALF_UP));
                getView().showConfirm(msg, options, confirmCallBacks);
            }else {
                showMessage(message);
            }
        } else if("unpay".equals(operateKey)) {
            List<DynamicObject> selectRows = getSelectRowDatas();
            if (selectRows.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据", "DeferPayRptPlugin_0", "taxc-bdtaxr"));
                return;
            }
            List<DynamicObject> updateList = new ArrayList<>(selectRows.size());
            StringBuilder message = new StringBuilder();
            for (DynamicObject selectRow : selectRows) {
                String paystatus = selectRow.getString("paystatus");
                String taxperiod = String.format(ResManager.loadKDString("%1$s至%2$s", "DeferPayRptPlugin_1", "taxc-bdtaxr"),
                        DateUtils.format(selectRow.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE), DateUtils.format(selectRow.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE));
                String type = selectRow.getString("type");
                String taxtypes = selectRow.getString("taxtypes");
                // paystatus "2" marks an unpaid row, which has nothing to cancel and blocks the
                // unpay.
                if ("2".equals(paystatus)) {
                    message.append(String.format(ResManager.loadKDString("%1$s%2$s%3$s%4$s未缴款，无需取消缴款", "DeferPayRptPlugin_7", "taxc-bdtaxr"),
                            selectRow.getString("org.name"), taxperiod, TaxTypeUtils.getTaxTypeName(type, taxtypes),
                            TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""))).append(SEPARATOR);
                    continue;
                }
                // Records are loaded and changed for every valid row, but they are saved only if
                // no row was blocked.
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(selectRow.get("id"), "bdtaxr_pay_record");
                getPageCache().put(dyo.getString("sbbid"), dyo.getString("paydate"));//在申报数据释放后需要根据paydate计算申报金额，此处需要缓存paydate
                dyo.set("paystatus", "2");
                dyo.set("sjje", BigDecimal.ZERO);
                // sjje has just been set to zero, so the remaining amount equals the amount due;
                // yjje 500 gives syqjje 500.
                dyo.set("syqjje", dyo.getBigDecimal("yjje").subtract(dyo.getBigDecimal("sjje")));
                dyo.set("payer", null);
                dyo.set("paydate", null);
                updateList.add(dyo);
            }
            if(message.length() == 0) {
                // The pay records are saved first so that the sum and status queries in
                // updateSbbData see the new values. calcElement then reads the paydates cached
                // above.
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                updateSbbData(appId, selectRows, "unpay");
                calcElement(updateList, "cancelpay");
                getView().refresh();
            }else {
                showMessage(message);
            }
        }
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        // Adds filters for the app's template types and the user's orgs, and passes appId to the
        // query through the custom params.
        String appId = getView().getFormShowParameter().getAppId();
        //当前的税种类型，多税种数据处理
        List<String> list = TaxTypeUtils.getTemplateTypeList(appId, (String) this.getView().getFormShowParameter().getCustomParam("taxtype"));
        //多税种报表查询sql 拼接
        List<QFilter> qFilters = queryParam.getFilter().getQFilters();
        // Limits the rows to the template types that TaxTypeUtils derives from the app id and the
        // optional "taxtype" show parameter.
        qFilters.add(new QFilter("type", "in", list));
        //根据用户过滤数据权限
        HasPermOrgResult result = PermissionUtils.getAllPermOrgs(getView());
        // Users with all-org permission get no org filter; otherwise only permitted org ids are
        // queried.
        if(result != null && !result.hasAllOrgPerm()){
            if(EmptyCheckUtils.isNotEmpty(result)){
                List<Long> orgList = result.getHasPermOrgs();
                QFilter idsFilter = new QFilter("org", "in", orgList);
                qFilters.add(idsFilter);
            }
        }
        queryParam.getCustomParam().put("appId", appId);
    }

    public void packageData(PackageDataEvent e) {
        // Replaces the displayed text of three columns without changing the row data.
        DynamicObject data = e.getRowData();
        ReportColumn columnDesc = (ReportColumn) e.getSource();
        String type = data.getString("type");
        if ("type".equals(columnDesc.getFieldKey())) {
            // Shows the display name of the taxpayer type code, or an empty string when the code
            // has no entry.
            e.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
        } else if ("sssq".equals(columnDesc.getFieldKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            // The tax period column shows both dates in the Chinese date format, joined by "-".
            e.setFormatValue(skssqq + "-" + skssqz);
        } else if ("sjkbl".equals(columnDesc.getFieldKey())) {
            BigDecimal jkbl = data.getBigDecimal("jkbl");
            // Shows the ratio as a whole percent: jkbl 0.255 becomes 25.5, which rounds half up to
            // "26%".
            e.setFormatValue(jkbl.multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP).toString() + "%");
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Runs after OK in a confirm box: "unapply" deletes the records, and "pay" asks for the
        // payment date.
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        String appId = getView().getFormShowParameter().getAppId();
        if(MessageBoxResult.Yes == result && "unapply".equals(callBackId)) {
            List<DynamicObject> selectRows = getSelectRowDatas();
            QFilter[] recordfilters;
            QFilter[] applyfilters;
            String amtKey;
            DynamicObject[] updateDatas;
            // Under tcvat the records are keyed by declaration entry and reset on
            // tctb_declare_entry with bqdybtse. Other apps use sbbid and tcvat_nsrxx with bqybtse.
            if("tcvat".equals(appId)){
                List<Object> sbbEntryIds = selectRows.stream().map(e -> e.get("sbbentryid")).collect(Collectors.toList());
                recordfilters = new QFilter[] {new QFilter("sbbentryid", "in", sbbEntryIds)};
                // The apply ids are read from the pay records here, before those records are
                // deleted, because they are the only link to the apply records.
                DynamicObjectCollection hjsqid = QueryServiceHelper.query("bdtaxr_pay_record", "hjsqid", recordfilters);
                List<Object> hjsqIds = hjsqid.stream().map(e -> e.get("hjsqid")).collect(Collectors.toList());
                applyfilters = new QFilter[] {new QFilter("id", "in", hjsqIds)};
                amtKey = "bqdybtse";
                updateDatas = BusinessDataServiceHelper.load(sbbEntryIds.toArray(), EntityMetadataCache.getDataEntityType("tctb_declare_entry"));
            }else {
                List<Long> sbbIds = selectRows.stream().map(e -> e.getLong("sbbid")).collect(Collectors.toList());
                // sbbid is matched in string form against the pay record, as in the other sbbid
                // filters on bdtaxr_pay_record.
                recordfilters = new QFilter[] {new QFilter("sbbid", "in", sbbIds.stream().map(String::valueOf).toArray())};
                DynamicObjectCollection hjsqid = QueryServiceHelper.query("bdtaxr_pay_record", "hjsqid", recordfilters);
                List<Object> hjsqIds = hjsqid.stream().map(e -> e.get("hjsqid")).collect(Collectors.toList());
                applyfilters = new QFilter[] {new QFilter("id", "in", hjsqIds)};
                amtKey = "bqybtse";
                updateDatas = BusinessDataServiceHelper.load(sbbIds.toArray(), EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));

            }
            for (DynamicObject updateData : updateDatas) {
                updateData.set("deferpayapply", Boolean.FALSE);
                updateData.set("sjje", BigDecimal.ZERO);
                // Clearing the application leaves nothing paid, so the outstanding amount returns
                // to the full amount due; bqybtse 1000 gives qjje 1000.
                updateData.set("qjje", updateData.get(amtKey));
            }
            // The two deletes and the update run in one new transaction; a failure rolls all three
            // back and shows an error. The view is refreshed either way.
            TXHandle h = TX.requiresNew();
            try {
                DeleteServiceHelper.delete("bdtaxr_pay_record", recordfilters);
                DeleteServiceHelper.delete("bdtaxr_deferpay_apply", applyfilters);
                SaveServiceHelper.update(updateDatas);
            } catch (Exception e) {
                h.markRollback();
                getView().showErrorNotification(ResManager.loadKDString("取消申请失败", "DeferPayRptPlugin_8", "taxc-bdtaxr"));
                logger.error("taxc-DeferPayRptPlugin unapply fail:", e.getMessage());
            }finally {
                if (h != null) {
                    h.close();
                }
            }
            getView().refresh();
        }else if(MessageBoxResult.Yes == result && "pay".equals(callBackId)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_paydate_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
            // The selection is stored in the page cache so that closedCallBack can use these rows
            // when the date dialog returns.
            getPageCache().put("selectRows", SerializationUtils.toJsonString(getSelectRowDatas()));
        }
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Shows the apply dialog's returned text, if it returned any, then reloads the report.
        if("applypay".endsWith(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                getView().showSuccessNotification((String) returnData);
            }
            getView().refresh();
        }
        if("payDateConfirm".equals(actionId)) {
            String appId = getView().getFormShowParameter().getAppId();
            Date payDate = (Date) evt.getReturnData();
            // No date is returned when the dialog closes without confirming, and then nothing is
            // changed.
            if(payDate == null) {
                return;
            }
            // The cached selection comes back as maps rather than DynamicObjects, so fields are
            // read by key.
            List<Map<String, String>> selectRows = (List<Map<String, String>>) SerializationUtils.fromJsonString((String) getPageCache().get("selectRows"),List.class);
            List<DynamicObject> updateList = new ArrayList<>(selectRows.size());
            for (Map<String, String> row : selectRows) {
                String paystatus = row.get("paystatus");
                // Rows already paid are skipped, so running this twice does not pay a record
                // again.
                if ("1".equals(paystatus)) {
                    continue;
                }
                DynamicObject dyo = BusinessDataServiceHelper.loadSingle(row.get("id"), "bdtaxr_pay_record");
                BigDecimal yjje = dyo.getBigDecimal("yjje");
                dyo.set("paystatus", "1");
                dyo.set("sjje", yjje);
                // sjje was just set to yjje, so the remaining amount becomes zero.
                dyo.set("syqjje", dyo.getBigDecimal("yjje").subtract(dyo.getBigDecimal("sjje")));
                dyo.set("payer", RequestContext.get().getCurrUserId());
                dyo.set("paydate", payDate);
                updateList.add(dyo);
            }
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            // The saved pay records serve as rows for updateSbbData, which reads their sbbid,
            // sbbentryid and paydate.
            updateSbbData(appId, updateList, "pay");
            getView().showSuccessNotification(ResManager.loadKDString("操作成功", "DeferPayRptPlugin_9", "taxc-bdtaxr"));
            calcElement(updateList, "pay");
            getView().refresh();
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opens the declaration behind the clicked row in read-only mode in a new tab, loading it
        // by the row's sbbid.
        DynamicObject rowData = ((ReportList)evt.getSource()).getReportModel().getRowData(evt.getRowIndex());
        DynamicObject object = BusinessDataServiceHelper.loadSingle(rowData.get("sbbid"), "tcvat_nsrxx");
        String type = object.getString("type");
        //跳转单据界面的参数
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("sbbid", object.getString("id"));
        customParams.put("orgid", object.getDynamicObject("org").getString("id"));
        customParams.put("orgname", object.getDynamicObject("org").getString("name"));
        Date skssqq = object.getDate("skssqq");
        Date skssqz = object.getDate("skssqz");
        customParams.put("type", type);
        customParams.put("templatetype", type);
        customParams.put("taxPayerType", type);
        // A monthly taxlimit maps to "aysb"; any other value maps to "ajsb".
        customParams.put("deadLine", "month".equals(object.getString("taxlimit")) ? "aysb" : "ajsb");
        customParams.put("tcrettype", object.getString("tcrettype"));
        customParams.put("apanage", object.getString("apanage"));
        String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
        customParams.put("skssqq", startDate);
        customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
        customParams.put("taxlimit", DateUtils.getTaxLimit(skssqq, skssqz));
        // The start date is formatted as yyyy-MM-dd, so its first seven characters give the
        // year-month of the period.
        customParams.put("taxperiod", startDate.substring(0, 7));
        customParams.put("readonly", Boolean.TRUE);
        customParams.put("from", "history");
        customParams.put("modifytime", object.getDate("modifytime"));
        String declarestatus = object.getString("declarestatus");
        String dataType = object.getString("datatype");
        customParams.put("datatype", dataType);
        // Blank type values are trimmed to empty before TemplateEnum picks the page.
        showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus);
    }

    private void showMessage(StringBuilder message) {
        // Blank text shows nothing. One entry gives a notification, and more give a result dialog.
        if (StringUtils.isNotBlank(message.toString())) {
            // String.split drops trailing empty strings, so one message ending in SEPARATOR still
            // yields a single entry.
            String[] messages = message.toString().split(DeferPayRptPlugin.SEPARATOR);
            if (messages.length == 1) {
                getView().showErrorNotification(message.toString());
            } else {
                getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(message.toString());
                getView().showOperationResult(operationResult);
            }

        }
    }

    private void updateSbbAmt(DynamicObject sbbData, String sbbIdName, String ybtseName) {
        // Sets sjje to the sum of sjje over all pay records linked through sbbIdName, and qjje to
        // the due amount minus that sum. Due 1000 with records of 300 and 200 gives sjje 500 and
        // qjje 500. A null sbbData is ignored.
        if (sbbData != null) {
            Object id;
            // The pay record's sbbid is compared as a string, while sbbentryid is compared as a
            // long.
            if ("sbbid".equals(sbbIdName)) {
                id = sbbData.getString("id");
            } else {
                id = sbbData.getLong("id");
            }
            DynamicObject sjjeSum = QueryServiceHelper.queryOne("bdtaxr_pay_record", "sum(sjje) as sjje", new QFilter[] {new QFilter(sbbIdName, "=", id)});
            BigDecimal sjje = sjjeSum.getBigDecimal("sjje");
            BigDecimal ybtse = sbbData.getBigDecimal(ybtseName);
            sbbData.set("sjje", sjje);
            sbbData.set("qjje", ybtse.subtract(sjje));
        }
    }

    private void updateSbbData(String appId, List<DynamicObject> selectRows, String operateKey) {
        // The entry map stays null outside tcvat, and that null is what sends the amount update to
        // the declaration header instead.
        Map<Long, DynamicObject> sbbEntryMap = null;
        if("tcvat".equals(appId)){
            DynamicObject[] sbbEntry = BusinessDataServiceHelper.load(selectRows.stream().map(e -> e.get("sbbentryid")).toArray(), EntityMetadataCache.getDataEntityType("tctb_declare_entry"));
            sbbEntryMap = Stream.of(sbbEntry).collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (v1, v2) -> v1));
        }
        DynamicObject[] sbbDatas = BusinessDataServiceHelper.load(selectRows.stream().map(e -> e.getLong("sbbid")).toArray(), EntityMetadataCache.getDataEntityType("tcvat_nsrxx"));
        // Rows that share a declaration get the same object from this map, so their changes build
        // on each other and each declaration is saved once.
        Map<Long, DynamicObject> sbbMap = Stream.of(sbbDatas).collect(Collectors.toMap(d -> d.getLong("id"), d -> d, (v1, v2) -> v1));

        if(selectRows != null && selectRows.size() > 0) {
            for (DynamicObject row : selectRows) {
                long sbbId = row.getLong("sbbid");
                DynamicObject sbbData = sbbMap.get(sbbId);
                if(sbbEntryMap != null) {
                    long sbbentryid = row.getLong("sbbentryid");
                    updateSbbAmt(sbbEntryMap.get(sbbentryid), "sbbentryid", "bqdybtse");
                }else {
                    updateSbbAmt(sbbData, "sbbid", "bqybtse");
                }
                // Looks for pay records of the same declaration still in the opposite state:
                // unpaid ones after a pay, paid ones after an unpay.
                QFilter payStatusFilter;
                if ("pay".equals(operateKey)) {
                    payStatusFilter = new QFilter("paystatus", "=", "2");
                    // On pay the header first takes the current user and the row's paydate; a
                    // later partly-paid result may replace the date.
                    sbbData.set("payer", RequestContext.get().getCurrUserId());
                    sbbData.set("paydate", row.getDate("paydate"));
                }else {
                    payStatusFilter = new QFilter("paystatus", "=", "1");
                }
                DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bdtaxr_pay_record",
                        "id,sbbid,paydate", new QFilter[] {new QFilter("sbbid", "=", String.valueOf(sbbId)), payStatusFilter},
                        "paydate desc");
                boolean exists = rows.hasNext();
                Date paydate = exists ? rows.next().getDate("paydate") : null;
                // Only the first record is needed, and the DataSet is closed at once.
                rows.close();
                if(exists) {
                    // Records left in the opposite state make the declaration partly paid. After
                    // an unpay its paydate becomes the latest remaining paid date.
                    sbbData.set("paystatus", "partpaid");
                    if(paydate != null) {
                        sbbData.set("paydate", paydate);
                    }
                }else {
                    // With no such records the declaration is fully paid or fully unpaid; an unpay
                    // also clears the payer and the date.
                    sbbData.set("paystatus", "pay".equals(operateKey) ? "paid" : "unpaid");
                    if ("unpay".equals(operateKey)) {
                        sbbData.set("payer", null);
                        sbbData.set("paydate", null);
                    }
                }
            }
        }
        TXHandle h = TX.requiresNew();
        try {
            SaveServiceHelper.update(sbbMap.values().toArray(new DynamicObject[0]));
            if(sbbEntryMap != null) {
                SaveServiceHelper.update(sbbEntryMap.values().toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            h.markRollback();
            getView().showErrorNotification(ResManager.loadKDString("确认缴款失败", "DeferPayRptPlugin_10", "taxc-bdtaxr"));
            logger.error("taxc-DeferPayRptPlugin pay fail:", e.getMessage());
            // The rethrow stops the caller, so the success notice, the calcElement messages and
            // the refresh after this call do not run.
            throw new RuntimeException(e);
        }finally {
            if (h != null) {
                h.close();
            }
        }
    }

    private List<DynamicObject> getSelectRowDatas() {
        // Maps the selected row indexes to the report model's row data; with no selection it
        // returns an empty list, which the callers check.
        ReportList reportlist = this.getView().getControl("reportlistap");
        int[] rows = reportlist.getEntryState().getSelectedRows();
        if (rows.length > 0) {
            IReportListModel reportModel = reportlist.getReportModel();
            return Arrays.stream(rows).mapToObj(reportModel::getRowData).collect(Collectors.toList());
        }else {
            return new ArrayList<>(0);
        }
    }

    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus) {
        FormShowParameter param = new FormShowParameter();

        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        // A declared return opens the display page, titled with the type name and a declared
        // suffix; otherwise the declare page opens.
        if ("declared".equals(declarestatus)) {
            param.setFormId(templateEnum.getDeclareShowPage());
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
        } else {
            param.setFormId(templateEnum.getDeclarePage());
        }

        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    private void calcElement(List<DynamicObject> updateList, String act) {
        // Sends one PAY message per changed pay record, with the month that holds the relevant
        // payment date as its period.
        for (DynamicObject dyo : updateList) {
            Long sbbid = dyo.getLong("sbbid");
            Date paydate;
            if("cancelpay".equals(act)) {
                // On cancel the record's paydate has already been cleared, so the date comes from
                // the page cache entry written under its sbbid during unpay.
                paydate = DateUtils.stringToDate(getPageCache().get(sbbid.toString()));
            }else {
                paydate = dyo.getDate("paydate");
            }
            // The month bounds of the paydate form the period; a paydate in the middle of a month
            // gives its first and last days.
            Date skssqq = DateUtils.getFirstDateOfMonth(paydate);
            Date skssqz = DateUtils.getLastDateOfMonth(paydate);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sbbid, "tcvat_nsrxx");
            DeclareMQSender.sendMQ(dynamicObject, skssqq, skssqz, DeclareMQType.PAY.name(), act);
        }
    }

}
