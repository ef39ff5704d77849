/*
 * Backs a list of tax declaration records from the entity tcvat_nsrxx and drives every toolbar
 * action run on them. The list is first narrowed to a set of template types, taken from the page's
 * custom parameters or from its app id. That set also fills the "type" filter combos, and sort,
 * filter and cell text are adjusted before rows are shown. Each operation passes through
 * beforeDoOperation, which checks the selection, looks for record locks and asks for
 * confirmations, and then afterDoOperation, which opens pages, dispatches the export job or builds
 * direct declare and pay payloads. The user's answers come back through confirmCallBack and
 * closedCallBack, which save status changes, submit jobs or open the next dialog. The steps share
 * no fields: each callback reads the list's current selection again, or reads the JSON payload
 * carried as the confirm dialog's custom value.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare.querylist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareExportTask;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.BaseDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.ChangeDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.helper.DeclareCustomParamsHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclarePageOpenHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareMainServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.CommonInfoUtil;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.job.JobUtils;
import kd.taxc.bdtaxr.common.utils.json.JsonUtil;

/**
 * 申报查询列表
 *
 */
public class TaxDeclareQueryListPlugin extends AbstractListPlugin {

    /**
     * Logs the parameters used to resolve template types, flowchart failures and failures while
     * submitting direct declare or pay jobs.
     */
    private static Log LOGGER = LogFactory.getLog(TaxDeclareQueryListPlugin.class);

    private static final String ORGID_KEY = "orgid";

    private static final String ORGNAME_KEY = "orgname";

    /**
     * Key written into each direct declare or direct pay payload entry; it records which operation
     * built that entry.
     */
    private static final String ITEM_KEY = "itemKey";

    /**
     * Key of the bill list control. Every selection read and every refresh in this class goes
     * through it, so renaming the control breaks all of them.
     */
    private static final String BILL_LIST = "billlistap";

    /**
     * 直接申报
     */
    private static final String DIRECT_DECLARE = "directdeclare";


    /**
     * Operation key for direct pay. It is also the confirm callback id that confirmCallBack
     * matches when the user accepts the pay prompt.
     */
    private static final String DIRECT_PAY = "fastpay";

    /**
     * 操作日志
     */
    private static final String VIEWLOG_KEY = "viewlog";

    /**
     * 申请延期缴款
     */
    private static final String DEFER_PAY_KEY = "applydeferpay";

    /**
     * Serves both as an operation key and as the confirm callback id used when a failed
     * operation's message carries the "fzybhz:" marker. Accepting that confirmation marks the
     * selected records as declared.
     */
    private static final String APPLY = "apply";

    private static final String NEW = "new";

    /**
     * The keys from here down are compared with operation keys and callback ids. Each string must
     * match the operation key configured on the list's toolbar.
     */
    private static final String VIEWHISTORYSBB = "viewhistorysbb";

    private static final String INVALID = "invalid";

    private static final String RECTIFY = "rectify";

    private static final String EXPORT = "export";

    private static final String IMPORT = "import";


    private static final String CANCELAPPLY = "cancelapply";

    private static final String PAY = "pay";

    private static final String CANCELPAY = "cancelpay";

    private static final String SUBMIT = "submit";

    private static final String UNSUBMIT = "unsubmit";

    private static final String AUDIT = "audit";

    private static final String UNAUDIT = "unaudit";

    private static final String VIEWFLOWCHART = "viewflowchart";

    /**
     * Same value as VIEWLOG_KEY; the afterDoOperation dispatch tests this constant.
     */
    private static final String VIEWLOG = "viewlog";


    /**
     * Platform line separator. Operation messages are split on it, and accumulated error lines are
     * joined with it. A text that splits into exactly one piece is shown as a plain notification,
     * and longer text is shown in an operation-result dialog.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    private DeclareReportHideService declareReportHideService;

    private static TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();

    private static ChangeDataService changeDataService = new ChangeDataServiceImpl();

    private static BaseDataService baseDataService = new BaseDataServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks on "toolbarap" are routed to this plugin's item-click handling.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void initialize() {
        // Runs when the list is set up. It hides the enddate column and, when template types
        // resolve, restricts the grid to them.
        BillList billlist = this.getControl(BILL_LIST);
        //把结束日期弄成隐藏
        this.getView().setVisible(Boolean.FALSE, new String[]{"enddate"});
        // The direct declare, fast pay and view log buttons are hidden whenever at least one
        // template type resolves. The rows are then limited to records whose "type" is in that
        // list.
        List<String> list = getTemplateTypeList();
        if (!CollectionUtils.isEmpty(list)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"directdeclare"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fastpay"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewlog"});
            QFilter qFilter = new QFilter("type", "in", list);
            billlist.setFilter(qFilter);
        }

    }

    /**
     * Replaces the list's data provider with one that adds an extra sort on the entry's tax types.
     * The sort is added only when the list entity has a "taxtypes" property that sits inside
     * "entryentity".
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            protected void initContext(int start, int limit) {
                // The base context setup runs first, and only afterwards are the query builder's
                // entity type and order read and extended.
                super.initContext(start, limit);
                IDataEntityProperty taxtypes = MetadataServiceHelper.getDataEntityType(getQueryBuilder().getEntityType().getName()).findProperty("taxtypes");
                if (taxtypes != null && taxtypes.getParent() != null && "entryentity".equals(taxtypes.getParent().getName())) {
                    // The existing order is kept and the entry sort is appended. For example,
                    // "billno desc" becomes "billno desc,entryentity.taxtypes asc", and a blank
                    // order becomes just "entryentity.taxtypes asc".
                    getQueryBuilder().setOrderBys(StringUtil.isBlank(getQueryBuilder().getOrderBys()) ? "entryentity.taxtypes asc" : getQueryBuilder().getOrderBys() + ",entryentity.taxtypes asc");
                }
            }
        });
    }


    /**
     * 初始化过滤容器，设置申报类型的下拉项
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Sets up the filter panel from the same resolved template types used for the grid. It
        // fills the type combos, applies the caller's default and required setting, and fixes the
        // base filter.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();

        List<String> templates = getTemplateTypeList();
        // One combo item per resolved type, in list order. The caption comes from the type-to-name
        // map, so a type missing from that map gets a null caption text.
        List<ComboItem> combos = new ArrayList<>(templates.size());
        for (String template : templates) {
            ComboItem item = new ComboItem();
            item.setValue(template);
            item.setCaption(new LocaleString(TemplateTypeConstant.getNsrtypemap().get(template)));
            combos.add(item);
        }

        for (FilterColumn column : filterColumnList) {
            if ("type".equals(column.getFieldName())) {
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                // The "querytype" custom parameter must be a String when present. A non-empty
                // value becomes the default selection of the common "type" filter.
                String querytype = (String) customParams.get("querytype");
                if (!StringUtils.isEmpty(querytype)) {
                    typeColumn.setDefaultValue(querytype);
                }

                String nolimit = (String) customParams.get("nolimit");
                // Only the exact text "false" makes the type filter required. An absent "nolimit"
                // or any other value leaves it optional.
                if ("false".equals(nolimit)) {
                    typeColumn.setMustInput(true);
                }

                // Every common column named "type" gets the combo list, because this loop does not
                // stop at the first match.
                typeColumn.setComboItems(combos);
            }
        }

        for (FilterColumn column : schemeColumnList) {
            if ("type".equals(column.getFieldName())) {
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
                // In the scheme filters only the first "type" column is updated, then the loop
                // ends.
                break;
            }
        }

        // The base filter always restricts rows to the resolved types, whatever the user picks in
        // the panel.
        QFilter typeFilter = new QFilter("type", "in", templates);
        BillList billlist = this.getControl(BILL_LIST);
        billlist.getFilterParameter().setFilter(typeFilter);
    }

    /**
     * 过滤事件
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Remembers the values the user entered for skssqq in the custom filter. They are stored
        // as a JSON string in the page cache under "skssqq".
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        if (null != customList && customList.size() > 0) {
            for (Map<String, List<Object>> map : customList) {
                // "FieldName" holds a list, so skssqq is found at any position in it. If several
                // custom entries mention skssqq, the last one processed overwrites the cached
                // value.
                List<Object> fileName = map.get("FieldName");
                int index = fileName.indexOf("skssqq");
                if (index != -1) {
                    List<Object> valueList = map.get("Value");
                    getPageCache().put("skssqq", SerializationUtils.toJsonString(valueList));
                }
            }
        }
    }

    /**
     * 列表的过滤事件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Flattens every incoming filter into its simple conditions with recombine(), then
        // rewrites the upper bound on skssqq. Example: a range filter that recombines into "skssqq
        // >= A" and "skssqq < B" is stored as "skssqq >= A" and "skssqz < B". A record then
        // matches by its start date for the lower bound and by its end date for the upper bound.
        List<QFilter> resultFilter = new ArrayList<>();
        for (QFilter eQFilter : e.getQFilters()) {
            for (QFilter filter : eQFilter.recombine()) {
                if ("skssqq".equals(filter.getProperty())) {
                    if ("<".equals(filter.getCP())) {
                        resultFilter.add(new QFilter("skssqz", "<", filter.getValue()));
                    } else {
                        // skssqq conditions with any other operator are kept unchanged.
                        resultFilter.add(filter);
                    }
                } else {
                    resultFilter.add(filter);
                }
            }
        }
        // The event's own list is cleared and refilled in place, so the platform runs only the
        // rewritten conditions. Clearing first avoids keeping both the original and the rewritten
        // form.
        e.getQFilters().clear();
        e.getQFilters().addAll(resultFilter);
    }


    /**
     * 列表的操作事件
     *
     * @param args
     */


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The selection is read once here and used by both checks below: the per-operation
        // validation and the lock check.
        BillList billlist = this.getControl(BILL_LIST);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        //添加校验
        if (args.getSource() instanceof Donothing) {
            // The key of a Donothing operation decides which of the validations below apply.
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            // Each of these operations needs at least one selected row. An empty or missing
            // selection cancels the operation with a tip.
            if (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey) || PAY.equals(operateKey) || APPLY.equals(operateKey)
                    || CANCELAPPLY.equals(operateKey) || CANCELPAY.equals(operateKey) || VIEWHISTORYSBB.equals(operateKey) || INVALID.equals(operateKey) || RECTIFY.equals(operateKey)) {
                if (list == null || list.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "TaxDeclareQueryListPlugin_0", "taxc-bdtaxr", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Void (invalid) and correction (rectify) need a single record, a passing business
                // check and a confirmation. The operation is then cancelled here, and the real
                // work continues from confirmCallBack.
                if (INVALID.equals(operateKey) || RECTIFY.equals(operateKey)) {
                    Object source = args.getSource();
                    String opreateType = "";
                    // Reads the operation's "type" option. If the source is not a FormOperate or
                    // has no option, the exception is swallowed and the type stays empty.
                    try {
                        FormOperate operate = (FormOperate) source;
                        opreateType = operate.getOption().getVariableValue("type");
                    } catch (Exception e) {

                    }
                    // When the option is "msgInput", the operation proceeds without any of the
                    // checks below.
                    if ("msgInput".equals(opreateType)) {
                        return;
                    }
                    // Primary keys are collected into a set, so several grid rows of the same
                    // record (for example one row per entry) still count as one record.
                    Set<Object> collect = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                    String keyStr = INVALID.equals(operateKey) ? ResManager.loadKDString("作废", "TaxDeclareQueryListPlugin_1", "taxc-bdtaxr", new Object[0]) : ResManager.loadKDString("更正", "TaxDeclareQueryListPlugin_2", "taxc-bdtaxr", new Object[0]);
                    if (collect.size() != 1) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("只能选择一条数据%s申报。", "TaxDeclareQueryListPlugin_3", "taxc-bdtaxr", new Object[0]), keyStr));
                        args.setCancel(true);
                        return;
                    }
                    // DeclareUtils.checkGzZfInfo returns a message when the record may not be
                    // voided or corrected, and that message blocks the operation. A null result
                    // lets it continue.
                    String msg = DeclareUtils.checkGzZfInfo(operateKey, list.get(0).getPrimaryKeyValue());
                    if (msg != null) {
                        getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    // The confirm callback id is the operation key itself, "invalid" or "rectify".
                    // That is how confirmCallBack knows which reason form to open.
                    getView().showConfirm(ResManager.loadKDString("操作不可撤销，如确认继续操作，请录入原因说明。", "TaxDeclareQueryListPlugin_4", "taxc-bdtaxr", new Object[0]),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(operateKey, TaxDeclareQueryListPlugin.this));

                    args.setCancel(true);
                    return;
                }
                // Viewing history never runs as a real operation; it is always cancelled and
                // handled here. It needs one distinct record that has at least one
                // bdtaxr_history_sbb row with that sbbid.
                if (VIEWHISTORYSBB.equals(operateKey)) {
                    args.setCancel(true);
                    Set<Object> collect = list.stream().map(a -> a.getPrimaryKeyValue()).collect(Collectors.toSet());
                    if (collect.size() > 1) {
                        getView().showTipNotification(ResManager.loadKDString("暂不支持查看多份历史版本，请仅勾选一条申报表数据再进行查看。", "TaxDeclareQueryListPlugin_5", "taxc-bdtaxr", new Object[0]));
                        return;
                    }
                    Object sbbid = list.get(0).getPrimaryKeyValue();
                    if (!QueryServiceHelper.exists("bdtaxr_history_sbb", new QFilter[]{new QFilter("sbbid", "=", sbbid)})) {
                        getView().showTipNotification(ResManager.loadKDString("此申报表无历史版本。", "TaxDeclareQueryListPlugin_6", "taxc-bdtaxr", new Object[0]));
                        return;
                    }
                    Map<String, Object> customParams = new HashMap<>(4);
                    customParams.put("sbbid", sbbid);
                    // The modal history viewer receives the record id as its "sbbid" custom
                    // parameter.
                    PageShowCommon.showForm(ShowType.Modal, "bdtaxr_history_sbb_view", getView(), customParams, this);
                }
            }
        }
        // 校验所选数据是否正被他人编辑
        if (args.getSource() instanceof Delete || (((args.getSource() instanceof Donothing) && (SUBMIT.equals(((Donothing) args.getSource()).getOperateKey())
                || UNSUBMIT.equals(((Donothing) args.getSource()).getOperateKey())
                || AUDIT.equals(((Donothing) args.getSource()).getOperateKey())
                || UNAUDIT.equals(((Donothing) args.getSource()).getOperateKey()))))) {
            // The lock check runs for delete and for submit, unsubmit, audit and unaudit. Selected
            // primary keys are matched as strings against bos_datalock.objectid.
            Set<String> strCollect = list.stream().map(a -> String.valueOf(a.getPrimaryKeyValue())).collect(Collectors.toSet());
            DynamicObjectCollection mutexCollection = QueryServiceHelper.query("bos_datalock", "objectid,user.name", new QFilter[]{new QFilter("objectid", "in", strCollect)});
            if (null == mutexCollection) {
                return;
            }
            // Builds a map from locked object id to the name of the user holding the lock. If one
            // object has several lock rows, the merge function keeps the first user name found.
            Map<Long, String> mutexMap = mutexCollection.stream().collect(Collectors.toMap(e -> Long.valueOf(e.getString("objectid")), e -> e.getString("user.name"), (k, v) -> k));
            // Only locked ids that are records of tcvat_nsrxx produce a message, and the message
            // uses that record's billno. Locks on other objects do not block the operation.
            DynamicObjectCollection nsrxxCollection = QueryServiceHelper.query("tcvat_nsrxx", "id,billno", new QFilter[]{new QFilter("id", "in", mutexMap.keySet())});
            ArrayList<String> errList = new ArrayList<>();
            StringBuilder stringBuilder = new StringBuilder();
            nsrxxCollection.stream().forEach(e -> {
                String msg = String.format(ResManager.loadKDString("%1$s正在编辑%2$s记录，请稍后再试或联系系统管理员。\r\n", "TaxDeclareQueryListPlugin_7", "taxc-bdtaxr", new Object[0]), mutexMap.get(e.getLong("id")), e.getString("billno"));
                errList.add(msg);
                stringBuilder.append(msg);
            });
            // Any lock message cancels the operation. One message is shown as a tip. Two or more
            // are joined into a single confirm box that has only a confirm button and no callback.
            if (errList.size() > 0) {
                args.setCancel(true);
                if (errList.size() == 1) {
                    getView().showTipNotification(errList.get(0));
                } else {
                    Map<Integer, String> btnNameMaps = new HashMap();
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxDeclareQueryListPlugin_8", "taxc-bdtaxr", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OK;
                    getView().showConfirm(ResManager.loadKDString("操作失败", "TaxDeclareQueryListPlugin_9", "taxc-bdtaxr", new Object[0]), stringBuilder.toString(), options,
                            ConfirmTypes.Save, null, btnNameMaps);
                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // Reacts after an operation finishes. Failures of the status-changing keys are reported
        // first; otherwise the operation key chooses the follow-up page, job or refresh.
        OperationResult opResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        String appId = getView().getFormShowParameter().getAppId();
        // A missing result stops all follow-up, including the new and export handling.
        if (opResult == null) {
            return;
        }
        // These keys get custom failure reporting. A failure with no error info and no message
        // falls through to the key dispatch below.
        if (!opResult.isSuccess() &&
                (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey) || PAY.equals(operateKey) || APPLY.equals(operateKey) || CANCELAPPLY.equals(operateKey) || CANCELPAY.equals(operateKey) || INVALID.equals(operateKey) || RECTIFY.equals(operateKey))) {
            // When structured errors exist, the error list is rebuilt from the message text, one
            // entry per line. The generic "data validation found errors" line is skipped.
            if (opResult.getAllErrorInfo().size() > 0 || opResult.getAllErrorOrValidateInfo().size() > 0) {
                String msg = opResult.getMessage();
                // Example: a three-line message whose first line is the generic validation header
                // gives two OperateErrorInfo entries. Each entry takes the level of the first
                // existing error, or FatalError if only validation info was present.
                String[] messages = msg.split(SEPARATOR);
                List<OperateErrorInfo> list = new ArrayList<>(16);
                for (String m : messages) {
                    if (m.contains(ResManager.loadKDString("数据校验发现错误。", "TaxDeclareQueryListPlugin_43", "taxc-bdtaxr", new Object[0]))) {
                        continue;
                    }
                    OperateErrorInfo info = new OperateErrorInfo();
                    info.setLevel(opResult.getAllErrorInfo().size() > 0 ? opResult.getAllErrorInfo().get(0).getLevel() : ErrorLevel.FatalError);
                    info.setMessage(m);
                    list.add(info);
                }
                opResult.setAllErrorInfo(list);
                return;
            }
            String msg = opResult.getMessage();

            if (msg != null) {
                // A "fzybhz:" marker turns the failure into a question. Only the text from the
                // marker onward is shown, and the APPLY callback marks the selection as declared
                // if the user presses OK. Example: "x fzybhz: detail" is shown as "fzybhz:
                // detail".
                if (msg.contains("fzybhz:")) {
                    msg = msg.substring(msg.indexOf("fzybhz:"));
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(APPLY, this));
                    return;
                }
                // A one-line message is shown as an error notification. Longer text is shown in a
                // modal operation-result dialog.
                String[] messages = msg.split(SEPARATOR);
                if (messages.length == 1) {
                    getView().showErrorNotification(msg);
                } else {
                    getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                    OperationResult operationResult = new OperationResult();
                    operationResult.setSuccess(false);
                    operationResult.setMessage(msg);
                    getView().showOperationResult(operationResult);
                }
                return;
            }

        }
        // Resolves the declaration type for the new-record actions, and runs for every operation
        // that reaches this point. It uses the "querytype" custom parameter if the parameter map
        // has a non-null value. Otherwise it takes the first resolved template type, or the second
        // one for "newfss", which then needs at least two resolved types.
        String querytype = (String) Optional.ofNullable(getView().getFormShowParameter().getCustomParams())
                .map(s -> s.get("querytype"))
                .orElseGet(() -> {
                    List<String> templateTypeList = getTemplateTypeList();
                    if ("newfss".equals(evt.getOperateKey())) {
                        return templateTypeList.get(1);
                    } else {
                        return templateTypeList.get(0);
                    }
                });
        // Both new-record actions open the declare page for the resolved type, passing it as the
        // "type" custom parameter. No existing record is given.
        if (NEW.equals(operateKey) || "newfss".equals(evt.getOperateKey())) {
            Map<String, Object> custom = new HashMap<>(16);
            custom.put("type", querytype);
            showDeclarePage(querytype, custom, null, null);
        } else if (EXPORT.equals(operateKey)) {

            // Export works on exactly one distinct record. It resolves the template, logs the
            // action and hands the work to a background job. The file is delivered later in
            // closedCallBack under the "export" action id.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的记录。", "TaxDeclareQueryListPlugin_10", "taxc-bdtaxr", new Object[0]));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录再操作导出。", "TaxDeclareQueryListPlugin_11", "taxc-bdtaxr", new Object[0]));
                return;
            }
            String pk = list.get(0).getPrimaryKeyValue().toString();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "tcvat_nsrxx");
            // The org reference is read from the loaded record, and its id is taken straight away.
            DynamicObject org = obj.getDynamicObject("org");
            Long orgId = org.getLong("id");
            String type = obj.getString("type");
            String billno = obj.getString("billno");
            String orgName = org != null ? org.getString("name") : "";
            // Zero-declare (zerodeclare) records cannot be exported, except for the types
            // qtsf_tysbb and qtsf_fsstysbb, which skip this check.
            if (!"qtsf_tysbb".equals(type) && !"qtsf_fsstysbb".equals(type)) {
                boolean zerodeclare = obj.getBoolean("zerodeclare");
                if (zerodeclare) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前选择的申报表为核定零申报表，不支持引出。", "TaxDeclareQueryListPlugin_12", "taxc-bdtaxr", new Object[0]));
                    return;
                }
            }

            QFilter qFilter = new QFilter("type", "=", type);
            // A type that has rows in bdtaxr_template_main uses TemplateUtils; any other type uses
            // TemplateUtilsOld. The same flag is also passed to the export job.
            boolean isNewTemplate = QueryServiceHelper.exists("bdtaxr_template_main", new QFilter[]{qFilter});
            // The file name starts as the type's display name (or the raw type code when it is
            // unmapped), then "_", then the org name. The month of skssqq in yyyy-MM form is
            // appended below.
            String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type) + "_" + orgName;

            Date date = (Date) obj.get("skssqq");
            Date endDate = (Date) obj.get("skssqz");
            DynamicObject template = null;
            String templateid = obj.getString("templateid");
            // A template id stored on the record is tried first.
            if (StringUtils.isNotEmpty(templateid)) {
                template = isNewTemplate ? TemplateUtils.getTemplateObjectById(type, templateid) : TemplateUtilsOld.getTemplateObjectById(type, templateid);
            }
            // If no template was found by id, the template configured for the org is used. skssqq
            // is passed as both date bounds of that lookup.
            if (template == null && org != null) {
                template = isNewTemplate ?
                        TemplateUtils.getTemplateObjectByConfig(type, org.getString("id"), date, date) :
                        TemplateUtilsOld.getTemplateObjectByConfig(type, org.getString("id"), date, date);
            }

            if (template == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在。", "TaxDeclareQueryListPlugin_13", "taxc-bdtaxr", new Object[0]));
                return;
            }
            // When the record had no template id, the found template's id is used, so the
            // Long.valueOf calls below always get a value.
            if (StringUtils.isEmpty(templateid)) {
                templateid = template.getString("id");
            }
            fileName = fileName + DateUtils.format(date, "yyyy-MM");
            String operateName = ResManager.loadKDString("引出", "TaxDeclareQueryListPlugin_14", "taxc-bdtaxr", new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("编号为%s的申报表,引出成功。", "TaxDeclareQueryListPlugin_15", "taxc-bdtaxr", new Object[0]), billno);
            String taxName = TaxNameUtil.getTaxName(appId);
            // Writes an operation log entry under the tax name of the current app and the
            // "billFormId" custom parameter, before the job is dispatched.
            OperatorDialogUtils.operateDialog(taxName, (String) getView().getFormShowParameter().getCustomParams().get("billFormId"), operateName, operateDescription);
            Long reportId = obj.getLong("id");
            // The request model carries the record id, org, template id, type and number, and both
            // period dates formatted by DateUtils. It is sent to the job as JSON.
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setId(reportId);
            requestModel.setOrgId(orgId);
            requestModel.setTemplateId(Long.valueOf(templateid));
            requestModel.setTemplateType(type);
            requestModel.setTemplateNumber(template.getString("number"));
            requestModel.setSkssqq(DateUtils.format(date));
            requestModel.setSkssqz(DateUtils.format(endDate));
            // The template's metadata map is loaded here from the template id and attached to the
            // request model.
            Map<String, String> metaMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(Long.valueOf(templateid));
            requestModel.setMetaDataMap(metaMap);
            Map<String, String> valMap = null;
            Map<String, EntityField> typeMap = null;
            Map<String, FormulaVo> cellTypeFormulas = null;
            Map<String, Object> params = new HashMap<>(16);
            params.put("requestModel", JsonUtil.toJson(requestModel));
            params.put("fileName", fileName);
            params.put("isNewTemplate", isNewTemplate);
            String taskName = ResManager.loadKDString("数据导出任务", "TaxDeclareQueryListPlugin_42", "taxc-bdtaxr", new Object[0]);
            // Runs DeclareExportTask with the request, file name and template flag. The "export"
            // action id ties the job's completion to the EXPORT branch of closedCallBack.
            JobUtils.dispatch(this.getView(), params, taskName, DeclareExportTask.class.getName(), "export", this.getPluginName(), null);
        } else if (APPLY.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
            billlist.refresh();
        } else if (CANCELAPPLY.equals(operateKey) || INVALID.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
            billlist.refresh();
        } else if (RECTIFY.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            // Correction reports that matching tax payment slips were removed as well. The message
            // stays for 5000 ms, and the list is refreshed.
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功，“未缴款”且“未生成凭证”的税金缴纳单也已同步删除。", "TaxDeclareQueryListPlugin_41", "taxc-bdtaxr", new Object[0]), 5000);
            billlist.refresh();
        } else if (PAY.equals(operateKey)) {
            // Manual pay first asks for the payment date in a non-modal form. Its "payDateConfirm"
            // callback then saves the paid state through pay().
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bdtaxr_paydate_confirm");
            param.getOpenStyle().setShowType(ShowType.NonModal);
            CloseCallBack closeCallBack = new CloseCallBack(this,
                    "payDateConfirm");
            param.setCloseCallBack(closeCallBack);
            getView().showForm(param);
        } else if (CANCELPAY.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
            billlist.refresh();
        } else if (IMPORT.equals(operateKey)) {
            // Opens the import dialog with the resolved template types and source "declare". Its
            // "import" close callback refreshes the list.
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bdtaxr_import_dialog_new");
            parameter.setCloseCallBack(new CloseCallBack(this, "import"));
            parameter.setCustomParam("source", "declare");
            parameter.setCustomParam("templatetypelist", getTemplateTypeList());
            String operateName = ResManager.loadKDString("引入", "TaxDeclareQueryListPlugin_17", "taxc-bdtaxr", new Object[0]);
            String operateDescription = String.format(ResManager.loadKDString("打开引入申报表数据弹窗成功。", "TaxDeclareQueryListPlugin_18", "taxc-bdtaxr", new Object[0]));
            String taxName = TaxNameUtil.getTaxName(appId);
            OperatorDialogUtils.operateDialog(taxName, (String) getView().getFormShowParameter().getCustomParams().get("billFormId"), operateName, operateDescription);
            getView().showForm(parameter);
        } else if (SUBMIT.equals(operateKey) || UNSUBMIT.equals(operateKey) || AUDIT.equals(operateKey) || UNAUDIT.equals(operateKey)) {
            BillList billlist = this.getControl(BILL_LIST);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
            billlist.refresh();
        } else if (VIEWFLOWCHART.equals(operateKey)) {
            // Shows the workflow chart of exactly one distinct record in a new main tab.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "TaxDeclareQueryListPlugin_19", "taxc-bdtaxr", new Object[0]));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持查看多个流程记录，请选择一条申报记录再操作。", "TaxDeclareQueryListPlugin_20", "taxc-bdtaxr", new Object[0]));
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // Any exception from the workflow helper is logged and reported as "document not in a
            // workflow".
            try {
                WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), list.get(0).getPrimaryKeyValue(),
                        openStyle);
            } catch (Exception e) {
                LOGGER.error(ThrowableHelper.toString(e));
                this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "TaxDeclareQueryListPlugin_21", "taxc-bdtaxr", new Object[0]));
                return;
            }
        } else if (VIEWLOG.equals(operateKey)) {
            // Opens the tsate_declare_record list for exactly one distinct record. It passes the
            // record's org id, its type as "types", and skssqq plus skssqz as two yyyy-MM-dd
            // strings.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要查看的记录。", "TaxDeclareQueryListPlugin_19", "taxc-bdtaxr", new Object[0]));
                return;
            }
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            if (collect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据查看日志，请重新选择。", "TaxDeclareQueryListPlugin_22", "taxc-bdtaxr", new Object[0]));
                return;
            }

            Object pkId = list.get(0).getPrimaryKeyValue();
            DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkId, "tcvat_nsrxx");
            if (declare != null) {
                Map<String, Object> customerParams = new HashMap<>();
                String orgId = declare.getDynamicObject("org").getString("id");
                String type = declare.getString("type");
                List<Object> skssq = new ArrayList<>();
                skssq.add(DateUtils.format(declare.getDate("skssqq"), "yyyy-MM-dd"));
                skssq.add(DateUtils.format(declare.getDate("skssqz"), "yyyy-MM-dd"));
                customerParams.put("org", orgId);
                customerParams.put("types", type);
                customerParams.put("skssqq", skssq);
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("tsate_declare_record", false, 0, false);
                showParameter.setOpenStyle(openStyle);
                showParameter.setCustomParams(customerParams);
                this.getView().showForm(showParameter);
            }
        } else if (DIRECT_DECLARE.equals(operateKey)) { //直接申报
            // Direct declare checks every selected record. Eligible ones go into a JSON payload
            // shown in a confirmation dialog, and each rejection adds a line to an error message.
            // Both the confirmation and the errors can appear for the same click.
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "TaxDeclareQueryListPlugin_0", "taxc-bdtaxr", new Object[0]));
                return;
            }
            JSONArray jsonArray = new JSONArray();
            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();
            // Records are loaded from the selected primary keys converted to strings.
            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds, MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {
                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");
                // Checks run in order, and the first one that fails adds the record's single error
                // line. The record must be audited (billstatus "C"), must be in declare status
                // "editing" or "declarefailed", and must be of type zzsybnsr.
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_23", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    continue;
                } else if (!"editing".equals(declare.getString("declarestatus")) && !"declarefailed".equals(declare.getString("declarestatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态未申报或申报失败状态可发送申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_24", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    continue;
                } else {
                    if (!"zzsybnsr".equals(type)) {
                        message.append(String.format(ResManager.loadKDString("暂只支持增值税一般纳税人申报: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_25", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else {
                        // These payload fields are read back in confirmCallBack: sbbid, type,
                        // nsrsbh, orgid, and skssqq and skssqz as yyyy-MM-dd. The job parameters
                        // are built from them.
                        JSONObject customMap = new JSONObject();
                        customMap.put("sbbid", declare.getString("id"));
                        customMap.put("type", declare.getString("type"));
                        customMap.put("nsrsbh", declare.getString("nsrsbh"));
                        customMap.put("orgid", org.getString("id"));
                        Date skssqqDate = declare.getDate("skssqq");
                        customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                        Date skssqzDate = declare.getDate("skssqz");
                        customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                        customMap.put("address", declare.getString("scjydz"));
                        customMap.put(ITEM_KEY, DIRECT_DECLARE);
                        jsonArray.add(customMap);
                    }
                }
            }
            //确认提示
            if (!jsonArray.isEmpty()) {
                // The payload travels inside the confirm dialog, and the callback id is the
                // operation key "directdeclare".
                directDeclareConfirmTips(jsonArray, operateKey, ResManager.loadKDString("发送申报后无法撤销，确定申报吗？", "TaxDeclareQueryListPlugin_26", "taxc-bdtaxr", new Object[0]));
            }
            // 反馈结果
            if (StringUtils.isNotBlank(message.toString())) {
                // Every error line ends with the separator, and String.split drops trailing empty
                // strings. So one rejected record gives a single piece and a plain notification,
                // while two rejected records give two pieces and the modal result dialog.
                String[] messages = message.toString().split(System.getProperty("line.separator"));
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
        } else if (DIRECT_PAY.equals(operateKey)) { //直接缴款

            // Direct pay follows the same pattern as direct declare. The payload entries carry
            // "fastpay" as ITEM_KEY, and the confirmation comes back under the DIRECT_PAY callback
            // id.
            BillList billlist = this.getControl(BILL_LIST);

            ListSelectedRowCollection list = billlist.getSelectedRows();

            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的记录。", "TaxDeclareQueryListPlugin_0", "taxc-bdtaxr", new Object[0]));
                return;
            }

            JSONArray jsonArray = new JSONArray();

            Object[] declarePkIds = list.stream().map(ListSelectedRow::getPrimaryKeyValue).map(Object::toString).toArray();

            DynamicObject[] declareData = BusinessDataServiceHelper.load(declarePkIds, MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
            StringBuilder message = new StringBuilder();
            for (DynamicObject declare : declareData) {

                DynamicObject org = declare.getDynamicObject("org");
                String type = declare.getString("type");
                String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                String skssqq = DateUtils.format(declare.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
                String skssqz = DateUtils.format(declare.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
                String billStatus = declare.getString("billstatus");


                // Pay eligibility, checked in order: audited (billstatus "C"), declare status
                // "declared", pay status "unpaid" or "payfailed", and type zzsybnsr.
                if (!"C".equals(billStatus)) {
                    message.append(String.format(ResManager.loadKDString("已审核的申报表才能提交缴款: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_27", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    continue;
                } else if (!"declared".equals(declare.getString("declarestatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功可发送缴款: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_28", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    continue;
                } else if (!"unpaid".equals(declare.getString("paystatus"))
                        && !"payfailed".equals(declare.getString("paystatus"))) {
                    message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款或缴款失败可发送缴款: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_29", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    continue;
                } else {
                    if (!"zzsybnsr".equals(type)) {
                        message.append(String.format(ResManager.loadKDString("暂只支持增值税一般纳税人申报,%1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_30", "taxc-bdtaxr", new Object[0]), org.getString("name"), skssqq, skssqz, typeName)).append(SEPARATOR);
                    } else {

                        JSONObject customMap = new JSONObject();
                        customMap.put("sbbid", declare.getString("id"));
                        customMap.put("type", declare.getString("type"));
                        customMap.put("nsrsbh", declare.getString("nsrsbh"));
                        customMap.put("orgid", org.getString("id"));
                        Date skssqqDate = declare.getDate("skssqq");
                        customMap.put("skssqq", DateUtils.format(skssqqDate, "yyyy-MM-dd"));
                        Date skssqzDate = declare.getDate("skssqz");
                        customMap.put("skssqz", DateUtils.format(skssqzDate, "yyyy-MM-dd"));
                        customMap.put("address", declare.getString("scjydz"));
                        customMap.put(ITEM_KEY, DIRECT_PAY);
                        jsonArray.add(customMap);
                    }
                }
            }
            //确认提示
            if (!jsonArray.isEmpty()) {
                directDeclareConfirmTips(jsonArray, operateKey, ResManager.loadKDString("发送缴款后无法撤销，确定缴款吗？", "TaxDeclareQueryListPlugin_31", "taxc-bdtaxr", new Object[0]));
            }
            // 反馈结果
            if (StringUtils.isNotBlank(message.toString())) {
                String[] messages = message.toString().split(System.getProperty("line.separator"));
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
        } else if (DEFER_PAY_KEY.equals(operateKey)) { // 申请延期缴款
            // A failed operation, or one with no successful ids, clears the success id list and
            // stops before any dialog opens.
            OperationResult operationResult = evt.getOperationResult();
            if (operationResult != null && (!operationResult.isSuccess() || operationResult.getSuccessPkIds().isEmpty())) {
                operationResult.setSuccessPkIds(Collections.emptyList());
                return;
            }
            BillList billlist = this.getControl(BILL_LIST);
            ListSelectedRowCollection list = billlist.getSelectedRows();
            FormShowParameter parameter = new FormShowParameter();
            // With rows selected, the records are checked and their ids collected for the deferral
            // dialog. With nothing selected, the dialog below opens without any ids.
            if (list != null && !list.isEmpty()) { // 校验
                List<Object> pkIds = Arrays.stream(list.getPrimaryKeyValues()).distinct().collect(Collectors.toList());
                DynamicObject[] declares;
                // For the tcvat app the deferral flag is read per entry
                // (entryentity.deferpayapply1). For other apps it is the header field
                // deferpayapply.
                if ("tcvat".equals(appId)) {
                    declares = BusinessDataServiceHelper.load("tcvat_nsrxx", "id as sbbid,billno,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,entryentity.id,entryentity.deferpayapply1",
                            new QFilter[]{new QFilter("id", "in", pkIds)});
                } else {
                    declares = BusinessDataServiceHelper.load("tcvat_nsrxx", "id as sbbid,billno,org,org.name as orgname,skssqq,skssqz,type,declarestatus,paystatus,deferpayapply",
                            new QFilter[]{new QFilter("id", "in", pkIds)});
                }
                String uniqueKey = null;
                JSONArray jsonArray = new JSONArray();
                StringBuilder message = new StringBuilder();
                StringBuilder fzybhzMessage = new StringBuilder();
                List<Long> sbbid = new ArrayList<>();
                for (DynamicObject declare : declares) {

                    String orgId = declare.getDynamicObject("org").getString("id");
                    String skssqq = declare.getString("skssqq");
                    String skssqz = declare.getString("skssqz");
                    String payStatus = declare.getString("paystatus");
                    String type = declare.getString("type");
                    String orgname = declare.getDynamicObject("org").getString("name");
                    String typeName = TemplateTypeConstant.getNsrtypemap().get(type);
                    //获取当前申报表所有分录 id
                    if (declare.getDynamicObjectType().getProperties().containsKey("entryentity")) {
                        // Entry ids are collected only when the loaded record type has an
                        // "entryentity" property. They are what the tcvat app passes to the
                        // dialog.
                        sbbid.addAll(declare.getDynamicObjectCollection("entryentity").stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
                    }

                    // OrgUtils.getfzybqyMessage appends to the shared fzybhzMessage builder. It is
                    // called for every record before the status checks, so rejected records can
                    // add text as well.
                    OrgUtils.getfzybqyMessage(type, orgId, DateUtils.format(declare.getDate("skssqq")), DateUtils.format(declare.getDate("skssqz")), fzybhzMessage);
                    if (!"declared".equals(declare.getString("declarestatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有申报状态为申报成功的数据可申请缓缴: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_32", "taxc-bdtaxr", new Object[0]), orgname, skssqq, skssqz, typeName)).append(SEPARATOR);
                        continue;
                    } else if (!"unpaid".equals(payStatus) && !StringUtils.isBlank(declare.getString("paystatus"))) {
                        message.append(String.format(ResManager.loadKDString("只有缴款状态为未缴款的数据可申请缓缴: %1$s %2$s 至 %3$s %4$s不符合条件。", "TaxDeclareQueryListPlugin_33", "taxc-bdtaxr", new Object[0]), orgname, skssqq, skssqz, typeName)).append(SEPARATOR);
                        continue;
                    } else {
                        // All accepted records must share the same org and period. The key is the
                        // org id followed by skssqq and skssqz, for example "100" + "A" + "B"
                        // gives "100AB". The first mismatch shows a tip and abandons the whole
                        // action.
                        if (uniqueKey == null) {
                            uniqueKey = orgId + skssqq + skssqz;
                        } else {
                            if (!uniqueKey.equals(orgId + skssqq + skssqz)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择组织、所属税期相同的申报记录。", "TaxDeclareQueryListPlugin_34", "taxc-bdtaxr", new Object[0]));
                                return;
                            }
                        }
                        String billno = declare.getString("billno");

                        String nsrtype = declare.getString("type");
                        // An operation log entry is written only for types starting with "zzs" or
                        // "qysds". It is tagged with that prefix and the type's declare page.
                        if (StringUtils.trimToEmpty(nsrtype).startsWith("zzs")) {
                            OperatorDialogUtils.operateDialog("zzs", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(), ResManager.loadKDString("申请缓缴", "TaxDeclareQueryListPlugin_35", "taxc-bdtaxr", new Object[0]), String.format(ResManager.loadKDString("编码为%s的缴款表申请缓缴", "TaxDeclareQueryListPlugin_36", "taxc-bdtaxr", new Object[0]), billno));
                        } else if (StringUtils.trimToEmpty(nsrtype).startsWith("qysds")) {
                            OperatorDialogUtils.operateDialog("qysds", TemplateEnum.getEnumByDeclareType(nsrtype).getDeclarePage(), ResManager.loadKDString("申请缓缴", "TaxDeclareQueryListPlugin_35", "taxc-bdtaxr", new Object[0]), String.format(ResManager.loadKDString("编码为%s的缴款表申请缓缴", "TaxDeclareQueryListPlugin_36", "taxc-bdtaxr", new Object[0]), billno));
                        }
                    }
                }
                // 反馈结果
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
                }

                // 传递申报表id
                if ("tcvat".equals(appId)) {
                    parameter.setCustomParam("sbbEntryIds", sbbid);
                } else {
                    sbbid = Arrays.stream(declares).map(e -> e.getLong("id")).collect(Collectors.toList());
                    parameter.setCustomParam("sbbIds", sbbid);
                }

                // A non-blank fzybhz text is shown as a confirmation first. The ids travel in the
                // payload under "sbbIds" even when they are entry ids, and confirmCallBack maps
                // them back to the right parameter by app id before opening the dialog.
                if (StringUtils.isNotBlank(fzybhzMessage.toString())) {
                    JSONObject customMap = new JSONObject();
                    customMap.put("sbbIds", sbbid);
                    jsonArray.add(customMap);
                    directDeclareConfirmTips(jsonArray, operateKey, fzybhzMessage.toString());
                    return;
                }
            }
            // The deferral dialog's "applydeferpay" close callback refreshes the list and shows
            // any text the dialog returns.
            parameter.setFormId("bdtaxr_deferpay_dialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this,
                    "applydeferpay");
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);

        }
    }

    /**
     * 列表超链接点击事件 控制列表中数据的跳转交互。
     *
     * @param args
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link behaviour is always cancelled, and the clicked column decides where to
        // go. Nothing happens when no row is current.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            return;
        }
        if ("taxrefundstatus".equals(args.getFieldName())) {
            Map<String, Object> paramMap = new HashMap();
            // A refund status of "ysq", "zyts" or "yts" opens the refund application list,
            // filtered by the record's org id, skssqq and skssqz. Any other status opens the
            // refund result form for this record in a modal window.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_zzs_declare_list");
            if ("ysq".equals(object.getString("taxrefundstatus")) || "zyts".equals(object.getString("taxrefundstatus")) || "yts".equals(object.getString("taxrefundstatus"))) {
                paramMap.put("orgid", object.getDynamicObject("org").getString("id"));
                paramMap.put("skssqq", object.getString("skssqq"));
                paramMap.put("skssqz", object.getString("skssqz"));
                PageShowCommon.showBillList(ShowType.MainNewTabPage, "tcvat_tax_refund_apply", this.getView(), paramMap);
            } else {
                paramMap.put("sbbid", currentSelectedRowInfo.getPrimaryKeyValue().toString());
                PageShowCommon.showForm(ShowType.Modal, "tcvat_taxrefund_result_de", this.getView(), paramMap, this);
            }
        } else if ("riskcontent".equals(args.getFieldName())) {
            // The risk column opens the risk dialog for the clicked record.
            DeclareUtils.showRiskDialog(currentSelectedRowInfo.getPrimaryKeyValue().toString(), this.getView());
        } else {
            // Any other link opens the record's declare page by its primary key.
            DeclarePageOpenHelper.linkDeclarePageByPkId(this.getView(), currentSelectedRowInfo.getPrimaryKeyValue());
        }

    }

    /**
     * 转换列表值
     *
     * @param e
     */
    public void packageData(PackageDataEvent e) {
        // Sets how each cell is displayed. The stored row data is left unchanged.
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String type = data.getString("type");
        if ("type".equals(columnDesc.getKey())) {
            //申报类型
            e.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
        } else if ("skssqq".equals(columnDesc.getKey())) {
            //所属税期
            String date = DateUtils.getStartToEndDate(data.getDate("skssqq"), data.getDate("skssqz"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        } else if ("startdate".equals(columnDesc.getKey())) {
            try {
                // The startdate column shows the entry's start-to-end range. Any exception, such
                // as a row without these entry fields, leaves the cell's value as it was.
                String date = DateUtils.getStartToEndDate(data.getDate("entryentity.startdate"), data.getDate("entryentity.enddate"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
                e.setFormatValue(date);
            } catch (Exception exception) {
                ;
            }
        } else if ("riskcontent".equals(columnDesc.getKey())) {
            //风险提示
            if ("normal".equals(e.getFormatValue())) {
                e.getNoLinkKey().add("riskcontent");
            }
        }
        // This check is separate from the chain above. It removes the refund-status link when the
        // displayed value is "--" or "wsq".
        if ("taxrefundstatus".equals(columnDesc.getKey()) && ("--".equals(e.getFormatValue()) || "wsq".equals(e.getFormatValue()))) {
            //退税状态为--或者wsq时不显示超链接
            e.getNoLinkKey().add("taxrefundstatus");
        }
    }

    /**
     * Decides which template types this list works with, in priority order. The "taxtype" custom
     * parameter wins outright. Otherwise the types come from the app id, and if that app has no
     * enum entry, every known type is used.
     */
    private List<String> getTemplateTypeList() {
        String taxtype = (String) this.getView().getFormShowParameter().getCustomParam("taxtype");
        String querytype = (String) this.getView().getFormShowParameter().getCustomParam("querytype");
        if (EmptyCheckUtils.isNotEmpty(taxtype)) {
            // Comma-separated types with spaces trimmed; for example "a, b" gives [a, b].
            return Arrays.stream(taxtype.split(",")).map(String::trim).collect(Collectors.toList());
        }

        String appId = this.getView().getFormShowParameter().getAppId();

        // An empty app id is replaced by the "appid" custom parameter. In that case the querytype
        // mappings below are not applied.
        if (EmptyCheckUtils.isEmpty(appId)) {
            LOGGER.info("taxDeclareQueryParams --- appid: {}", appId);
            appId = (String) this.getView().getFormShowParameter().getCustomParam("appid");
        } else if ("qysdsjb".equals(querytype)) {
            appId = "tccit_yj";
        } else if ("qysdsnb".equals(querytype)) {
            appId = "tccit_hj";
        } else if ("lat".equals(querytype)) {
            appId = "tcret_lat";
        }

        LOGGER.info("taxDeclareQueryParams --- taxtype: {}, appid: {}", taxtype, appId);

        // An app id found in TaxTypeEnum yields that enum's template list. Otherwise all keys of
        // the type-to-name map are returned.
        TaxTypeEnum taxTypeEnum = TaxTypeEnum.valueOfAppId(appId);
        if (taxTypeEnum != null) {
            return Stream.of(taxTypeEnum.getTemplates()).collect(Collectors.toList());
        } else {
            return new ArrayList<>(TemplateTypeConstant.getNsrtypemap().keySet());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        // Dispatches on the action id given when each dialog or job was opened.
        String actionId = closedCallBackEvent.getActionId();
        // Import and deferral both refresh the list. Deferral also shows the dialog's return
        // value, which must be a String, as a success notice.
        if (actionId.equals("import") || "applydeferpay".equals(actionId)) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST);
            billList.refresh();
            if ("applydeferpay".equals(actionId)) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    this.getView().showSuccessNotification((String) returnData);
                }
            }
        } else if (actionId.equals("payDateConfirm")) {
            // A null return means no payment date was chosen, and nothing is saved.
            Date payDate = (Date) closedCallBackEvent.getReturnData();
            if (payDate == null) {
                return;
            }
            // The selection is read again at close time, so it must still hold the records the
            // user meant to pay. They are reloaded with all main fields plus the entry flag
            // deferpayapply1.
            BillList billList = (BillList) this.getView().getControl(BILL_LIST);
            ListSelectedRowCollection list = billList.getSelectedRows();
            Object[] pkIds = list.getPrimaryKeyValues();
            DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING + ",entryentity.deferpayapply1",
                    new QFilter[]{new QFilter("id", "in", pkIds)});
            pay(billList, declares, payDate);
        } else if (EXPORT.equals(actionId)) {
            // For export, the job's return data is a map whose "taskinfo" entry is a serialized
            // TaskInfo. The file is offered only after the task reports that it has ended.
            if (EmptyCheckUtils.isNotEmpty(closedCallBackEvent.getReturnData())) {
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof Map) {
                    Map<String, Object> result = (Map<String, Object>) returnData;
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            Map<String, Object> customs = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                            // The task's data map holds "templateHtml", which is used as a
                            // file-service path, and "fileName".
                            String templateHtml = (String) customs.get("templateHtml");
                            String fileName = (String) customs.get("fileName");
                            if (templateHtml != null && !"".equals(templateHtml)) {
                                try {
                                    // The generated file is streamed from the attachment file
                                    // service into the temporary file cache as fileName plus
                                    // ".xlsx". The resulting URL gets a permission entry for this
                                    // app and list entity, then opens in the browser.
                                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                                    InputStream in = fileService.getInputStream(templateHtml);
                                    String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", in, 5000);
                                    String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                                    String entityNum = ((IListView) this.getView()).getBillFormId();
                                    PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
                                    this.getView().openUrl(urls);
                                } catch (Exception e) {
                                    // Any failure in that chain is rethrown as a business
                                    // exception that wraps the cause.
                                    throw new KDBizException(e, new ErrorCode("", e.toString()), new Object[0]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks each given record as manually paid with the chosen date, and records the current user
     * as modifier and payer. It then saves them, tells DeferPayApplyService.manualPay their ids
     * and fires the main-table change event for the PAY operation. Empty or null input does
     * nothing.
     */
    private void pay(BillList billlist, DynamicObject[] declares, Date payDate) {
        if (declares != null && declares.length > 0) {
            List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
            getView().getFormShowParameter().getAppId();
            for (DynamicObject declare : declares) {
                declare.set("paystatus", "paid");
                declare.set("modifytime", new Date());
                declare.set("modifier", RequestContext.get().getUserId());
                // Payment type "0" is written for this manual path.
                declare.set("paytype", "0");
                declare.set("paydate", payDate);
                declare.set("payer", RequestContext.get().getUserId());
                modifyDynamicObjects.add(declare);
            }
            if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                // The save runs before the service call and before the change event, so both run
                // after the paid values are stored.
                SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[0]));
                List<Long> sbbIds = modifyDynamicObjects.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
                DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualPay", new Object[]{sbbIds});
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
                billlist.refresh();
                calcElement(modifyDynamicObjects, PAY);

                //触发申报主表的缴款变更事件
                if (EmptyCheckUtils.isNotEmpty(modifyDynamicObjects)) {
                    DynamicObject[] saveObjects = modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]);
                    DeclareMainServiceHelper.fireModel2DeclareMainChangeEvent(saveObjects, DeclareOperationEnum.getEnumByKey(PAY));
                }

            }
        }
    }

    private void directDeclareConfirmTips(JSONArray jSONArray, String key, String msg) {
        // Shows an OK/Cancel confirmation whose callback id is the given key. The buttons are
        // labelled "cancel" and "confirm". The JSON payload is attached as the dialog's custom
        // value and read back through getCustomVaule in confirmCallBack.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TaxDeclareQueryListPlugin_37", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "TaxDeclareQueryListPlugin_8", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        getView().showConfirm(msg, "", options,
                ConfirmTypes.Save, confirmCallBacks,
                btnNameMaps, JSONArray.toJSONString(jSONArray));
    }


    /**
     * Handles the answers to every confirmation raised in this class. Each branch acts only on
     * Yes, and each other answer does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String appId = getView().getFormShowParameter().getAppId();
        // Accepting a pay confirmation opens the same payment-date form as the pay operation.
        if (PAY.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bdtaxr_paydate_confirm");
                param.getOpenStyle().setShowType(ShowType.NonModal);
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        "payDateConfirm");
                param.setCloseCallBack(closeCallBack);
                getView().showForm(param);
            }
        }
        if (APPLY.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The "fzybhz" confirmation marks the currently selected records as declared by
                // hand: declaretype "0", with sbrq, declarer and modifier set to now and the
                // current user. Their pay status is set first by setPayStatus.
                BillList billlist = this.getControl(BILL_LIST);
                ListSelectedRowCollection list = billlist.getSelectedRows();
                Object[] pkIds = list.getPrimaryKeyValues();
                DynamicObject[] declares = BusinessDataServiceHelper.load("tcvat_nsrxx", DeclareConstant.ENTITY_MAIN_ALL_FIELD_STRING,
                        new QFilter[]{new QFilter("id", "in", pkIds)});
                if (declares != null && declares.length > 0) {
                    List<DynamicObject> modifyDynamicObjects = new ArrayList<>(declares.length);
                    for (DynamicObject declare : declares) {
                        BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                        setPayStatus(bqybtse, declare, appId);
                        declare.set("declarestatus", "declared");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("declaretype", "0");
                        declare.set("sbrq", new Date());
                        declare.set("declarer", RequestContext.get().getUserId());
                        modifyDynamicObjects.add(declare);
                    }
                    if (!CollectionUtils.isEmpty(modifyDynamicObjects)) {
                        // Records that setPayStatus just marked "nopay" are left out. Only the
                        // remaining ids go to DeferPayApplyService.manualDeclare, which is called
                        // before the records are saved.
                        List<Long> sbbIds = modifyDynamicObjects.stream().filter(d -> !"nopay".equals(d.getString("paystatus"))).map(d -> d.getLong("id")).collect(Collectors.toList());
                        DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{sbbIds});
                        SaveServiceHelper.save(modifyDynamicObjects.toArray(new DynamicObject[modifyDynamicObjects.size()]));
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxDeclareQueryListPlugin_16", "taxc-bdtaxr", new Object[0]));
                        billlist.refresh();
                    }
                }

            }
        }
        // 传递参数
        if (DEFER_PAY_KEY.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The payload is the array built in afterDoOperation, and only its first element
                // is read. Its "sbbIds" holds entry ids for tcvat and header ids otherwise, which
                // is why the parameter name is chosen by app id here.
                String customVaule = event.getCustomVaule();
                JSONArray.parseArray(customVaule);
                JSONArray customMaps = JSONArray.parseArray(customVaule);
                JSONObject customMap = (JSONObject) customMaps.get(0);
                List<Long> sbbid = (List) customMap.get("sbbIds");
                FormShowParameter parameter = new FormShowParameter();
                if ("tcvat".equals(appId)) {
                    parameter.setCustomParam("sbbEntryIds", sbbid);
                } else {
                    parameter.setCustomParam("sbbIds", sbbid);
                }
                parameter.setFormId("bdtaxr_deferpay_dialog");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, DEFER_PAY_KEY);
                parameter.setCloseCallBack(closeCallBack);
                getView().showForm(parameter);
            }
        }
        // Each payload entry becomes one background job, handled on its own. A failure is logged
        // and shown, the list is refreshed, and the loop moves on to the next entry.
        if (DIRECT_DECLARE.equals(event.getCallBackId()) || DIRECT_PAY.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                String customVaule = event.getCustomVaule();
                JSONArray.parseArray(customVaule);
                JSONArray customMaps = JSONArray.parseArray(customVaule);

                for (Object obj : customMaps) {
                    JSONObject customMap = (JSONObject) obj;
                    String sbbid = customMap.getString("sbbid");
                    String type = customMap.getString("type");
                    // 组装任务参数
                    Map<String, Object> paramMap = new HashMap<>();
                    // Every job gets a fresh 32-character message id, a UUID with its dashes
                    // removed. "transrc" is "directdeclare" for both declare and pay; only
                    // "operationType" tells them apart.
                    paramMap.put("messageId", UUID.randomUUID().toString().replaceAll("-", ""));
                    paramMap.put("transrc", DIRECT_DECLARE);
                    paramMap.put("businessId", sbbid);
                    paramMap.put("type", type);
                    String skssqq = customMap.getString("skssqq");
                    String skssqz = customMap.getString("skssqz");
                    paramMap.put("skssqq", skssqq);
                    paramMap.put("skssqz", skssqz);
                    paramMap.put("nsrsbh", customMap.getString("nsrsbh"));
                    //指定申报/缴款的操作类型
                    if (DIRECT_DECLARE.equals(event.getCallBackId())) {
                        paramMap.put("operationType", "declare");
                    } else if (DIRECT_PAY.equals(event.getCallBackId())) {
                        paramMap.put("operationType", "fastpay");
                    }
                    // The area number is looked up from nsrsbh and sent as "sbdq" only when it is
                    // not blank.
                    String dqdm = CommonInfoUtil.getAreaInfo(paramMap.get("nsrsbh").toString(), "number");
                    if (StringUtils.isNotBlank(dqdm)) {
                        paramMap.put("sbdq", dqdm);
                    }
                    try {
                        DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid), "tcvat_nsrxx");
                        if (DIRECT_DECLARE.equals(event.getCallBackId())) {
                            // The record is set to "declaring", and a tsate_declare_record row
                            // with execute type "1" is created. That row's id goes into the job
                            // parameters. The status is saved before the job is submitted.
                            declare.set("declarestatus", "declaring");
                            DynamicObject[] recordLog = assembleDeclareRecord(customMap.getLong("orgid"), type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), "1");
                            DynamicObject recordObj = recordLog[0];
                            paramMap.put("id", recordObj.getLong("id"));
                            SaveServiceHelper.save(new DynamicObject[]{declare});
                            paramMap.put("key", event.getCallBackId());
                            kd.taxc.bdtaxr.common.util.JobUtils.submitJob(paramMap);
                            this.getView().showSuccessNotification(ResManager.loadKDString("开始申报！", "TaxDeclareQueryListPlugin_38", "taxc-bdtaxr", new Object[0]));
                        } else if (DIRECT_PAY.equals(event.getCallBackId())) {
                            // Pay works the same way: status "paying", execute type "2", the
                            // record saved before the job is submitted. It also sends a PAY
                            // message carrying the date from the record's pay record row, which
                            // may be null.
                            declare.set("paystatus", "paying");
                            DynamicObject[] recordLog = assembleDeclareRecord(customMap.getLong("orgid"), type, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), "2");
                            DynamicObject recordObj = recordLog[0];
                            paramMap.put("id", recordObj.getLong("id"));
                            SaveServiceHelper.save(new DynamicObject[]{declare});
                            paramMap.put("key", event.getCallBackId());
                            kd.taxc.bdtaxr.common.util.JobUtils.submitJob(paramMap);
                            this.getView().showSuccessNotification(ResManager.loadKDString("开始缴款！", "TaxDeclareQueryListPlugin_39", "taxc-bdtaxr", new Object[0]));

                            DeclareMQSender.sendMQ(declare, getPayDate(declare), DeclareMQType.PAY.name(), DIRECT_PAY);
                        }
                        BillList billlist = this.getControl(BILL_LIST);
                        billlist.refresh();
                    } catch (Exception e) {
                        LOGGER.error("invokeBizSerivce error:" + e);
                        this.getView().showErrorNotification(ResManager.loadKDString("操作失败", "TaxDeclareQueryListPlugin_9", "taxc-bdtaxr", new Object[0]) + e.getMessage());
                        BillList billlist = this.getControl(BILL_LIST);
                        billlist.refresh();
                    }
                }
            }
        }
        if (INVALID.equals(event.getCallBackId()) || RECTIFY.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // Accepting the void or correction prompt opens the reason-input form. Its caption
                // is "void declaration" or "correct declaration", its inputType is the callback
                // id, and its pkid is the first selected key; beforeDoOperation already made sure
                // only one distinct record was selected.
                Map<String, Object> customParams = new HashMap<>();
                String keyStr = INVALID.equals(event.getCallBackId()) ? ResManager.loadKDString("作废", "TaxDeclareQueryListPlugin_1", "taxc-bdtaxr", new Object[0]) : ResManager.loadKDString("更正", "TaxDeclareQueryListPlugin_2", "taxc-bdtaxr", new Object[0]);
                customParams.put("customCaption", String.format(ResManager.loadKDString("%s申报", "TaxDeclareQueryListPlugin_40", "taxc-bdtaxr", new Object[0]), keyStr));
                customParams.put("inputType", event.getCallBackId());
                BillList billlist = this.getControl(BILL_LIST);
                ListSelectedRowCollection list = billlist.getSelectedRows();
                Object[] pkIds = list.getPrimaryKeyValues();
                customParams.put("pkid", pkIds[0]);
                PageShowCommon.showForm(ShowType.Modal, "bdtaxr_declare_msg_input", this.getView(), customParams, this);
            }
        }
    }

    /**
     * Chooses between the editable declare page and the read-only view page for a type, then opens
     * it in a new main tab. The caller here passes a null status and a null object, so it always
     * gets the editable page.
     */
    private void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        FormShowParameter param = new FormShowParameter();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(type);
        String datatype = object != null ? object.getString("datatype") : null;
        String billstatus = object != null ? object.getString("billstatus") : null;
        // ccxws has three cases. A record that is not declared and has a datatype other than "2"
        // opens the declare page. Datatype "2" with billstatus "A" opens the import editor.
        // Anything else opens the view page.
        if ("ccxws".equals(type)) {
            if (!"declared".equals(declarestatus) && !"2".equals(datatype)) {
                param.setFormId(templateEnum.getDeclarePage());
            } else if ("2".equals(datatype) && "A".equals(billstatus)) {
                param.setFormId("tcret_declare_import_edit");
            } else {
                param.setFormId(templateEnum.getDeclareShowPage());
                param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
            }
        } else if ("declared".equals(declarestatus)) {
            // Other declared types open the view page, whose caption is the type name plus the
            // declared suffix. The record's request data is copied into the custom parameters.
            param.setFormId(templateEnum.getDeclareShowPage());
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());

            DeclareCustomParamsHelper.setDeclareRequestData(object, customParams);
        } else {
            param.setFormId(templateEnum.getDeclarePage());
        }
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(param);
    }

    /**
     * Creates a tsate_declare_record row for a direct declare (executeType "1") or direct pay
     * ("2"), with execute status "1" and billstatus "C". It is saved once, numbered by the code
     * rule service from the saved object, and saved again. The result of the second save is
     * returned, and callers use its first element's id.
     */
    private static DynamicObject[] assembleDeclareRecord(Long orgId, String type, Date skssqq, Date skssqz, String executeType) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tsate_declare_record");
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        dynamicObject.set("org", orgId);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", RequestContext.get().getUserId());
        dynamicObject.set("executestatus", "1");
        dynamicObject.set("skssqz", skssqz);
        dynamicObject.set("type", type);
        dynamicObject.set("billstatus", "C");
        dynamicObject.set("executetype", executeType);
        DynamicObject[] objs = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        dynamicObject = objs[0];
        // The number is requested only after the first save, so the code rule sees the stored
        // object.
        String number = codeRuleService.getNumber("tsate_declare_record", dynamicObject, null);
        dynamicObject.set("billno", number);
        return SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    private void calcElement(List<DynamicObject> modifyDynamicObjects, String act) {
    }


    /**
     * Returns the paydate from the bdtaxr_pay_record row whose sbbid matches the record id, or
     * null when no row exists.
     */
    private static Date getPayDate(DynamicObject modifyob) {
        DynamicObject obj = QueryServiceHelper.queryOne("bdtaxr_pay_record", "paydate", new QFilter[]{new QFilter("sbbid", "=", modifyob.getString("id"))});

        return null == obj ? null : obj.getDate("paydate");
    }


    /**
     * Sets paystatus to "nopay" when the amount owed is small enough. Otherwise the field keeps
     * whatever value it had.
     */
    public static void setPayStatus(BigDecimal bqybtse, DynamicObject declare, String appId) {
        String type = declare.getString("type");
        String declareAppId = getAppId(type, appId);
        if ("tcvat".equals(declareAppId) || "tccit".equals(declareAppId)
                || "szys_a".equals(type) || "szys_b".equals(type)) {
            // For tcvat, tccit, or types szys_a and szys_b, the threshold is one. For example,
            // bqybtse 0.80 or 1.00 gives "nopay", and 1.01 leaves the status unchanged.
            if (BigDecimal.ONE.compareTo(bqybtse) >= 0) {
                declare.set("paystatus", "nopay");
            }
        } else if ("tcret".equals(declareAppId)) {

            // For tcret, entries are grouped by taxtype and each group's ybse is summed. The
            // record becomes "nopay" only when every group sums to one or less. Example: sums 0.5
            // and 3 leave the status unchanged, and a record with no entries becomes "nopay".
            DynamicObjectCollection entryentity = declare.getDynamicObjectCollection("entryentity");
            Map<String, List<DynamicObject>> taxtypeMap = entryentity.stream().collect(Collectors.groupingBy(o -> o.getString("taxtype")));

            boolean allLessOne = true;

            for (List<DynamicObject> datums : taxtypeMap.values()) {
                BigDecimal ybse = datums.stream().map(o -> o.getBigDecimal("ybse")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

                allLessOne = allLessOne && BigDecimal.ONE.compareTo(ybse) >= 0;
            }

            if (allLessOne) {
                declare.set("paystatus", "nopay");
            }
        } else if (BigDecimal.ZERO.compareTo(bqybtse) >= 0) {

            declare.set("paystatus", "nopay");
        }
    }

    /**
     * Only the "tam" app is remapped. It becomes the app of the first TaxTypeEnum, other than tam
     * and tsate, whose templates include the declaration type, or stays "tam" if none does.
     */
    private static String getAppId(String declareType, String appId) {
        if ("tam".equals(appId)) {
            appId = Arrays.stream(TaxTypeEnum.values())
                    .filter(e -> Arrays.asList(e.getTemplates()).contains(declareType) &&
                            !"tam".equals(e.getAppId()) &&
                            !"tsate".equals(e.getAppId()))
                    .map(TaxTypeEnum::getAppId)
                    .findFirst()
                    .orElse(appId);
            // The part from the first underscore on is removed, so tccit_yj becomes tccit and
            // matches the checks in setPayStatus.
            if (appId.contains("_")) {
                appId = appId.substring(0, appId.indexOf("_"));
            }
        }
        return appId;
    }
}
