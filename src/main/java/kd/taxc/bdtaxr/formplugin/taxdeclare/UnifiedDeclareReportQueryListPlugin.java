/*
 * Backs a list page of unified tax declaration reports. It narrows the rows and the filter choices
 * to the template types and organisations that a service returns, and that service is picked by
 * the list's bill form id. Toolbar operations go through two stages. In beforeDoOperation,
 * conflicting state changes are blocked, and invalid and rectify require one row plus a
 * confirmation whose callback opens a reason-input form. In afterDoOperation, the common state
 * operations are executed and the list is refreshed, or pages are opened for new, import, export,
 * flow chart and history. Pay and import finish in closedCallBack, which reads the list's current
 * selection when the child form closes.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.multidideclare.UnifiedDeclareBizBusiness;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist.UnifiedDeclareReportQueryListFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist.service.UnifiedDeclareReportQueryListService;
import kd.taxc.bdtaxr.business.taxdeclare.update.DeclareMainTableSyncBusiness;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;
import kd.taxc.bdtaxr.common.helper.tpo.MultiDeclareDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.MultiDeclarePageOpenHelper;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportQueryListHelper;

/**
 * 统一申报表 单据列表
 */
public class UnifiedDeclareReportQueryListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(UnifiedDeclareReportQueryListPlugin.class);
    /**
     * Platform line separator; doCommonOperate splits a failed operation's message on it to choose
     * between a single error notification and a multi-line result dialog.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Operation keys compared with the operate key of the toolbar operation in beforeDoOperation,
     * afterDoOperation and the callbacks.
     */
    public static final String REFRESH = "refresh";
    /**
     * Key of the bill list control whose selected rows every row-based action reads.
     */
    private static final String BILL_LIST = "billlistap";
    private static final String NEW = "new";
    private static final String VIEWHISTORYSBB = "viewhistorysbb";
    private static final String EXPORT = "export";
    private static final String IMPORT = "import";

    private static final String PAY = "pay";
    private static final String VIEWFLOWCHART = "viewflowchart";
    private static final String INVALID = "invalid";
    private static final String RECTIFY = "rectify";
    /**
     * Filter field name matched case-insensitively in filterContainerBeforeF7Select.
     */
    private static final String ORG_ID = "org.id";

    /**
     * 获取申报列表页面service的工厂，后续个性化的插件可以重写此方法
     */
    public UnifiedDeclareReportQueryListService getUnifiedDeclareReportQueryListService() {
        // The service is resolved per bill form id, so each list variant can supply its own
        // template types and permitted organisations; the cast requires the page to have been
        // opened with a ListShowParameter.
        return UnifiedDeclareReportQueryListFactory.getInstance(((ListShowParameter) getView().getFormShowParameter()).getBillFormId());
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Builds the custom filters from two optional parts: an 'in' condition on templatetype
        // when the service returns any types, and a filter deserialized from the customFilter
        // string passed by the opener. With neither, an empty filter list is set.
        List<QFilter> resultFilter = new ArrayList<>();
        List<String> list = getTemplateTypeList();
        if (!CollectionUtils.isEmpty(list)) {
            resultFilter.add(new QFilter("templatetype", "in", list));
        }
        String customFilter = (String) getView().getFormShowParameter().getCustomParam("customFilter");
        if (StringUtils.isNotEmpty(customFilter)) {
            QFilter customQFilter = QFilter.fromSerializedString(customFilter);
            resultFilter.add(customQFilter);
        }
        e.setCustomQFilters(resultFilter);
    }


    private List<String> getTemplateTypeList() {
        return getUnifiedDeclareReportQueryListService().getTemplateTypeList();
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Limits the organisation picker on the filter panel to the permitted organisation ids;
        // the condition is added even when that list is empty.
        if (ORG_ID.equalsIgnoreCase(args.getFieldName())) {
            List<Long> idList = getPermissionOrgIds();
            QFilter orgFilter = new QFilter("id", "in", idList);
            args.getQfilters().add(orgFilter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        // For each common filter column: the organisation column gets its choices and a default,
        // an opener-supplied orgid then overrides that default, and the period column may get a
        // start and end default from opener parameters.
        for (FilterColumn column : filterColumnList) {
            if ("org.name".equals(column.getFieldName())) {
                List<Long> idList = getPermissionOrgIds();
                // Default organisation is the request's current org if permitted, else the first
                // permitted id; with none permitted no default is set. For example, permitted [5,
                // 9] with current org 7 gives default 5.
                long orgId = RequestContext.get().getOrgId();
                List<DynamicObject> orgCol = DeclareReportHelpService.queryTaxcOrgByOrgIds(idList);
                // Each combo item uses the organisation record id as its value and the
                // organisation name as its caption.
                List<ComboItem> comboItems = orgCol.stream().map(dyo -> {
                    ComboItem item = new ComboItem();
                    item.setValue(dyo.getString("id"));
                    item.setCaption(new LocaleString(dyo.getString("org.name")));
                    return item;
                }).collect(Collectors.toList());
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                typeColumn.setComboItems(comboItems);
                if (idList.contains(orgId)) {
                    typeColumn.setDefaultValue(String.valueOf(orgId));
                } else if (!CollectionUtils.isEmpty(idList)) {
                    typeColumn.setDefaultValue(String.valueOf(idList.get(0)));
                }
            }
            // An orgid custom parameter replaces the default chosen above; continue skips the
            // period step, which only affects the skssqq column anyway.
            Object org = customParams.get("orgid");
            if (org != null && column.getFieldName().equals("org.name") && column instanceof CommonFilterColumn) {
                column.setDefaultValue(org.toString());
                continue;
            }

            // Both period bounds must parse for the skssqq column to get a range default; if
            // either is missing, that column keeps its existing default.
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
            if (null != skssqq && null != skssqz && column.getFieldName().equals("skssqq")) {
                column.setDefaultValues(new Object[]{DateUtils.format(skssqq), DateUtils.format(skssqz)});
            }
        }
    }

    /**
     * 根据权限查询组织列表
     */
    protected List<Long> getPermissionOrgIds() {
        // The entity id comes from the list's bill form id when the view is a ListView, otherwise
        // from the view's entity id; it goes to the service with the app id and a fixed key
        // string.
        String appid = this.getView().getFormShowParameter().getAppId();
        String entityid = getView().getEntityId();
        if (getView() instanceof ListView) {
            entityid = ((ListView) getView()).getBillFormId();
        }
        List<Long> idList = this.getUnifiedDeclareReportQueryListService().getPermissionOrgIds(appid, entityid, "47150e89000000ac");
        return idList;
    }

    /**
     * 是否为互斥操作，主要用于校验
     */
    protected boolean isMutexOperate(String operateKey) {
        // These five state-changing keys get the mutex check in beforeDoOperation; each also
        // appears in isCommonOperate, so they are executed in afterDoOperation.
        List<String> operates = Lists.newArrayList("delete", "submit", "unsubmit", "audit", "unaudit");
        if (operates.contains(operateKey)) {
            return true;
        }
        return false;
    }

    /**
     * 操作前校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        BillList billlist = (BillList) this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (isMutexOperate(operateKey)) {
            // All selected primary keys are turned into strings for the mutex check; any returned
            // message cancels the operation.
            List<String> ids = list.stream().map(a -> String.valueOf(a.getPrimaryKeyValue())).collect(Collectors.toList());
            List<String> errList = UnifiedDeclareBizBusiness.checkMutex(ids);
            if (errList.size() > 0) {
                args.setCancel(true);
                // Messages are concatenated with no separator. One message shows as a tip; two or
                // more show in an OK confirm box titled as a failed operation, with the Yes button
                // renamed and no callback.
                String errorMsg = errList.stream().collect(Collectors.joining());
                if (errList.size() == 1) {
                    getView().showTipNotification(errorMsg);
                } else {
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "UnifiedDeclareReportQueryListPlugin_0", "taxc-bdtaxr", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OK;
                    getView().showConfirm(ResManager.loadKDString("操作失败。", "UnifiedDeclareReportQueryListPlugin_1", "taxc-bdtaxr", new Object[0]), errorMsg, options, ConfirmTypes.Save, null, btnNameMaps);
                }
                return;
            }
        }
        // The first click on invalid or rectify is always cancelled here, after the checks and a
        // confirmation prompt. An operation whose option carries type msgInput skips all of this
        // and runs.
        if (INVALID.equals(operateKey) || RECTIFY.equals(operateKey)) {
            Object source = args.getSource();
            String opreateType = "";
            FormOperate operate = (FormOperate) source;
            if (operate.getOption().containsVariable("type")) {
                opreateType = operate.getOption().getVariableValue("type");
            }
            if ("msgInput".equals(opreateType)) {
                return;
            }
            // Duplicate keys collapse in the set, so repeated rows of one report count once; zero
            // or several distinct keys cancel with an error naming the action.
            Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            String keyStr = INVALID.equals(operateKey) ? ResManager.loadKDString("作废", "UnifiedDeclareReportQueryListPlugin_2", "taxc-bdtaxr", new Object[0]) : ResManager.loadKDString("更正", "UnifiedDeclareReportQueryListPlugin_3", "taxc-bdtaxr", new Object[0]);
            if (collect.size() != 1) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("只能选择一条数据%s申报。", "UnifiedDeclareReportQueryListPlugin_4", "taxc-bdtaxr", new Object[0]), keyStr));
                args.setCancel(true);
                return;
            }
            String msg = null;
            Object pkValue = list.get(0).getPrimaryKeyValue();
            if (INVALID.equals(operateKey)) {
                // Each pre-check returns null when the report may proceed, otherwise the message
                // shown before cancelling.
                msg = UnifiedDeclareBizBusiness.checkBeforeInvalid(ObjectUtils.toLong(pkValue));
            } else {
                msg = UnifiedDeclareBizBusiness.checkBeforeRectify(ObjectUtils.toLong(pkValue));
            }
            if (msg != null) {
                getView().showErrorNotification(msg);
                args.setCancel(true);
                return;
            }
            //提示用户操作不可撤销
            getView().showConfirm(ResManager.loadKDString("操作不可撤销，如确认继续操作，请录入原因说明。", "UnifiedDeclareReportQueryListPlugin_5", "taxc-bdtaxr", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(operateKey, this));
            // Cancelling keeps the operation from running now; it only proceeds later under the
            // msgInput option.
            args.setCancel(true);
        }
    }


    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        // Common state operations are tested first, so invalid and rectify, once let through
        // beforeDoOperation, are executed by doCommonOperate.
        if (isCommonOperate(operateKey)) {
            doCommonOperate(operateKey);
        } else if (NEW.equals(operateKey)) {
            // The template type for a new page comes from the querytype custom parameter and is
            // also passed to that page as its type parameter.
            String querytype = getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            showDeclarePage(querytype, null, custom);
        } else if (EXPORT.equals(operateKey)) {
            export();
        } else if (IMPORT.equals(operateKey)) {
            importExcel();
        } else if (VIEWFLOWCHART.equals(operateKey)) {
            viewFlowChart();
        } else if (VIEWHISTORYSBB.equals(operateKey)) {
            viewHistorySbb();
        }else if (REFRESH.equals(operateKey)) {
            refresh();
        }
    }

    public void refresh() {
        try {
            // Refreshes model-3 data with an empty parameter map; any failure is logged and
            // swallowed, so the user sees no notification either way.
            DeclareMainTableSyncBusiness.refreshModel3Data(Collections.emptyMap());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 判断是否为常用操作
     */
    protected boolean isCommonOperate(String operateKey) {
        List<String> operates = Lists.newArrayList("delete", "submit", "unsubmit", "audit", "unaudit", PAY
                , "cancelpay", "apply", "cancelapply", INVALID, RECTIFY);
        if (operates.contains(operateKey)) {
            return true;
        }
        return false;
    }

    /**
     * 执行常用操作并刷新列表
     */
    protected void doCommonOperate(String operateKey) {
        BillList billlist = (BillList) this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        List<Long> ids = Arrays.stream(list.getPrimaryKeyValues()).map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
        OperateOption operateOption = OperateOption.create();
        // Runs the operation through the business helper for all selected ids, converted to Long
        // via their string form, with a fresh default option.
        OperationResult result = UnifiedDeclareBizBusiness.executeOperate(operateKey, ids, operateOption);
        if (result.isSuccess()) {
            // A successful pay does not finish here. It opens the pay date form non-modally and
            // returns before the list refresh; closedCallBack under payDateConfirm applies the
            // date and refreshes.
            if (PAY.equals(operateKey)) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bdtaxr_paydate_confirm");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
                param.setCloseCallBack(closeCallBack);
                getView().showForm(param);
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "UnifiedDeclareReportQueryListPlugin_6", "taxc-bdtaxr", new Object[0]));
        } else {
            String msg = result.getMessage();
            if (StringUtil.isNotBlank(msg)) {
                // A failure message with no separator, such as 'a', shows as an error
                // notification. One like 'a' + separator + 'b' splits into two parts and shows in
                // an operation result dialog, after this page's open style is set to modal. A
                // blank message shows nothing.
                String[] messages = msg.split(SEPARATOR);
                if (messages.length == 1) {
                    getView().showErrorNotification(msg);
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    getView().showOperationResult(operationResult);
                }
            }
        }
        // Reached after every outcome except a successful pay, so the list also reloads after a
        // failure.
        billlist.refresh();
    }

    /**
     * 打开导入新页面
     */
    protected void importExcel() {
        String appId = getView().getFormShowParameter().getAppId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bdtaxr_import_dialog_unif");
        parameter.setCloseCallBack(new CloseCallBack(this, "import"));
        parameter.setCustomParam("source", "declare");
        List<String> templateTypeList = getTemplateTypeList();
        // The dialog gets the same template type list that setFilter uses, under templatetypelist.
        parameter.setCustomParam("templatetypelist", templateTypeList);
        String operateName = ResManager.loadKDString("导入", "UnifiedDeclareReportQueryListPlugin_7", "taxc-bdtaxr", new Object[0]);
        String operateDescription = String.format(ResManager.loadKDString("打开导入申报表数据弹窗成功。", "UnifiedDeclareReportQueryListPlugin_8", "taxc-bdtaxr", new Object[0]));
        String taxName = TaxNameUtil.getTaxName(appId);
        // The tax name used for the operation log comes from the app id. When that is 'other', the
        // first template type replaces it, so types [X, Y] log under X; an empty type list keeps
        // 'other'.
        if ("other".equals(taxName) && templateTypeList.size() > 0) {
            taxName = templateTypeList.get(0);
        }
        OperatorDialogUtils.operateDialog(taxName, ((ListShowParameter) getView().getFormShowParameter()).getBillFormId(), operateName, operateDescription);
        // Closing the dialog triggers closedCallBack with action import, which refreshes the list.
        getView().showForm(parameter);
    }

    /**
     * 导出，导出 excel
     */
    private void export() {
        BillList billlist = (BillList) getView().getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的记录。", "UnifiedDeclareReportQueryListPlugin_9", "taxc-bdtaxr", new Object[0]));
            return;
        }
        // Distinct keys are counted, so several rows of one report still pass the single-report
        // check.
        Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
        if (collect.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录再操作导出。", "UnifiedDeclareReportQueryListPlugin_10", "taxc-bdtaxr", new Object[0]));
            return;
        }
        //根据模型版本选择导出方式
        Long pk = ObjectUtils.toLong(list.get(0).getPrimaryKeyValue());
        // Looks up the model version of the one selected report; an empty result ends the export
        // silently.
        Map<Long, ModelVersionEnum> modelVersionEnumMap = MultiDeclareDataServiceHelper.queryModelVersionByIds(Lists.newArrayList(pk)).getData();
        if (CollectionUtils.isEmpty(modelVersionEnumMap)) return;
        ModelVersionEnum version = modelVersionEnumMap.get(pk);
        // Only MODEL3 uses the model-3 export; every other version, and a missing one, falls to
        // the model-2 export.
        if (version != null && ModelVersionEnum.MODEL3.getVersion().equals(version.getVersion())) {
            UnifiedDeclareReportQueryListHelper.exportModel3(getView());
        } else {
            UnifiedDeclareReportQueryListHelper.exportModel2(getView());
        }

    }

    /**
     * 查看流程图
     */
    protected void viewFlowChart() {
        BillList billlist = (BillList) this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "UnifiedDeclareReportQueryListPlugin_11", "taxc-bdtaxr", new Object[0]));
            return;
        }
        Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
        if (collect.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作。", "UnifiedDeclareReportQueryListPlugin_12", "taxc-bdtaxr", new Object[0]));
            return;
        }
        OpenStyle openStyle = new OpenStyle();
        // The flow chart opens in a new main tab.
        openStyle.setShowType(ShowType.MainNewTabPage);
        try {
            Long id = Long.valueOf(list.get(0).getPrimaryKeyValue().toString());
            // The operation is logged only when the report is found, using its template type id
            // and the billFormId custom parameter; the flow chart is requested either way.
            List<DynamicObject> declares = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Lists.newArrayList(id)).getData();
            if (!CollectionUtils.isEmpty(declares)) {
                DynamicObject declare = declares.get(0);
                String billno = declare.getString("billno");
                String type = declare.getString("templatetype.id");
                String operateName = ResManager.loadKDString("查看流程图", "UnifiedDeclareReportQueryListPlugin_13", "taxc-bdtaxr", new Object[0]);
                String operateDescription = String.format(ResManager.loadKDString("编码为%s的查看流程图成功", "UnifiedDeclareReportQueryListPlugin_14", "taxc-bdtaxr", new Object[0]), billno);
                OperatorDialogUtils.operateDialog(type, (String) getView().getFormShowParameter().getCustomParams().get("billFormId"), operateName, operateDescription);
            }
            WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
        } catch (Exception e) {
            logger.error(ThrowableHelper.toString(e));
            getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "UnifiedDeclareReportQueryListPlugin_15", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * 查看历史版本，仅支持单选且存在历史版本的申报表
     */
    protected void viewHistorySbb() {
        BillList billlist = (BillList) this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list == null || list.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "UnifiedDeclareReportQueryListPlugin_11", "taxc-bdtaxr", new Object[0]));
            return;
        }
        Set<Object> collect = list.stream().map(a -> a.getPrimaryKeyValue()).collect(Collectors.toSet());
        if (collect.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("暂不支持查看多份历史版本，请仅勾选一条申报表数据再进行查看。", "UnifiedDeclareReportQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
            return;
        }
        Long sbbid = Long.valueOf(list.get(0).getPrimaryKeyValue().toString());
        // History is shown only for a report the business helper says has earlier versions;
        // otherwise a tip is shown.
        if (!UnifiedDeclareBizBusiness.existsHistorySbb(sbbid)) {
            getView().showTipNotification(ResManager.loadKDString("此申报表无历史版本。", "UnifiedDeclareReportQueryListPlugin_17", "taxc-bdtaxr", new Object[0]));
            return;
        }
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("sbbid", sbbid);
        // The history form id is chosen by the business helper from the report id, and the form
        // receives sbbid as a custom parameter.
        PageShowCommon.showForm(ShowType.Modal, UnifiedDeclareBizBusiness.getHistorySbbView(sbbid), getView(), customParams, this);
    }


    /**
     * 列表超链接点击
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is always cancelled. Only the risk and period columns get custom
        // handling, and a click with no current row does nothing.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            return;
        }
        if ("riskcontent".equals(args.getFieldName())) {
            // The risk dialog is keyed by the clicked row's primary key as a string.
            DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), getView());
        } else if ("skssqq".equals(args.getFieldName())) {
            Long id = Long.valueOf(currentSelectedRowInfo.getPrimaryKeyValue().toString());
            List<DynamicObject> declares = MultiDeclareDataServiceHelper.queryDeclareMainByIds(Lists.newArrayList(id)).getData();
            if (!CollectionUtils.isEmpty(declares)) {
                DynamicObject declare = declares.get(0);
                // Opens the stored report by its template type number with no extra parameters; if
                // the id finds no report, nothing opens.
                String type = declare.getString("templatetype.number");
                showDeclarePage(type, id, null);
            }
        }
    }

    /**
     * 格式化所属期列，风险正常时去掉超链接
     */
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if ("skssqq".equals(columnDesc.getKey())) {
            // The current user's date format is used, so the merged period text 'start~end'
            // follows that user's settings.
            String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());//用户，date转string需要不同的dataformat
            String skssqq = DateUtils.format(data.getDate("skssqq"), dataFormat);
            String skssqz = DateUtils.format(data.getDate("skssqz"), dataFormat);
            e.setFormatValue(skssqq + "~" + skssqz);
        } else if ("riskcontent".equals(columnDesc.getKey()) && "normal".equals(e.getFormatValue())) {
            // A risk value formatted as normal loses its link, so billListHyperLinkClick only
            // receives risk clicks for other values.
            e.getNoLinkKey().add("riskcontent");
        }

    }

    /**
     * 新页面打开申报表
     *
     * @param type         模板类型number
     * @param pkid         申报表id
     * @param customParams 自定义参数
     */
    protected void showDeclarePage(String type, Long pkid, Map<String, Object> customParams) {
        // A non-empty id opens the stored report through the page helper; otherwise a new page is
        // built from the template type.
        if (ObjectUtils.isNotEmpty(pkid)) {//打开已有申报表
            MultiDeclarePageOpenHelper.openDeclareSbb(this.getView(), type, pkid, null, customParams);
        } else {
            FormShowParameter param = new FormShowParameter();
            //新增打开
            TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
            String declarePage = templateEnum.getDeclarePage();
            TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(declarePage);
            if (metaRouteEnum == null) {
                param.setFormId(declarePage);
            } else {
                param.setFormId(metaRouteEnum.getThreeMetaEntity());
            }
            param.setCustomParams(customParams);
            // New report pages open in a new main tab and receive the caller's custom parameters
            // unchanged.
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (PAY.equals(event.getCallBackId())) {
            // On Yes, this opens the same non-modal pay date form as doCommonOperate, and its
            // close is also handled under payDateConfirm.
            if (event.getResult() == MessageBoxResult.Yes) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bdtaxr_paydate_confirm");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
                param.setCloseCallBack(closeCallBack);
                getView().showForm(param);
            }
        } else if ((INVALID.equals(event.getCallBackId()) || RECTIFY.equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes) {
            Map<String, Object> customParams = new HashMap<>();
            String keyStr = INVALID.equals(event.getCallBackId()) ? ResManager.loadKDString("作废", "UnifiedDeclareReportQueryListPlugin_2", "taxc-bdtaxr", new Object[0]) : ResManager.loadKDString("更正", "UnifiedDeclareReportQueryListPlugin_3", "taxc-bdtaxr", new Object[0]);
            customParams.put("customCaption", String.format(ResManager.loadKDString("%s申报", "UnifiedDeclareReportQueryListPlugin_18", "taxc-bdtaxr", new Object[0]), keyStr));
            customParams.put("inputType", event.getCallBackId());
            BillList billlist = (BillList) this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // Only the first selected key is used; beforeDoOperation required one distinct key
            // when it raised the prompt.
            Object[] pkIds = list.getPrimaryKeyValues();
            customParams.put("pkid", pkIds[0]);
            Long pkid = ObjectUtils.toLong(pkIds[0]);
            // The reason form id is chosen by the business helper from the report id, and this
            // plugin is passed along with it.
            PageShowCommon.showForm(ShowType.Modal, UnifiedDeclareBizBusiness.getDeclareMsgInputView(pkid), getView(), customParams, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Any close of the import dialog reloads the list, whether or not anything was imported.
        if (actionId.equals("import")) {
            BillList billList = (BillList) getView().getControl(BILL_LIST);
            billList.refresh();
        } else if (actionId.equals("payDateConfirm")) {
            // The pay date form returns a Date; null means it closed without a date, so nothing is
            // paid and the list is not refreshed.
            Date payDate = (Date) closedCallBackEvent.getReturnData();
            if (payDate == null) {
                return;
            }
            BillList billList = (BillList) getView().getControl(BILL_LIST);
            // Pay applies to the rows selected when the date form closes, read again from the list
            // at that moment.
            ListSelectedRowCollection list = billList.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            List<Long> ids = Arrays.stream(pkIds).map(v -> ObjectUtils.toLong(v)).collect(Collectors.toList());
            UnifiedDeclareBizBusiness.pay(ids, payDate);
            //反馈成功提示
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "UnifiedDeclareReportQueryListPlugin_6", "taxc-bdtaxr", new Object[0]));
            // Reloads the list after pay so the paid state shows.
            billList.refresh();
        }
    }

    public String getQuerytype(String operateKey) {
        // Returns the page's querytype custom parameter whatever operate key is passed.
        return (String) this.getView().getFormShowParameter().getCustomParam("querytype");
    }

}
