/*
 * Abstract list plugin for a multi-tax declaration list: it limits the organisation filter to the
 * ids returned by DeclareReportHelpService, narrows rows to the template types a subclass returns,
 * and handles toolbar operations in two phases. beforeDoOperation checks the selection and any
 * lock rows in bos_datalock, and turns void and rectify into a confirm dialog. afterDoOperation
 * reacts to each operation key by opening forms, exporting one record as an Excel file, or
 * building JSON payloads that are carried through a confirm dialog. confirmCallBack and
 * closedCallBack finish those flows by saving status changes, creating declare records and
 * submitting jobs. Subclasses supply the model number, which picks both the main table
 * (getMultiTable) and the model id (getModelId), plus the template types and extra page
 * parameters.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.business.domain.MultiEntityField;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.multidideclare.ExportService;
import kd.taxc.bdtaxr.business.multidideclare.MultiDeclareBizBusiness;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.mq.MultiDeclareMQSender;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.CommonInfoUtil;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.JobUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.file.FileUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

import org.apache.commons.io.FilenameUtils;

/**
 * 多税种申报列表
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {
    /**
     * Shared logger, used for the exported field-type dump, for failures while opening the flow
     * chart, and for failures while submitting direct declare or pay jobs.
     */
    private static Log LOGGER = LogFactory.getLog(AbstractDeclareReportMultiQueryListPlugin.class);
    /**
     * 组织字段
     */
    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";
    /**
     * Key written into each JSON payload entry built for direct declare or fast pay. It records
     * which toolbar item produced the entry, and the entry is later read back in confirmCallBack.
     */
    private static final String ITEM_KEY = "itemKey";
    /**
     * 单据列表控件名
     */
    private static final String BILL_LIST = "billlistap";

    /**
     * 直接申报按钮key
     */
    private static final String DIRECT_DECLARE = "directdeclare";

    /**
     * 快速缴款按钮key
     */
    private static final String DIRECT_PAY = "fastpay";

    /**
     * 申报日志
     */
    private static final String VIEWLOG_KEY = "viewlog";

    /**
     * 申请缓缴
     */
    private static final String DEFER_PAY_KEY = "applydeferpay";

    /**
     * 确认申报
     */
    private static final String APPLY = "apply";
    /**
     * 新增
     */
    private static final String NEW = "new";
    /**
     * 查看申报表
     */
    private static final String VIEWHISTORYSBB = "viewhistorysbb";
    /**
     * 导出
     */
    private static final String EXPORT = "export";
    /**
     * 导入
     */
    private static final String IMPORT = "import";
    /**
     * 取消确认
     */
    private static final String CANCELAPPLY = "cancelapply";
    /**
     * 线下缴款
     */
    private static final String PAY = "pay";

    /**
     * 取消缴款
     */
    private static final String CANCELPAY = "cancelpay";
    /**
     * 提交
     */
    private static final String SUBMIT = "submit";
    /**
     * Operation keys compared against the operate key of the event. Submit, unsubmit, audit and
     * unaudit get a lock check before they run and a refresh with a success tip after they run.
     */
    private static final String UNSUBMIT = "unsubmit";
    private static final String AUDIT = "audit";
    private static final String UNAUDIT = "unaudit";
    private static final String VIEWFLOWCHART = "viewflowchart";
    /**
     * Same string as VIEWLOG_KEY. afterDoOperation matches it to open the declare record list for
     * the single selected record.
     */
    private static final String VIEWLOG = "viewlog";

    private static final String DELETE = "delete";

    /**
     * 作废
     */
    private static final String INVALID = "invalid";

    /**
     * 更正
     */
    protected static final String RECTIFY = "rectify";

    /**
     * Platform line separator. Per-record validation messages are joined with it, and later split
     * on it so the code can choose between a single notification (one line) and an
     * operation-result dialog (several lines).
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Folder under the user's home directory where export writes its temporary workbook. Export
     * creates the folder if it is missing, before building the file.
     */
    public static final String BASE_PATH = System.getProperty("user.home") + File.separator + "template" + File.separator;

    /**
     * 税款所属期起
     */
    private static final String SKSSQQ = "skssqq";
    /**
     * 税款所属期止
     */
    private static final String SKSSQZ = "skssqz";
    /**
     * 组织
     */
    private static final String ORG = "org";
    /**
     * 申报类型
     */
    private static final String TYPE = "type";
    private static final String TAXLIMIT = "taxlimit";

    /**
     * Field name of the organisation F7 in the filter panel. filterContainerBeforeF7Select
     * compares it case-insensitively.
     */
    private static final String ORG_ID = ORG + ".id";


    /**
     * Model number used by getModelId when the subclass's getModelNumber returns an empty value.
     */
    protected static final String DEFAULT_MODEL_NUMBER = "TSC001";

    /**
     * Hooks item clicks on the toolbar control "toolbarap", so that toolbar buttons reach this
     * plugin's operation handlers.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    /**
     * 业务控制参数
     * @return 业务控制参数
     */
    public Map<String, String> getBizParams() {
        // Extra business parameters. The base class returns an empty map and subclasses override
        // it. During export the map is merged into the request's businessMap after taxationsys, so
        // a same-named key here replaces that value. It is also passed unchanged to the import
        // dialog.
        return new HashMap<>(4);
    }

    /**
     * When the F7 for org.id opens, it adds an "id in" filter built from the helper's id list, so
     * only those organisations can be picked. Other F7 fields are left as they are.
     */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if (ORG_ID.equalsIgnoreCase(args.getFieldName())) {
            List<Long> taxpayers = DeclareReportHelpService.queryTaxcOrgIdByIsTaxpayerWithPerm();
            QFilter orgFilter = new QFilter("id", "in", taxpayers);
            args.getQfilters().add(orgFilter);
        }
    }

    /**
     * 初始化默认值
     *
     * @param args 初始化参数
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Sets the filter panel defaults. The org.name column gets one combo item per organisation
        // and a default organisation. Custom show parameters can then override that default, or
        // preset the tax period range on the skssqq column.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("org.name".equals(column.getFieldName())) {
                String appid = this.getView().getFormShowParameter().getAppId();
                String entityid = this.getView().getEntityId();
                // For a list view, the bill form id replaces the view's entity id, so the
                // permission lookup runs against the bill entity shown in the list.
                if (this.getView() instanceof ListView) {
                    entityid = ((ListView) this.getView()).getBillFormId();
                }
                List<Long> idList = DeclareReportHelpService.queryTaxcOrgIdByIsTaxpayerWithPerm(appid,entityid,"47150e89000000ac");
                long orgId = RequestContext.get().getOrgId();
                List<DynamicObject> orgCol = DeclareReportHelpService.queryTaxcOrgByOrgIds(idList);
                // Each organisation becomes a combo item whose value is its id as a string and
                // whose caption is its org.name.
                List<ComboItem> comboItems = orgCol.stream().map(dyo -> {
                    ComboItem item = new ComboItem();
                    item.setValue(dyo.getString("id"));
                    item.setCaption(new LocaleString(dyo.getString("org.name")));
                    return item;
                }).collect(Collectors.toList());
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                typeColumn.setComboItems(comboItems);
                // 设置默认组织
                if (idList.contains(orgId)) {
                    typeColumn.setDefaultValue(String.valueOf(orgId));
                } else if (!CollectionUtils.isEmpty(idList)) {
                    typeColumn.setDefaultValue(String.valueOf(idList.get(0)));
                }
            }

            // An orgid custom parameter replaces whatever default was set above, because it is
            // applied later in the same iteration. The continue then skips the date handling for
            // this column.
            Object org = customParams.get(ORGID_KEY);
            if (org != null && column.getFieldName().equals("org.name") && column instanceof CommonFilterColumn) {
                column.setDefaultValue(org.toString());
                continue;
            }
            // Both bounds are parsed on every column pass. The range default is set only on the
            // skssqq column, and only when both custom parameters parse to dates.
            Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
            Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
            if (null != skssqq && null != skssqz && column.getFieldName().equals(SKSSQQ)) {
                column.setDefaultValues(new Object[]{DateUtils.format(skssqq), DateUtils.format(skssqz)});
            }
        }
    }

    /**
     * 搜索
     *
     * @param args 搜索参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Remembers the values the user entered for the tax period. Each custom filter entry holds
        // parallel "FieldName" and "Value" lists, and when skssqq is among the names, the value
        // list is stored as JSON in the page cache under the key skssqq.
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();

        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");

        if (null != customList && customList.size() > 0) {
            for (Map<String, List<Object>> map : customList) {
                List<Object> fileName = map.get("FieldName");
                int index = fileName.indexOf(SKSSQQ);
                if (index != -1) {
                    List<Object> valueList = map.get("Value");
                    this.getPageCache().put(SKSSQQ, SerializationUtils.toJsonString(valueList));
                }
            }
        }
    }

    /**
     * 列表过滤 只可见对应模板申报类型的数据
     *
     * @param e 设置参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Replaces the list's custom filters. Adds a templatetype "in" filter when the subclass
        // list is non-empty (an empty list leaves every type visible), plus any QFilter
        // deserialized from the customFilter show parameter. With neither, an empty filter list is
        // set.
        List<QFilter> resultFilter = new ArrayList<>();
        List<String> list = getTemplateTypeList();
        if (!CollectionUtils.isEmpty(list)) {
            resultFilter.add(new QFilter("templatetype", "in", list));
        }
        String customFilter = (String) this.getView().getFormShowParameter().getCustomParam("customFilter");
        if (StringUtils.isNotEmpty(customFilter)) {
            QFilter customQFilter = QFilter.fromSerializedString(customFilter);
            resultFilter.add(customQFilter);
        }
        e.setCustomQFilters(resultFilter);
    }

    /**
     * 列表操作按钮触发前事件
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before the platform executes an operation. Setting cancel stops the operation, and
        // the code then either shows a message or replaces the operation with its own dialog.
        BillList billlist = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // Selection checks apply only to Donothing operations. Delete and the submit/audit family
        // still reach the lock check further down.
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            if (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey) || PAY.equals(operateKey) || APPLY.equals(operateKey)
                    || CANCELAPPLY.equals(operateKey) || CANCELPAY.equals(operateKey) || INVALID.equals(operateKey) || RECTIFY.equals(operateKey) || VIEWHISTORYSBB.equals(operateKey)) {
                // Every key in the list above needs at least one selected row; otherwise the
                // operation is cancelled with a tip.
                if (list == null || list.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。",
                            "AbstractDeclareReportMultiQueryListPlugin_0",
                            "taxc-bdtaxr", new Object[]{}));
                    args.setCancel(true);
                    return;
                }

                if (INVALID.equals(operateKey) || RECTIFY.equals(operateKey)) {
                    Object source = args.getSource();
                    String opreateType = "";
                    FormOperate operate = (FormOperate) source;
                    // When the operation option carries the variable type with the value
                    // "msgInput", all of the checks below are skipped and the operation runs
                    // unchanged.
                    if(operate.getOption().containsVariable(TYPE)){
                        opreateType = operate.getOption().getVariableValue(TYPE);
                    }
                    if("msgInput".equals(opreateType)){
                        return;
                    }
                    // Counts distinct primary keys, so two selected rows with the same key give a
                    // set of size 1 and pass the one-record rule.
                    Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    String keyStr = INVALID.equals(operateKey) ? ResManager.loadKDString("作废", "AbstractDeclareReportMultiQueryListPlugin_37",
                            "taxc-bdtaxr", new Object[]{}) : ResManager.loadKDString("更正", "AbstractDeclareReportMultiQueryListPlugin_38",
                            "taxc-bdtaxr", new Object[]{});
                    if (collect.size() != 1) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("只能选择一条数据%s申报。", "AbstractDeclareReportMultiQueryListPlugin_39",
                                "taxc-bdtaxr",new Object[]{}), keyStr));
                        args.setCancel(true);
                        return;
                    }
                    String msg = null;
                    // The check returns null when the record may be voided or rectified. Any other
                    // value is shown as an error, and the operation is cancelled.
                    Object pkValue = list.get(0).getPrimaryKeyValue();
                    if (INVALID.equals(operateKey)) {
                        msg = MultiDeclareBizBusiness.checkBeforeInvalid(ObjectUtils.toLong(pkValue));
                    } else {
                        msg = MultiDeclareBizBusiness.checkBeforeRectify(ObjectUtils.toLong(pkValue));
                    }
                    if (msg != null) {
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }

                    // The real operation is cancelled and replaced by a Yes/No confirm whose
                    // callback id is the operate key. On Yes, confirmCallBack opens the reason
                    // input form.
                    getView().showConfirm(ResManager.loadKDString("操作不可撤销，如确认继续操作，请录入原因说明。", "AbstractDeclareReportMultiQueryListPlugin_40",
                            "taxc-bdtaxr", new Object[]{}),  MessageBoxOptions.YesNo, new ConfirmCallBackListener(operateKey, this));

                    args.setCancel(true);
                    return;
                }

                // Viewing history never lets the platform operation run. It needs one distinct
                // record that has at least one tpo_history_sbb row with a matching declareid, and
                // then opens the history viewer as a modal with sbbid.
                if (VIEWHISTORYSBB.equals(operateKey)) {
                    args.setCancel(true);
                    Set<Object> collect = list.stream().map((a) -> a.getPrimaryKeyValue()).collect(Collectors.toSet());
                    if (collect.size() > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多份历史版本，" +
                                        "请仅勾选一条申报表数据再进行查看。",
                                "AbstractDeclareReportMultiQueryListPlugin_1", "taxc-bdtaxr",
                                new Object[]{}));
                        return;
                    }
                    Object sbbid = list.get(0).getPrimaryKeyValue();
                    if (!QueryServiceHelper.exists("tpo_history_sbb", new QFilter[]{new QFilter("declareid", "=", sbbid)})) {
                        this.getView().showTipNotification(ResManager.loadKDString("此申报表无历史版本。",
                                "AbstractDeclareReportMultiQueryListPlugin_2", "taxc-bdtaxr",
                                new Object[]{}));
                        return;
                    }
                    Map<String, Object> customParams = new HashMap<>(4);
                    customParams.put("sbbid", sbbid);
                    PageShowCommon.showForm(ShowType.Modal, "tpo_history_sbb_view", getView(), customParams, this);
                    return;
                }

            }
        }


        // Lock check for Delete, submit, unsubmit, audit and unaudit. Selected primary keys are
        // turned into strings because bos_datalock stores objectid as text.
        if (args.getSource() instanceof Delete || SUBMIT.equals(((FormOperate)args.getSource()).getOperateKey())
                || UNSUBMIT.equals(((FormOperate)args.getSource()).getOperateKey())
                || AUDIT.equals(((FormOperate)args.getSource()).getOperateKey())
                || UNAUDIT.equals(((FormOperate)args.getSource()).getOperateKey())) {
            Set<String> strCollect = list.stream().map((a) -> String.valueOf(a.getPrimaryKeyValue())).collect(Collectors.toSet());
            DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock",
                    "objectid,objectname,entitykey,user.id,user.name",
                    new QFilter[]{new QFilter("objectid", "in", strCollect)});
            if(mutexCollection == null){
                return;
            }
            // Maps each locked record id to the name of the user holding the lock. If several lock
            // rows share one objectid, the merge keeps the first user name.
            Map<Long, String> mutexMap = mutexCollection.stream().collect(Collectors.toMap((e) -> Long.valueOf(e.getString("objectid")),
                    e -> e.getString("user.name"), (k, v) -> k));

            getModelNumber();
            MultiTableEnum tableEnum = getMultiTable();
            if (tableEnum == null) {
                getView().showErrorNotification(ResManager.loadKDString("请维护体系编码。",
                        "AbstractDeclareReportMultiQueryListPlugin_3",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            // Loads the main-table rows of the locked ids only to read their bill numbers. Each
            // row adds one "user is editing bill" message.
            DynamicObjectCollection nsrxxCollection = QueryServiceHelper.query(tableEnum.getDeclareMainTable(),
                    MetadataUtil.getAllFieldToQuery(tableEnum.getDeclareMainTable()),
                    new QFilter[]{new QFilter("id", "in", mutexMap.keySet())});
            ArrayList<String> errList = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            nsrxxCollection.stream().forEach(e -> {
                String msg1 = String.format(ResManager.loadKDString("%1$s正在编辑%2$s记录，请稍后再试或联系系统管理员。\r\n",
                        "AbstractDeclareReportMultiQueryListPlugin_4",
                        "taxc-bdtaxr",
                        new Object[]{}), mutexMap.get(e.getLong("id")), e.getString("billno"));
                errList.add(msg1);
                stringBuilder.append(msg1);
            });

            // Any locked record cancels the whole operation. One message is shown as a tip, and
            // several are listed together in an OK-only confirm with no callback.
            if (errList.size() > 0) {
                args.setCancel(true);
                if (errList.size() == 1) {
                    this.getView().showTipNotification(errList.get(0));
                } else {
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportMultiQueryListPlugin_5"
                            , "taxc-bdtaxr", new Object[]{}));
                    MessageBoxOptions options = MessageBoxOptions.OK;
                    this.getView().showConfirm(ResManager.loadKDString("操作失败。",
                                    "AbstractDeclareReportMultiQueryListPlugin_6",
                                    "taxc-bdtaxr", new Object[]{}), stringBuilder.toString(),
                            options, ConfirmTypes.Save, null, btnNameMaps);
                }
                return;
            }

        }
    }

    /**
     * 判定是否启用工作流
     */
    private boolean isEnableWfProcess(){
        MultiTableEnum tableEnum = getMultiTable();
        String billEntity = tableEnum.getDeclareMainTable();
        // 多申报实体 + 启用状态为启用
        QFilter qFilter1 = new QFilter("entrabill", "=", billEntity);
        QFilter qFilter2 = new QFilter("enable", "=", "enable");
        DynamicObject processdefinition =
                QueryServiceHelper.queryOne(
                        "wf_processdefinition",
                        "id",
                        new QFilter[]{qFilter1, qFilter2});
        return processdefinition != null;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Runs after an operation. It reacts by operate key: it shows results, refreshes the list,
        // opens follow-up forms, or builds confirm payloads.
        OperationResult opResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        if (null == opResult) {
            return;
        }
        // For the status-changing keys, a failed result is passed to setCustomCheckInfo. When that
        // shows a message it returns false and handling stops. With a null message, handling
        // continues to the branch for that key.
        if (!opResult.isSuccess() && (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey)
                || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey) || PAY.equals(operateKey)
                || APPLY.equals(operateKey) || CANCELAPPLY.equals(operateKey)
                || CANCELPAY.equals(operateKey) || INVALID.equals(operateKey) || RECTIFY.equals(operateKey))) {
            boolean isCheck = setCustomCheckInfo(evt);
            if (!isCheck) {
                return;
            }
        }
        BillList billlist = (BillList) this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        // The query type comes only from the querytype show parameter. Only the new branches use
        // it.
        String querytype = getQuerytype(evt.getOperateKey());
        /**新增*/
        if (NEW.equals(operateKey) || "newfss".equals(evt.getOperateKey())) {
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            showDeclarePage(querytype, custom, null, null);
        } else if (EXPORT.equals(operateKey)) {
            /**导出*/
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的记录。",
                        "AbstractDeclareReportMultiQueryListPlugin_7",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持导出多" +
                                "份申报表，请选择一条申报记录再操作导出。",
                        "AbstractDeclareReportMultiQueryListPlugin_8",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            String pk = list.get(0).getPrimaryKeyValue().toString();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, getMultiTable().getDeclareMainTable());
            DynamicObject org1 = obj.getDynamicObject(ORG);
            DynamicObject templateObject = obj.getDynamicObject("templateid");
            long templateId = templateObject.getLong("id");
            String templatetype = obj.getDynamicObject("templatetype").getString("number");
            String billno = obj.getString("billno");
            String draftpurpose = "";
            if (obj.containsProperty("draftpurpose")) {
                draftpurpose = obj.getString("draftpurpose");
            }
            String taxsystem = "";
            if (obj.containsProperty("taxsystem")) {
                taxsystem = obj.getString("taxsystem.id");
            }
            // The file name starts with the mapped display name of the template type, or the raw
            // type when no mapping exists, then "_", then the org name, then the start period
            // formatted as yyyy-MM, with no separator before it.
            String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(templatetype, templatetype) + "_";
            if (org1 != null) {
                fileName += org1.getString("name");
            }
            Date startDate = (Date) obj.get(SKSSQQ);
            Date endDate = (Date) obj.get(SKSSQZ);

            // The template supplies the template number and its content_tag layout. If it is
            // missing, export stops with an error before any file is written.
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
            if (null == template) {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。",
                        "AbstractDeclareReportMultiQueryListPlugin_9",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            fileName += DateUtils.format(startDate, "yyyy-MM");
            String operateName = ResManager.loadKDString("导出", "AbstractDeclareReportMultiQueryListPlugin_10", "taxc-bdtaxr", new Object[]{});
            String operateDescription = String.format(ResManager.loadKDString("编号为%s的申报表，导出成功。",
                    "AbstractDeclareReportMultiQueryListPlugin_11",
                    "taxc-bdtaxr", new Object[]{}), billno);
            // The tax name is only used for the operation log. The value "other" is replaced by
            // the record's template type.
            String taxName = TaxNameUtil.getTaxName(appId);
            if ("other".equals(taxName)) {
                taxName = templatetype;
            }
            OperatorDialogUtils.operateDialog(taxName, ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId(), operateName, operateDescription);
            // Builds the request passed to GET_DECLARE_DATA: model id, record id, template id,
            // type and number, org, both period bounds as stored strings, taxationsys,
            // draftpurpose as an extended parameter, and finally the subclass business parameters.
            DeclareRequestModel declareModel = new DeclareRequestModel();
            declareModel.setModelId(getModelId());
            declareModel.setId(Long.parseLong(pk));
            declareModel.setTemplateId(templateId);
            declareModel.setTemplateType(templatetype);
            declareModel.setTemplateNumber(template.getString("number"));
            if (org1 != null) {
                declareModel.setOrgId(org1.getLong("id"));
            }
            declareModel.setSkssqq(obj.getString(SKSSQQ));
            declareModel.setSkssqz(obj.getString(SKSSQZ));
            declareModel.getBusinessMap().put("taxationsys", taxsystem);
            Map<String, Object> map = new HashMap<>(8);
            map.put("draftpurpose", draftpurpose);
            declareModel.setExtendParams(map);
            declareModel.getBusinessMap().putAll(getBizParams());
            // 调用查询
            DeclareResponseModel responseModel =
                    (DeclareResponseModel) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_DATA, new Object[]{declareModel});
            // 单元格数据map
            Map<String, String> valMap = responseModel.getData();
            // 单元格公式map
            Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{templateId, responseModel.getDynRowList()});
            // 字段类型
            Map<String, MultiEntityField> fieldMap = (Map<String, MultiEntityField>) DeclareServiceEnum.
                    getMethod(DeclareServiceEnum.GET_ALL_FIELDS_TYPE_SHOW, new Object[]{getModelId()});
            GetTemplateVo getTemplateVo = DeclareReportHelpService.getTemplateVo(declareModel, responseModel);
            // add log
            LOGGER.info(ResManager.loadKDString("引出fieldTypes: {}", "AbstractDeclareReportMultiQueryListPlugin_41", "taxc-bdtaxr", new Object[]{}), fieldMap == null ? "" : JSONObject.toJSON(fieldMap));
            // 临时文件
            String tempFileName = UUID.randomUUID().toString() + ".xlsx";
            File file = new File(FilenameUtils.normalize(BASE_PATH + FilenameUtils.getName(tempFileName)));
            file.getParentFile().mkdirs();
            String jsonString = template.getString("content_tag");
            List<String> dynRowList = DynamicRowService.getDynRowNoList(templateId);
            // buildExcel fills the temporary file from the template layout, values, formulas,
            // field types, dynamic row numbers and the business map. The file must exist before it
            // is read below.
            ExportService.buildExcel("RESULT",
                    templateId,
                    jsonString,
                    getTemplateVo,
                    fieldMap,
                    file,
                    cellTypeFormulas,
                    valMap,
                    dynRowList,
                    declareModel.getBusinessMap());

            InputStream in = null;
            try {
                in = new FileInputStream(file);
                // The workbook is stored in the temporary file cache under the display file name.
                // The URL is registered for this app and list entity with the given permission
                // item, then opened in the browser. Any failure is rethrown as KDBizException, and
                // the stream is closed in finally.
                String urls = CacheFactory.getCommonCacheFactory()
                        .getTempFileCache()
                        .saveAsUrl(fileName + ".xlsx", in, 5000);

                String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView) this.getView()).getBillFormId();
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum,
                        "4730fc9f000004ae");
                getView().openUrl(urls);

            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                FileUtils.safeClose(in);
            }
        } else if (APPLY.equals(operateKey)) {
            /**确认申报*/
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "AbstractDeclareReportMultiQueryListPlugin_12",
                    "taxc-bdtaxr", new Object[]{}));
            billlist.refresh();
        } else if (CANCELAPPLY.equals(operateKey)) {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "AbstractDeclareReportMultiQueryListPlugin_12",
                    "taxc-bdtaxr", new Object[]{}));
            billlist.refresh();
        } else if (PAY.equals(operateKey)) {
            /**线下缴款*/
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_paydate_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
        }else if(RECTIFY.equals(operateKey)){
            // Rectify shows the platform's operation result as it is, rather than a fixed success
            // tip, and then refreshes.
            getView().showOperationResult(opResult);
            billlist.refresh();
        }else if (CANCELPAY.equals(operateKey) || INVALID.equals(operateKey)) {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "AbstractDeclareReportMultiQueryListPlugin_12",
                    "taxc-bdtaxr", new Object[]{}));
            billlist.refresh();
        } else if(IMPORT.equals(operateKey)){
            // Opens the import dialog named by getOpenImportDialog as a modal. Its close callback
            // IMPORT makes closedCallBack refresh the list.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            String dialog = getOpenImportDialog();
            parameter.setFormId(dialog);
            parameter.setCloseCallBack(new CloseCallBack(this, IMPORT));
            // 自定义参数
            parameter.setCustomParam("source", "declare");
            parameter.setCustomParam("businessMap", getBizParams());
            List<String> templateTypeList = getTemplateTypeList();
            parameter.setCustomParam("templatetypelist", templateTypeList);
            String operateName = ResManager.loadKDString("导入", "AbstractDeclareReportMultiQueryListPlugin_13", "taxc-bdtaxr", new Object[]{});
            String operateDescription = String.format(ResManager.loadKDString("打开导入申报表数据弹窗成功。",
                    "AbstractDeclareReportMultiQueryListPlugin_14",
                    "taxc-bdtaxr", new Object[]{}));
            String taxName = TaxNameUtil.getTaxName(appId);
            // For the "other" tax name, the first allowed template type is used in the operation
            // log when the list has one.
            if ("other".equals(taxName) && templateTypeList.size() > 0) {
                taxName = templateTypeList.get(0);
            }
            OperatorDialogUtils.operateDialog(taxName, ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId(), operateName, operateDescription);
            this.getView().showForm(parameter);
        } else if (SUBMIT.equals(operateKey) || (UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey))) {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "AbstractDeclareReportMultiQueryListPlugin_12",
                    "taxc-bdtaxr", new Object[]{}));
            billlist.refresh();
        } else if (VIEWFLOWCHART.equals(operateKey)) {
            // The flow chart needs one distinct record. The view is logged only when the record
            // loads from the model's main table. Any exception, including one from viewFlowchart,
            // is logged and reported as "not in a workflow".
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。",
                        "AbstractDeclareReportMultiQueryListPlugin_15",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作。",
                        "AbstractDeclareReportMultiQueryListPlugin_16",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            try {
                Object pkId = list.get(0).getPrimaryKeyValue();
                DeclareTable declareTable = MultiTableEnum.getDeclareTable(getModelId());
                DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkId,declareTable.getMainTable());
                if (declare != null){
                    String billno = declare.getString("billno");
                    String type = declare.getString("templatetype.id");
                    String operateName = ResManager.loadKDString("查看流程图", "AbstractDeclareReportMultiQueryListPlugin_44", "taxc-bdtaxr", new Object[]{});
                    String operateDescription = String.format(ResManager.loadKDString("编码为%s的查看流程图成功", "AbstractDeclareReportMultiQueryListPlugin_45", "taxc-bdtaxr", new Object[]{}), billno);
                    // The log entry uses the record's templatetype id and the billFormId taken
                    // from the custom show parameters, not the list parameter used elsewhere.
                    OperatorDialogUtils.operateDialog(type, (String) getView().getFormShowParameter().getCustomParams().get("billFormId"), operateName, operateDescription);
                }
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), list.get(0).getPrimaryKeyValue(), openStyle);
            } catch (Exception e) {
                LOGGER.error(ThrowableHelper.toString(e));
                this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。",
                        "AbstractDeclareReportMultiQueryListPlugin_17",
                        "taxc-bdtaxr", new Object[]{}));
            }
        } else if (VIEWLOG.equals(operateKey)) {
            // Opens the declare record list (tsate_declare_record) in a new main tab for one
            // tcvat_nsrxx record. It passes the org id, the type and both period bounds formatted
            // yyyy-MM-dd. Nothing opens if the record does not load.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。",
                        "AbstractDeclareReportMultiQueryListPlugin_15",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据查看日志，请重新选择。",
                        "AbstractDeclareReportMultiQueryListPlugin_18",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            Object pkId = list.get(0).getPrimaryKeyValue();
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkId, "tcvat_nsrxx");
            if (null != declare) {
                Map<String, Object> customerParams = new HashMap<>();
                String orgId = declare.getDynamicObject("org").getString("id");
                String type = declare.getString(TYPE);
                List<Object> skssq = new ArrayList<>();
                skssq.add(DateUtils.format(declare.getDate(SKSSQQ), "yyyy-MM-dd"));
                skssq.add(DateUtils.format(declare.getDate(SKSSQZ), "yyyy-MM-dd"));
                customerParams.put("org", orgId);
                customerParams.put("types", type);
                customerParams.put(SKSSQQ, skssq);
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("tsate_declare_record", false, 0, false);
                showParameter.setOpenStyle(openStyle);
                showParameter.setCustomParams(customerParams);
                this.getView().showForm(showParameter);
            }
        }else if(DIRECT_DECLARE.equals(operateKey)){
            // Direct declare checks each record in order: bill status "C", declare status editing
            // or declarefailed, and type zzsybnsr. Only the first failed rule adds a line for that
            // record, and records that pass every rule become JSON payload entries.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。",
                        "AbstractDeclareReportMultiQueryListPlugin_0",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            JSONArray jsonArray = new JSONArray();
            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();
            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds, MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {
                //直接申报校验 1.必须是已审核的  2.申报状态为未申报或申报失败 3.申报类型只有增值税一般纳税人才能申报
                DynamicObject org1 = declare.getDynamicObject(ORG);
                String type = declare.getString(TYPE);
                String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate(SKSSQQ), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_19",
                            "taxc-bdtaxr", new Object[]{}), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可发送申报: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_20",
                            "taxc-bdtaxr", new Object[]{}), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!"zzsybnsr".equals(type)) {
                    message.append(String.format(ResManager.loadKDString("暂只支持增值税一般纳税人申报: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_21",
                            "taxc-bdtaxr", new Object[]{}), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else {
                    JSONObject customMap = new JSONObject();
                    customMap.put("sbbid", declare.getString("id"));
                    customMap.put(TYPE, declare.getString(TYPE));
                    customMap.put("nsrsbh", declare.getString("nsrsbh"));
                    customMap.put(ORGID_KEY, org1.getString("id"));
                    Date skssqqDate = declare.getDate(SKSSQQ);
                    customMap.put(SKSSQQ, DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                    Date skssqzDate = declare.getDate(SKSSQZ);
                    customMap.put(SKSSQZ, DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                    customMap.put("address", declare.getString("scjydz"));
                    customMap.put(ITEM_KEY, DIRECT_DECLARE);
                    jsonArray.add(customMap);
                }
            }
            // A confirm for the passing records and the error text for the failing ones can both
            // appear from one click. Only Yes in the confirm starts any job.
            if (!jsonArray.isEmpty()) {
                directDeclareConfirmTips(jsonArray, operateKey, ResManager.loadKDString("发送申报后无法撤销，确定申报吗？",
                        "AbstractDeclareReportMultiQueryListPlugin_22", "taxc-bdtaxr", new Object[]{}));
            }
            // Three failing records give three separator-joined lines, so they go to the
            // operation-result dialog. A single line goes to an error notification.
            if (StringUtils.isNotBlank(message.toString())) {
                String[] messages = message.toString().split(System.getProperty("line.separator"));
                if (messages.length == 1) {
                    getView().showErrorNotification(message.toString());
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(message.toString());
                    this.getView().showOperationResult(operationResult);
                }
            }
        }
        else if(DIRECT_PAY.equals(operateKey)){
            // Fast pay uses the same pattern with four rules in order: bill status "C", declare
            // status declared, pay status unpaid or payfailed, then type zzsybnsr.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。",
                        "AbstractDeclareReportMultiQueryListPlugin_0",
                        "taxc-bdtaxr", new Object[]{}));
                return;
            }
            JSONArray jsonArray = new JSONArray();
            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();
            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds, MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {
                //快速缴款校验 1.必须是已审核的  2.申报状态为申报成功 3.缴款状态为未缴款或缴款失败 4.申报类型只有增值税一般纳税人才能缴款
                DynamicObject org1 = declare.getDynamicObject(ORG);
                String type = declare.getString(TYPE);
                String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate(SKSSQQ), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate(SKSSQZ), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_23",
                            "taxc-bdtaxr", new Object[]{}), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!"declared".equals(declare.getString("declarestatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可发送缴款: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_24",
                            "taxc-bdtaxr", new Object[]{}), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!"unpaid".equals(declare.getString("paystatus")) && !"payfailed".equals(declare.getString("paystatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款或缴款失败可发送缴款: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_25",
                            "taxc-bdtaxr", new Object[]{}), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else if (!"zzsybnsr".equals(type)) {
                    message.append(String.format(ResManager.loadKDString("暂只支持增值税一般纳税人申报,%1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_26",
                            "taxc-bdtaxr", new Object[]{}), org1.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                } else {
                    JSONObject customMap = new JSONObject();
                    customMap.put("sbbid", declare.getString("id"));
                    customMap.put(TYPE, declare.getString(TYPE));
                    customMap.put("nsrsbh", declare.getString("nsrsbh"));
                    customMap.put(ORGID_KEY, org1.getString("id"));
                    Date skssqqDate = declare.getDate(SKSSQQ);
                    customMap.put(SKSSQQ, DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                    Date skssqzDate = declare.getDate(SKSSQZ);
                    customMap.put(SKSSQZ, DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                    customMap.put("address", declare.getString("scjydz"));
                    customMap.put(ITEM_KEY, DIRECT_PAY);
                    jsonArray.add(customMap);
                }
            }
            if (!jsonArray.isEmpty()) {
                directDeclareConfirmTips(jsonArray, operateKey, ResManager.loadKDString("发送缴款后无法撤销，确定缴款吗？",
                        "AbstractDeclareReportMultiQueryListPlugin_27", "taxc-bdtaxr", new Object[]{}));
            }
            if (StringUtils.isNotBlank(message.toString())) {
                String[] messages = message.toString().split(System.getProperty("line.separator"));
                if (messages.length == 1) {
                    getView().showErrorNotification(message.toString());
                } else {
                    this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(message.toString());
                    this.getView().showOperationResult(operationResult);
                }
            }
        } else if (DEFER_PAY_KEY.equals(operateKey)) {
            // A failed defer-pay operation, or one with no successful ids, clears the success id
            // list and stops before any dialog opens.
            OperationResult operationResult = evt.getOperationResult();
            if (operationResult != null && (!operationResult.isSuccess() || operationResult.getSuccessPkIds().isEmpty())) {
                operationResult.setSuccessPkIds(Collections.emptyList());
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            if (null != list && !list.isEmpty()) {
                // Selected keys are made distinct. The tcvat app loads entry ids and the
                // entry-level deferpayapply1 field; other apps load the top-level deferpayapply
                // field.
                List<Object> pkIds = Arrays.stream(list.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
                DynamicObject[] declares2;
                if ("tcvat".equals(appId)) {
                    declares2 = BusinessDataServiceHelper.load("tcvat_nsrxx",
                            "id as sbbid,billno,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,entryentity.id,entryentity.deferpayapply1",
                            new QFilter[]{new QFilter("id", "in", pkIds)});
                } else {
                    declares2 = BusinessDataServiceHelper.load("tcvat_nsrxx",
                            "id as sbbid,billno,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,deferpayapply",
                            new QFilter[]{new QFilter("id", "in", pkIds)});
                }
                String uniqueKey = null;
                JSONArray jsonArray = new JSONArray();
                StringBuilder message = new StringBuilder();
                StringBuilder fzybhzMessage = new StringBuilder();
                List<Long> sbbid = new ArrayList<>();
                for (DynamicObject declare : declares2) {
                    // Entry ids are collected only when the loaded type has an entryentity
                    // property. Only the tcvat branch later passes them on.
                    if (declare.getDynamicObjectType().getProperties().containsKey("entryentity")) {
                        sbbid.addAll(declare.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                    }
                    String orgId = declare.getDynamicObject(ORG).getString("id");
                    String skssqq = declare.getString(SKSSQQ);
                    String skssqz = declare.getString(SKSSQZ);
                    String payStatus = declare.getString("paystatus");
                    String type = declare.getString(TYPE);
                    String orgname = declare.getDynamicObject(ORG).getString("name");
                    String typeName = (String) TemplateTypeConstant.getNsrtypemap().get(type);
                    // Appends any message for this record's type, org and period to fzybhzMessage.
                    // This runs before the status checks, so it is collected for every loaded
                    // record.
                    OrgUtils.getfzybqyMessage(type, orgId, DateUtils.format(declare.getDate(SKSSQQ)), DateUtils.format(declare.getDate(SKSSQZ)), fzybhzMessage);
                    // Only declared records whose pay status is unpaid or blank qualify; each
                    // other record adds one line to the message.
                    if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功的数据可申请缓缴: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_28",
                                "taxc-bdtaxr", new Object[]{}), orgname, skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else if (!"unpaid".equals(payStatus) && !StringUtils.isBlank(declare.getString("paystatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款的数据可申请缓缴: %1$s %2$s 至 %3$s %4$s不符合条件", "AbstractDeclareReportMultiQueryListPlugin_29",
                                "taxc-bdtaxr", new Object[]{}), orgname, skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else {
                        // Every qualifying record must share org and period. The key is the plain
                        // concatenation orgId + skssqq + skssqz, and the first mismatch shows a
                        // tip and returns without opening any dialog.
                        if (uniqueKey == null) {
                            uniqueKey = orgId + skssqq + skssqz;
                        } else {
                            if (!uniqueKey.equals(orgId + skssqq + skssqz)) {
                                getView().showTipNotification(ResManager.loadKDString("请选择组织、所属税期相同的申报记录", "AbstractDeclareReportMultiQueryListPlugin_30",
                                        "taxc-bdtaxr", new Object[]{}));
                                return;
                            }
                        }
                        String billno = declare.getString("billno");
                        String nsrtype = declare.getString(TYPE);
                        // An operation log entry is written only for types starting with zzs or
                        // qysds, using the declare page of the matching TemplateEnum.
                        if (StringUtils.trimToEmpty(nsrtype).startsWith("zzs")) {
                            OperatorDialogUtils.operateDialog("zzs",
                                    TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(),
                                    ResManager.loadKDString("申请缓缴", "AbstractDeclareReportMultiQueryListPlugin_31", "taxc-bdtaxr", new Object[]{}),
                                    String.format(ResManager.loadKDString("编码为%s的缴款表申请缓缴", "AbstractDeclareReportMultiQueryListPlugin_32", "taxc-bdtaxr", new Object[]{}), billno));
                        } else if (StringUtils.trimToEmpty(nsrtype).startsWith("qysds")) {
                            OperatorDialogUtils.operateDialog("qysds",
                                    TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(),
                                    ResManager.loadKDString("申请缓缴", "AbstractDeclareReportMultiQueryListPlugin_31", "taxc-bdtaxr", new Object[]{}),
                                    String.format(ResManager.loadKDString("编码为%s的缴款表申请缓缴", "AbstractDeclareReportMultiQueryListPlugin_32", "taxc-bdtaxr", new Object[]{}), billno));
                        }
                    }
                }
                // Any rule failure stops the flow after its messages are shown, even if other
                // records qualified.
                if (StringUtils.isNotBlank(message.toString())) {
                    String[] messages = message.toString().split(System.getProperty("line.separator"));
                    if (messages.length == 1) {
                        getView().showErrorNotification(message.toString());
                    } else {
                        getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult1 = new OperationResult();
                        operationResult1.setSuccess(false);
                        operationResult1.setMessage(message.toString());
                        getView().showOperationResult(operationResult1);
                    }
                    return;
                } else {
                    // tcvat passes the entry ids; other apps pass the ids of all loaded
                    // declarations.
                    if ("tcvat".equals(appId)) {
                        parameter.setCustomParam("sbbEntryIds", sbbid);
                    } else {
                        sbbid = Arrays.stream(declares2).map(e -> e.getLong("id")).collect(Collectors.toList());
                        parameter.setCustomParam("sbbIds", sbbid);
                    }
                    // A non-empty fzybhzMessage is shown as an OK/Cancel confirm carrying the ids.
                    // On Yes, confirmCallBack reopens the defer-pay dialog with those same ids.
                    if (StringUtils.isNotBlank(fzybhzMessage.toString())) {
                        JSONObject customMap = new JSONObject();
                        customMap.put("sbbIds", sbbid);
                        jsonArray.add(customMap);
                        directDeclareConfirmTips(jsonArray, operateKey, fzybhzMessage.toString());
                        return;
                    }
                }
            }
            // This is also reached when nothing is selected, so the dialog then opens without any
            // id parameter. Its close callback DEFER_PAY_KEY refreshes the list and shows the
            // returned text.
            parameter.setFormId("bdtaxr_deferpay_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, DEFER_PAY_KEY);
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }


    }
    /**
     * Overridable handling of a failed operation. It refreshes the list first, then shows the
     * message and returns false. A null message returns true so the caller carries on.
     */
    protected boolean setCustomCheckInfo(AfterDoOperationEventArgs evt) {
        OperationResult opResult = evt.getOperationResult();
        String msg = opResult.getMessage();
        getView().invokeOperation("refresh");
        if (null != msg) {
            // Splitting on the line separator decides the display: one line goes to a
            // notification, and several lines go to a failed OperationResult shown as a dialog.
            String[] messages = msg.split(SEPARATOR);
            if (messages.length == 1) {
                getView().showErrorNotification(msg);
            } else {
                this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                OperationResult operationResult = new OperationResult();
                operationResult.setSuccess(false);
                operationResult.setMessage(msg);
                this.getView().showOperationResult(operationResult);
            }
            return false;
        }
        return true;
    }

    /**
     * Form id of the import dialog. Subclasses can override it to open a different dialog.
     */
    protected String getOpenImportDialog(){
        return "bdtaxr_import_dialog_mult";
    }


    /**
     * 列表行点击
     *
     * @param args 点击参数
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is always cancelled. A click on riskcontent opens the risk
        // dialog for the row; any other link opens the record's declare page as read-only history.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (null == currentSelectedRowInfo) {
            return;
        }
        if ("riskcontent".equals(args.getFieldName())) {
            DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), this.getView());
        } else {
            MultiTableEnum tableEnum = getMultiTable();
            // The record is reloaded from the model's main table. The org id and name, the period
            // formatted yyyy-MM-dd, the modify time and the data type go into the page parameters.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), tableEnum.getDeclareMainTable());
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("entryid", object.getString("id"));
            customParams.put("billno", object.getString("billno"));
            customParams.put("orgid", object.getDynamicObject(ORG).getString("id"));
            customParams.put("orgname", object.getDynamicObject(ORG).getString("name"));
            Date skssqq = object.getDate(SKSSQQ);
            Date skssqz = object.getDate(SKSSQZ);
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put(SKSSQQ, startDate);
            customParams.put(SKSSQZ, DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("readonly", Boolean.TRUE);
            customParams.put("from", "history");
            customParams.put("modifytime", object.getDate("modifytime"));
            String dataType = object.getString("datatype");
            customParams.put("datatype",dataType);
            // The subclass hook runs after the base parameters are set, so it can add to them or
            // replace them.
            setExtendCustomParams(customParams,object);
            String type = object.getString("templatetype.number");
            // Only the TSCOO1 table passes its declare status, so only its declared records open
            // in the read-only multi-declaration viewer.
            String declarestatus = MultiTableEnum.TSCOO1 == tableEnum ? object.getString("declarestatus") : null;
            showDeclarePage(StringUtils.trimToEmpty(type), customParams, declarestatus, object);
        }
    }

    /**
     * Subclass hook that adds page parameters for the clicked record before its declare page
     * opens.
     */
    protected abstract void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object);

    /**
     * 单元格渲染
     *
     * @param e 包参数
     */
    public void packageData(PackageDataEvent e) {
        // Formats list cells. The skssqq column shows "start~end" in the current user's date
        // format. A riskcontent cell whose value is "normal" is rendered without a link.
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if (SKSSQQ.equals(columnDesc.getKey())) {
            String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
            String skssqq = DateUtils.format(data.getDate(SKSSQQ), dataFormat);
            String skssqz = DateUtils.format(data.getDate(SKSSQZ), dataFormat);
            e.setFormatValue(skssqq + "~" + skssqz);
        } else if ("riskcontent".equals(columnDesc.getKey())) {
            if ("normal".equals(e.getFormatValue())) {
                e.getNoLinkKey().add("riskcontent");
            }
        }
    }

    /**
     * 获取模型number
     *
     * @return 模型number
     */
    public abstract String getModelNumber();

    /**
     * 获取申报类型
     *
     * @param operateKey 行为key
     */
    public String getQuerytype(String operateKey) {
        // 从入参中解析
        String type = (String) this.getView().getFormShowParameter().getCustomParam("querytype");
        // Returns the querytype show parameter, or null when it is absent; the operate key does
        // not change the result.
        return type;
    }

    /**
     * 获取模板类型
     *
     * @return 模板类型
     */
    protected abstract List<String> getTemplateTypeList();

    /**
     * 显示申报页面
     *
     * @param type         页面类型
     * @param customParams 自定义参数
     * @param declarestatus 申报状态 (已申报单据点击列表是进入多申报的查看态申报表)
     */
    protected void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        // Declared records open multi_declare_show with a caption made of the type's display name
        // plus a fixed suffix. Any other status opens the page that TemplateEnum maps to the type.
        // The page opens in a new main tab.
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        // 查看申报表 通用查看态的申报表添加入参
        if("declared".equals(declarestatus)){
            param.setFormId("multi_declare_show");
            param.setCaption((String) TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
            if (object != null) {
                DeclareRequestModel requestModel = new DeclareRequestModel();
                // The orgid parameter must be a String holding a number, because it is cast and
                // then parsed to long. The record id, period, "read" operation and model id are
                // then serialized into declareRequestData.
                requestModel.setOrgId(Long.parseLong((String) customParams.get(ORGID_KEY)));
                requestModel.setTemplateType(type);

                requestModel.setId(object.getLong("id"));
                requestModel.setSkssqq(DateUtils.format(object.getDate(SKSSQQ)));
                requestModel.setSkssqz(DateUtils.format(object.getDate(SKSSQZ)));
                requestModel.setOperation("read");

                requestModel.setRefresh(false);
                requestModel.setModelId(getModelId());
                customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
            }
        } else {
            String declarePage = templateEnum.getDeclarePage();
            TaxDeclareMetaRouteEnum metaRouteEnum = TaxDeclareMetaRouteEnum.getEnumByDeclarePage(declarePage);
            // A page with a route entry opens that route's three-meta entity; without one, the
            // declare page itself is the form id.
            if (metaRouteEnum == null) {
                param.setFormId(declarePage);
            } else {
                param.setFormId(metaRouteEnum.getThreeMetaEntity());
            }
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Shows an OK/Cancel confirm whose callback id is the operate key and whose buttons are
     * relabelled. The payload travels as the JSON custom value and comes back through
     * event.getCustomVaule in confirmCallBack.
     */
    private void directDeclareConfirmTips(JSONArray jSONArray, String key, String msg) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportMultiQueryListPlugin_33", "taxc-bdtaxr", new Object[]{}));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportMultiQueryListPlugin_5", "taxc-bdtaxr", new Object[]{}));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, JSONArray.toJSONString(jSONArray));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles forms closing. Import and defer pay refresh the list, and defer pay also shows
        // any text it returned. For payDateConfirm, a null date means no date was chosen and
        // nothing happens.
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(IMPORT) || DEFER_PAY_KEY.equals(actionId)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.refresh();
            if (DEFER_PAY_KEY.equals(actionId)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    this.getView().showSuccessNotification((String) returnData);
                }
            }
        } else if (actionId.equals("payDateConfirm")) {
            Date payDate = (Date) closedCallBackEvent.getReturnData();
            if (payDate == null) {
                return;
            }
            // The pay date applies to every selected row, loaded in full from tpo_declare_main_tsc
            // before pay runs.
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection list = billList.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load(pkIds,
                    MetadataServiceHelper.getDataEntityType("tpo_declare_main_tsc"));
            pay(billList, declares, payDate);
        }
    }

    /**
     * 线下缴款
     */
    private void pay(BillList billlist, DynamicObject[] declares, Date payDate) {
        // Marks each loaded declaration as paid with the chosen date and the current user as
        // modifier and payer. It saves them first, then calls the manualPay service with their
        // ids, sends the pay MQ message, fires the model change event, and finally notifies and
        // refreshes.
        if (declares != null && declares.length > 0) {
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
            String appId = this.getView().getFormShowParameter().getAppId();
            for (DynamicObject declare : declares) {
                //线下缴款
                declare.set("paystatus", "paid");
                declare.set("modifytime", new Date());
                declare.set("modifier", RequestContext.get().getUserId());
                declare.set("paytype", "0");
                // 缴款日期
                declare.set("paydate", payDate);
                declare.set("payer", RequestContext.get().getUserId());
                modifyDynamicObjects.add(declare);
            }
            if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                DynamicObject[] saveObjects = modifyDynamicObjects.toArray(new DynamicObject[0]);
                SaveServiceHelper.save(saveObjects);
                List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "MultiDeclarePayApplyService", "manualPay", new Object[]{sbbIds});
                //发送MQ 通知线下缴款成功
                MultiDeclareMQSender.sendMQ(saveObjects, "pay");
                DeclareMainServiceHelper.fireModel3DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey("pay"));
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                        "AbstractDeclareReportMultiQueryListPlugin_12",
                        "taxc-bdtaxr", new Object[]{}));
                billlist.refresh();
            }

        }
    }

    /**
     * 自定义确认事件
     *
     * @param event 确认事件参数
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Each block checks its own callback id and a Yes result. The blocks are independent, so
        // at most one of them matches a given event.
        String appId = this.getView().getFormShowParameter().getAppId();
        if (PAY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_paydate_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
        }

        // Manual confirm loads the selected tcvat_nsrxx records, marks them declared with the
        // current time as declare date and the current user, and invokes manualDeclare before
        // saving them.
        if (APPLY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            BillList billlist = (BillList) this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx",
                    DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                    new QFilter[]{new QFilter("id", "in", pkIds)});
            if (declares != null && declares.length > 0) {
                List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                for (DynamicObject declare : declares) {
                    BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                    // 本期应补退税额不大于0时，该表无需缴款
                    if (BigDecimal.ZERO.compareTo(bqybtse) >= 0 ){
                        declare.set("paystatus", "nopay");
                    }
                    declare.set("declarestatus", "declared");
                    declare.set("modifytime", new Date());
                    declare.set("modifier",
                            RequestContext.get().getUserId());
                    declare.set("declaretype", "0");
                    declare.set("sbrq", new Date());
                    declare.set("declarer", RequestContext.get().getUserId());
                    modifyDynamicObjects.add(declare);
                }
                if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                    List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                    DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "MultiDeclarePayApplyService", "manualDeclare", new Object[]{sbbIds});
                    SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                            "AbstractDeclareReportMultiQueryListPlugin_12",
                            "taxc-bdtaxr", new Object[]{}));
                    billlist.refresh();
                }
            }
        }

        // Reads the payload built in afterDoOperation; the ids sit under sbbIds in its first
        // entry. They go back as entry ids for tcvat and as declaration ids for other apps, before
        // the defer-pay dialog reopens.
        if(DEFER_PAY_KEY.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes){
            String customVaule = event.getCustomVaule();
            JSONArray strings = JSONArray.parseArray(customVaule);
            JSONArray customMaps =JSONArray.parseArray(customVaule);
            JSONObject customMap = (JSONObject) customMaps.get(0);
            List<Long> sbbid = (List<Long>) customMap.get("sbbIds");
            FormShowParameter parameter = new FormShowParameter();
            if("tcvat".equals(appId)){
                parameter.setCustomParam("sbbEntryIds",sbbid);
            }else{
                parameter.setCustomParam("sbbIds",sbbid);
            }
            parameter.setFormId("bdtaxr_deferpay_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, DEFER_PAY_KEY);
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }

        // Handles each confirmed direct declare or fast pay entry on its own. The job parameters
        // get a dash-free UUID message id, the record id and type, both period bounds and the
        // taxpayer number, and the operation type follows the callback id.
        if ((DIRECT_DECLARE.equals(event.getCallBackId()) || DIRECT_PAY.equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes) {
            String customVaule = event.getCustomVaule();
            JSONArray strings = JSONArray.parseArray(customVaule);
            JSONArray customMaps = JSONArray.parseArray(customVaule);
            for (Object obj : customMaps) {
                JSONObject customMap = (JSONObject) obj;
                //设置申报/缴款状态，生成申报记录后提交任务
                String sbbid = customMap.getString("sbbid");
                String type = customMap.getString(TYPE);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                paramMap.put("transrc", DIRECT_DECLARE);
                paramMap.put("businessId", sbbid);
                paramMap.put(TYPE, type);
                String skssqq = customMap.getString(SKSSQQ);
                String skssqz = customMap.getString(SKSSQZ);
                paramMap.put(SKSSQQ, skssqq);
                paramMap.put(SKSSQZ, skssqz);
                paramMap.put("nsrsbh", customMap.getString("nsrsbh"));
                if (DIRECT_DECLARE.equals(event.getCallBackId())) {
                    paramMap.put("operationType", "declare");
                } else if (DIRECT_PAY.equals(event.getCallBackId())) {
                    paramMap.put("operationType", "fastpay");
                }
                // The region code is looked up from the taxpayer number. It is added as sbdq only
                // when that code is not blank.
                String dqdm = CommonInfoUtil.getAreaInfo(paramMap.get("nsrsbh").toString(), "number");   // 行政区划代码
                if (StringUtils.isNotBlank(dqdm)) {
                    paramMap.put("sbdq", dqdm);                    // 申报地区
                }
                try {
                    DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid),
                            "tcvat_nsrxx");
                    // Declare sets the status to declaring and creates a record with execute type
                    // "1"; pay sets the status to paying and uses "2". The new record's id must
                    // exist before the job is submitted, which is why the record is created before
                    // saving and submitting.
                    if (DIRECT_DECLARE.equals(event.getCallBackId())) {//发送申报处理
                        declare.set("declarestatus", "declaring");
                        DynamicObject[] recordLog = assembleDeclareRecord(customMap.getLong(ORGID_KEY),
                                type,
                                DateUtils.stringToDate(skssqq),
                                DateUtils.stringToDate(skssqz),
                                "1");
                        DynamicObject recordObj = recordLog[0];
                        paramMap.put("id", recordObj.getLong("id"));
                        SaveServiceHelper.save(new DynamicObject[]{declare});
                        paramMap.put("key", event.getCallBackId());
                        JobUtils.submitJob(paramMap);
                        getView().showSuccessNotification(ResManager.loadKDString("开始申报！",
                                "AbstractDeclareReportMultiQueryListPlugin_34", "taxc-bdtaxr", new Object[]{}));
                    } else if (DIRECT_PAY.equals(event.getCallBackId())) {//发送缴款处理
                        declare.set("paystatus", "paying");
                        DynamicObject[] recordLog = assembleDeclareRecord(customMap.getLong(ORGID_KEY),
                                type,
                                DateUtils.stringToDate(skssqq),
                                DateUtils.stringToDate(skssqz),
                                "2");
                        DynamicObject recordObj = recordLog[0];
                        paramMap.put("id", recordObj.getLong("id"));
                        SaveServiceHelper.save(new DynamicObject[]{declare});
                        paramMap.put("key", event.getCallBackId());
                        JobUtils.submitJob(paramMap);
                        getView().showSuccessNotification(ResManager.loadKDString("开始缴款！",
                                "AbstractDeclareReportMultiQueryListPlugin_35", "taxc-bdtaxr", new Object[]{}));

                        // After the pay job is submitted, a pay MQ message is sent with the latest
                        // pay date found in bdtaxr_pay_record, or null when there is none.
                        DeclareMQSender.sendMQ(declare, getPayDate(declare), DeclareMQType.PAY.name(),
                                DIRECT_PAY);
                    }
                    BillList billlist = (BillList) this.getControl(BILL_LIST);
                    billlist.refresh();
                } catch (Exception e) {
                    LOGGER.error("invokeBizSerivce error:" + e);
                    getView().showErrorNotification(ResManager.loadKDString("操作失败。",
                            "AbstractDeclareReportMultiQueryListPlugin_6",
                            "taxc-bdtaxr", new Object[]{}) + e.getMessage());
                    BillList billlist = (BillList) this.getControl(BILL_LIST);
                    billlist.refresh();
                }
            }
        }

        // After Yes on a void or rectify confirm, it opens the reason form tpo_declare_msg_input
        // as a modal. The form gets the caption, the input type and the first selected primary
        // key, which beforeDoOperation already checked is the only distinct one.
        if((INVALID.equals(event.getCallBackId()) || RECTIFY.equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes){
            Map<String, Object> customParams = new HashMap<>();
            String keyStr = INVALID.equals(event.getCallBackId()) ? ResManager.loadKDString("作废", "AbstractDeclareReportMultiQueryListPlugin_37",
                    "taxc-bdtaxr", new Object[]{}) : ResManager.loadKDString("更正", "AbstractDeclareReportMultiQueryListPlugin_38",
                    "taxc-bdtaxr", new Object[]{});
            customParams.put("customCaption", String.format(ResManager.loadKDString("%s申报",
                    "AbstractDeclareReportMultiQueryListPlugin_42", "taxc-bdtaxr", new Object[]{}), keyStr));
            customParams.put("inputType", event.getCallBackId());
            BillList billlist = (BillList) this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            customParams.put("pkid",pkIds[0]);
            PageShowCommon.showForm(ShowType.Modal, "tpo_declare_msg_input", getView(), customParams, this);
        }


    }

    /**
     * 创建申报记录
     */
    protected static DynamicObject[] assembleDeclareRecord(Long orgId,
                                            String type,
                                            Date skssqq,
                                            Date skssqz,
                                            String executeType) {
        // Creates one audited declare record with the given org, period, type and execute type,
        // and execute status "1". It is saved once to obtain a persisted object, numbered by the
        // code rule from that saved object, and saved again with the bill number. Callers read
        // element 0 of the returned array.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(
                "tsate_declare_record");
        ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        dynamicObject.set(ORG, orgId);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator",
                RequestContext.get().getUserId());
        dynamicObject.set("executestatus", "1");
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("type", type);
        dynamicObject.set("billstatus",
                "C");
        dynamicObject.set("executetype",executeType);
        DynamicObject[] objs = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{
                dynamicObject});
        dynamicObject = objs[0];
        String number = codeRuleService.getNumber(
                "tsate_declare_record",
                dynamicObject,
                null);
        dynamicObject.set("billno", number);
        return (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 获取缴款日期
     */
    private static Date getPayDate(DynamicObject modifyob) {
        // Returns the paydate of a bdtaxr_pay_record row for the declaration id, or null when no
        // row exists.
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate",
                new QFilter[]{new QFilter("sbbid", "=", modifyob.getString("id"))});
        return null == obj ? null : obj.getDate("paydate");
    }

    /**
     * 获取模型id
     *
     * @return 模型id
     */
    private Long getModelId() {
        // Resolves the tpo_model id for the subclass model number, falling back to TSC001 when it
        // is empty. The lookup reads from the cache, and an unknown number throws
        // IllegalArgumentException.
        String modelNumber = getModelNumber();
        if (StringUtil.isEmpty(modelNumber)) {
            modelNumber = DEFAULT_MODEL_NUMBER;
        }
        QFilter qFilter = new QFilter("number", "=", modelNumber);
        DynamicObject d = BusinessDataServiceHelper.loadSingleFromCache("tpo_model", "id",
                qFilter.toArray());
        if (d == null) {
            throw new IllegalArgumentException("No Such Model!");
        }
        return d.getLong("id");
    }

    /**
     * 根据是否纳税人过滤
     *
     * @param istaxpayer 是否纳税人
     * @return 组织id列表
     */
    private static List<Long> filterByIsTaxpayer(Boolean istaxpayer) {
        DynamicObjectCollection taxOrgs = QueryServiceHelper.
                query("bastax_taxorg", "org.id as id",
                        new QFilter[]{new QFilter("istaxpayer", "=", istaxpayer)});
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>() :
                taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取多申报体系配置
     */
    private MultiTableEnum getMultiTable() {
        // Maps the model number to the table configuration that supplies the main declaration
        // table. An unknown number throws KDBizException instead of returning null.
        MultiTableEnum tableEnum = MultiTableEnum.getMultiTableByModelNumber(getModelNumber());
        if (tableEnum == null) {
            throw new KDBizException(ResManager.loadKDString("找不到对应的体系配置数据表！",
                    "AbstractDeclareReportMultiQueryListPlugin_36",
                    "taxc-bdtaxr", new Object[]{}));
        }
        return tableEnum;
    }
}
