package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceHandler;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.MutexMappingEnum;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.multideclarelist.MultiDeclareUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 统一申报编辑界面动态表单插件
 *
 */
public class UnifiedDeclareReportEditPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(UnifiedDeclareReportEditPlugin.class);

    /**
     * Localised separator placed between the generic failure text and the wrapped business
     * exception message in save and rangeCalc.
     */
    private static final String COMMA = ResManager.loadKDString("，", "AbstractDeclareReportPluginNew_39", "taxc-bdtaxr", new Object[0]);

    /**
     * Custom-parameter key for the organisation id; its presence together with both period
     * parameters decides which load path afterCreateNewData takes.
     */
    private static final String ORGID_KEY = "orgid";


    /**
     * Key of the container control that every child declaration page is opened into with
     * ShowType.InContainer.
     */
    private static final String CONTENT_TAB = "tabcontent";
    /**
     * Page-cache key holding the declaration main record id as text; the edit lock, print and the
     * other locked operations all read it, and save rewrites it after a successful save.
     */
    private static final String SBBID = "cache_sbbid";
    /**
     * Page-cache key for the bill number used in operation-log descriptions; showInnerPage
     * generates one only when this entry is blank.
     */
    private static final String BILLNO = "billno";
    //编辑
    private static final String EDIT_KEY = "edit";
    //保存
    private static final String SAVE_KEY = "save";
    //取消
    private static final String CANCEL_KEY = "cancel";
    //提交
    private static final String SUBMIT_KEY = "submit";
    //撤销提交
    private static final String UNSUBMIT_KEY = "unsubmit";
    //重置报表
    private static final String RECALC_KEY = "recalc";
    private static final String VIEW_DRAFT_KEY = "viewdraft";
    private static final String AUDIT_KEY = "audit";
    private static final String UNAUDIT_KEY = "unaudit";
    private static final String REGETDATA_KEY = "regetdata";
    private static final String CLOSE_KEY = "close";

    /**
     * Operation key for one-click generation; it is shown only in edit mode and is one of the keys
     * checked against another user's lock before it runs.
     */
    private static final String ONE_KEY_GENERATE = "onekeygenerate";

    /**
     * When this custom parameter is present alongside org and period, afterCreateNewData hands the
     * whole load to the service's loadFromOtherPage instead of the hyperlink path.
     */
    private static final String CREATESBB = "createsbb";

    private static final String ORG = "org";
    private static final String BILL_STATUS = "cache_billstatus";
    /**
     * Callback id of the three-button dialog shown for imported data (datatype "2") on non-"yhs"
     * template types; confirmCallBack branches on it to delete and recalculate, modify or close.
     */
    private static final String CALLBACKID_MOD = "modifyOrDelete";
    /**
     * Callback id of the two-button dialog used for the "yhs" template type; confirmCallBack
     * matches the same text as a literal case label.
     */
    private static final String CALLBACKID_MODIFY = "callback_modify";

    /**
     * Operation value that puts the child page into editable mode; it is also sent as the request
     * model's operation.
     */
    private static final String EDIT = "edit";
    /**
     * Operation value for read-only display; setBtnStatus applies the status-driven button layout
     * only when the operation equals this value.
     */
    private static final String VIEW = "read";


    /**
     * Second toolbar whose item clicks are listened to; setBtnStatus hides it completely when the
     * page was opened by a workflow.
     */
    private static final String TOOL_BAR_DECLARE = "toolbarapdeclare";

    /**
     * Reassigned from DeclareReportFactory for the current template type by showInnerPage,
     * getUniKey, rangeCalc, getModelId and getDeclareMainQueryParams, so it always reflects
     * whichever of these ran last.
     */
    private DeclareReportService declareReportService;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Both toolbars are registered, so beforeItemClick (locking) and itemClick (cancel) fire
        // for buttons on either bar.
        final String BAR_KEY = "toolbarap";
        this.addItemClickListeners(BAR_KEY, TOOL_BAR_DECLARE);
    }

    /**
     * Starts with every action button hidden; later calls to setBtnStatus or operationSbb show
     * only the buttons that fit the loaded record's state.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //初始化申报表编辑页面已经生成的按钮
        getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE, AUDIT_KEY, RECALC_KEY, REGETDATA_KEY);
        //判断是否通过流程打开申报表页面
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The workflow flag is copied into the model only when the caller passed it and the model
        // actually defines the property; openDeclarePage later reads this model value to force
        // read-only display.
        if (customParams.get("checkisopenbyworkflow") != null && getModel().getProperty("checkisopenbyworkflow") != null) {
            getModel().setValue("checkisopenbyworkflow", true);
        }
        //前置处理
        beforeInit();
        //1、判断是否携带参数 ---- 纳税申报页面跳转过来，直接调用子页面初始化数据，避免默认打开上一次查询组织
        if (customParams.get(ORGID_KEY) != null && customParams.get("skssqq") != null && customParams.get("skssqz") != null) {
            // Full org and period parameters plus createsbb mean a new report is being generated
            // from another page, so loading is left entirely to the service.
            if (customParams.get(CREATESBB) != null) {//新表单生成申报表使用场景
                loadFromOtherPage(customParams);
            } else {
                // The service prepares parameters first (for example the template type) because
                // loadFromHyperLinkClick and getTemplateType depend on what it sets up.
                beforeLoadFromHyperLinkClick(customParams);
                //消息、邮件、纳税申报列表跳转，不使用当前默认组织与期间
                loadFromHyperLinkClick(customParams);
            }
        } else {
            // Without a complete org and both period parameters, the screen falls back to the
            // default-organisation path and the service's initial period.
            loadFromDeclareMenu();
        }
    }

    /**
     * 从链接点击过来的前置处理，例如准备后续获取申报数据的关键参数（如templatetype）
     *
     * @param customParams
     */
    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
        getUnifiedDeclareReportEditService().beforeLoadFromHyperLinkClick(customParams);
    }

    private void loadFromDeclareMenu() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The org id arrives as text; a non-blank value that is not numeric makes Long.parseLong
        // throw before any page is opened.
        String paramOrg = (String) customParams.get("orgid");
        // 优先使用URL传过来的orgId
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        // setDefaultOrg can return null, which leads to the "no available tax organisation"
        // notification in the else branch below.
        Long orgid = setDefaultOrg(customParams, org);
        // A true result from the service's organisation check stops loading here, leaving the
        // container empty.
        if (checkNcpOrgConfig(orgid)) {
            return;
        }
        if (orgid != null) {
            // Order matters: initPeriod fills skssqq and skssqz on the data entity,
            // beforeOpenInnerPage reads them back to open the child page, and init runs only
            // afterwards.
            initPeriod(String.valueOf(orgid), customParams);
            beforeOpenInnerPage(String.valueOf(orgid));
            init();
        } else {
            getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "UnifiedDeclareReportEditPlugin_0", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * Returns the service's verdict unchanged; loadFromDeclareMenu treats true as "stop loading".
     */
    protected boolean checkNcpOrgConfig(Long orgid) {
        return getUnifiedDeclareReportEditService().checkNcpOrgConfig(orgid);
    }

    /**
     * 设置默认组织
     *
     * @param customParams
     * @param org
     * @return
     */
    @SuppressWarnings("unchecked")
    public Long setDefaultOrg(Map<String, Object> customParams, long org) {
        // The current user id is passed so OrgCheckUtil can choose a default organisation for that
        // user; the service's isDefaultOrg decides whether that path or getCustomOrg is used.
        long currUserId = RequestContext.get().getCurrUserId();
        return isDefaultOrg() ? OrgCheckUtil.setDefaultOrg(org, currUserId, this.getView()) : getCustomOrg(customParams);
    }

    /**
     * 在页面打开前做参数检验
     *
     * @return
     */
    protected boolean checkArgsBeforeOpenInnerPage() {
        // beforeOpenInnerPage opens the child page only when this returns true.
        return getUnifiedDeclareReportEditService().checkArgsBeforeOpenInnerPage();
    }

    /**
     * 个性化定制组织
     *
     * @param customParams
     * @return
     */
    protected Long getCustomOrg(Map<String, Object> customParams) {
        return getUnifiedDeclareReportEditService().getCustomOrg(customParams);
    }

    /**
     * 是否设置默认组织：setDefaultOrg走默认逻辑还是customOrg分支
     *
     * @return
     */
    protected boolean isDefaultOrg() {
        // Switch consulted by setDefaultOrg: true selects OrgCheckUtil's default organisation,
        // false selects getCustomOrg.
        return getUnifiedDeclareReportEditService().isDefaultOrg();
    }

    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        // A missing or empty org parameter becomes "0", which is still passed through the
        // organisation check and the page lookups below.
        String orgid = ObjectUtils.isNotEmpty(customParams.get(ORGID_KEY)) ? customParams.get(ORGID_KEY).toString() : "0";
        //自定义sbbid、entryId
        String sbbId = (String)(Objects.nonNull(customParams.get("entryid")) ? customParams.get("entryid") : customParams.get("sbbid"));
        // The category code comes from the TaxAppEnum entry of this form's app and is null when no
        // entry matches the app id.
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
        // The rest of this method runs only when OrgCheckUtil.check returns false; a true result
        // leaves the page unloaded.
        boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, categoryType);
        if (!checkResult) {

            //1、填充父页面的组织
            getModel().setValue(ORG, orgid);

            //2、填充父页面日期
            String skssqqstr = (String) customParams.get("skssqq");
            // Dates are parsed from the parameter text and written into the data entity, because
            // getDeclareMain and the later button logic read the period from the model rather than
            // from the parameters.
            Date skssqq = DateUtils.stringToDate(skssqqstr);
            DynamicObjectUtils.setValue(getModel().getDataEntity(), "skssqq", skssqq);

            String skssqzstr = (String) customParams.get("skssqz");
            Date skssqz = DateUtils.stringToDate(skssqzstr);
            DynamicObjectUtils.setValue(getModel().getDataEntity(), "skssqz", skssqz);
            // Lets the service adjust the incoming parameters after org and dates are set and
            // before the record id is handed over.
            paraCustomParams(customParams);
            // The record id is taken from "entryid" when present, otherwise from "sbbid"; either
            // may be null.
            doInLoadFromHyperLinkClick(sbbId);

            // Refresh is true only when the "refresh" parameter's text is exactly "true"; the
            // event is "query", and openDeclarePage may replace it with "add" when no record
            // exists.
            openDeclarePage(orgid, skssqqstr, skssqzstr, "true".equals(String.valueOf(customParams.get("refresh"))), "query");
            // init runs after the child page is opened, matching the order used in
            // loadFromDeclareMenu.
            init();
        }
    }

    /**
     * Hands the record id from the link to the service before the declaration page is opened.
     */
    protected void doInLoadFromHyperLinkClick(String sbbid) {
        getUnifiedDeclareReportEditService().doInLoadFromHyperLinkClick(sbbid);
    }

    private void beforeOpenInnerPage(String orgid) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // Without a TaxAppEnum entry for this app there is no category code for the org check, so
        // the method stops with a notification.
        if (taxAppEnum == null) {
            getView().showErrorNotification("no such configration in TaxAppEnum!");
            return;
        }
        boolean checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, taxAppEnum.getCategoryCode());
        // As in loadFromHyperLinkClick, a false result from OrgCheckUtil.check is the case in
        // which loading continues.
        if (!checkResult) {
            //1、填充父页面的组织
            getModel().setValue(ORG, (Object) orgid);
            if (checkArgsBeforeOpenInnerPage()) {
                // The period comes from the data entity that initPeriod filled; getDateStringValue
                // returns it as text for getDeclareMain.
                String skssqq = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
                String skssqz = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");

                openDeclarePage(orgid, skssqq, skssqz, false, "query");
            }
        }
    }

    /**
     * Public entry for reloading with explicit dates: invalid dates stop here (with a tip when
     * needMsg is true), and valid ones are formatted and opened with the event "load".
     */
    public void loadData(Long orgId, Date startDate, Date endDate, Boolean needMsg, boolean refresh) {
        Boolean flag = isValidDates(startDate, endDate, needMsg);
        if (flag) {
            String orgIdStr = String.valueOf(orgId);
            String skssqq = DateUtils.format(startDate);
            String skssqz = DateUtils.format(endDate);
            openDeclarePage(orgIdStr, skssqq, skssqz, refresh, "load");
        }
    }

    /**
     * 校验开始日期和结束日期是否符合所支持的税期限之一
     *
     * @param startDate
     * @param endDate
     * @param needMsg
     * @return
     */
    public Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        // A non-null service answer wins. Null means "no override", and the dates are then checked
        // against each supported tax limit.
        Boolean result = getUnifiedDeclareReportEditService().isValidDates(startDate, endDate, needMsg);
        if (result == null) {
            boolean isvalid = Boolean.FALSE;
            String[] taxLimits = getTaxLimits();
            // Validity is the OR over all limits. For example, limits {L1, L2} where only L2
            // accepts the range give true; an empty array gives false.
            for (String taxLimit : taxLimits) {
                boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
                isvalid |= temp;
            }
            if (!isvalid) {
                // needMsg is compared after unboxing, so callers must pass a non-null value; every
                // caller in this class passes a literal or Boolean.TRUE.
                if (needMsg == true) {
                    String errMsg = buildErrorMsg(taxLimits);
                    getView().showTipNotification(errMsg);
                }
                return Boolean.valueOf(false);
            }
            return Boolean.valueOf(true);
        }
        return result;
    }

    /**
     * 根据所支持的税期限（可多个）拼接错误提示
     *
     * @return
     */
    private String buildErrorMsg(String[] taxLimits) {
        // Each limit code is mapped to its display name through TaxConstant and the names are
        // joined with "、" into the %s slot; a code missing from the map appears as "null" via
        // String.join.
        String msgTmp = ResManager.loadKDString("所属税期必须为%s。", "UnifiedDeclareReportEditPlugin_1", "taxc-bdtaxr", new Object[0]);
        List<String> nameList = new ArrayList<>(4);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    /**
     * <p>编辑前对申报数据加锁，其他操作前校验是否被他人锁定</p>
     **/
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The record id comes from the page cache; it is blank before any record exists, and
        // requestMutexLock then lets the edit click through.
        String key = evt.getItemKey();
        String sbbid = getPageCache().get(SBBID);
        // Edit acquires the lock before the operation runs; cancelling the event on failure keeps
        // afterDoOperation from ever reaching edit().
        if (EDIT_KEY.equals(key)) {
            boolean success = requestMutexLock(sbbid);
            if (!success) {
                evt.setCancel(true);
            }
        } else if (Sets.newHashSet(ONE_KEY_GENERATE, SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY).contains(key)) {
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
            // The stored user id is compared with equals against the current user id, so the lock
            // owner is recognised and only other users trigger the tip.
            if (dynamicObject != null && !dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "UnifiedDeclareReportEditPlugin_2", "taxc-bdtaxr", new Object[0]), dynamicObject.get("user.name")));
                evt.setCancel(true);
            }
        } else if (SAVE_KEY.equals(key) || CANCEL_KEY.equals(key)) {
            // The lock is released as the click starts, before afterDoOperation runs save, so it
            // is freed whether or not the save then succeeds.
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());
        }
    }

    private boolean requestMutexLock(String sbbid) {
        // A blank id or "0" means there is no saved record to lock, so the caller is told to
        // proceed.
        if (StringUtil.isBlank(sbbid) || "0".equals(sbbid)) {
            return true;
        }
        String entityname = getModel().getDataEntityType().getName();
        // The lock entity is mapped from this form's entity name; when MutexMappingEnum has no
        // mapping, no lock is taken and true is returned.
        String entity = MutexMappingEnum.getEntity(entityname);
        if (StringUtils.isNotBlank(entity)) {
            try {
                Map<String, String> customparam = new HashMap();
                MutexServiceImpl mutexService = new MutexServiceImpl();
                customparam.put("dataObjId", sbbid);
                customparam.put("entityKey", entity);
                customparam.put("operationKey", EDIT_KEY);
                // Locks are requested for the edit operation under the "declare_edit" group, keyed
                // on the record id and the mapped entity.
                customparam.put("groupId", "declare_edit");
                mutexService.setMutexLockInfo(customparam);
                boolean isSuccessLock = mutexService.setMutexLock();
                logger.info("DynamicEntity:{},Entity:{} lock : {}", new Object[]{entityname, entity, isSuccessLock});
                if (isSuccessLock) {
                    return true;
                }
                // If the lock is refused but no lock record can be found for the id, the edit is
                // still allowed.
                DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
                if (dynamicObject == null) {
                    return true;
                }
                // A lock record exists, so its user's name is shown and false is returned, which
                // cancels the click in beforeItemClick.
                String user = dynamicObject.getString("user.name");
                getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "UnifiedDeclareReportEditPlugin_2", "taxc-bdtaxr", new Object[0]), user));
            } catch (Exception e) {
                logger.error(e.getMessage());
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * <p>处理取消按钮点击</p>
     **/
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only cancel is handled directly from the click; every other key reaches the form as an
        // operation and is handled in afterDoOperation.
        String key = evt.getItemKey();
        switch (key){
            case CANCEL_KEY:
                this.cancel(key);
                break;
            default:
                break;
        }
    }
    /**
     *
     *   @return 数据改变 true;  数据未改变 false.
     * */
    private boolean isDataChanged(){
        // Changes are detected in the child page, not here: a non-empty "updata_cellid" map in the
        // child's page cache means unsaved edits. A missing child view or cache counts as no
        // change.
        Map updateMap;
        String pageId = getPageCache().get("declarepageid");
        IFormView childPage = this.getView().getView(pageId);
        if (null == childPage) {
            return false;
        }
        IPageCache childPageCache = childPage.getPageCache();
        if (null == childPageCache){
            return false;
        }
        updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        if (updateMap != null && updateMap.size() > 0){
            return true;
        }

        return false;
    }

    /**
     * <p>String ;还原原来未修改的数据，并且解除修改锁</p>
     **/
    private void cancel(String customEvent){
        // With unsaved changes the user must confirm through the "cancel" callback handled in
        // confirmCallBack. Otherwise cached change data is dropped immediately.
        if(isDataChanged()){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel",this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "UnifiedDeclareReportEditPlugin_3", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "UnifiedDeclareReportEditPlugin_4", "taxc-bdtaxr", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n" +
                            "若不保存，将丢失这些更改",
                    "UnifiedDeclareReportEditPlugin_5", "taxc-bdtaxr", new Object[0]);
            // The confirm reuses the "return to edit" and "exit edit" labels; only a Yes result is
            // acted on in confirmCallBack.
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            String orgId = DynamicObjectUtils.getDynamicObjectStringValue(getModel().getDataEntity(), "org");
            String startDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
            String endDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");
            // The record is looked up again because cancelling an edit of a never-saved report has
            // no read view to return to.
            DynamicObject dyo = getDeclareMain(orgId, startDate, endDate);
            TreeUtils.removeCache(getPageCache(),"updateCellEntityMap");
            TreeUtils.removeCache(getPageCache(),"updata_cellid_parent");
            TreeUtils.removeCache(getPageCache(),"remark_data");

            // With no record the screen closes; with one, submit is shown again and the child page
            // is reopened read-only with the cancel event.
            if(dyo == null){
                closeView();
            }else {
                enableSubmitBtn();
                operationSbb(VIEW, false, customEvent);
            }
        }
    }

    protected void closeView() {
        // The code_close flag tells beforeClosed that the close is intentional, so it does not
        // show the unsaved-changes prompt a second time.
        getPageCache().put("code_close", "true");
        getView().close();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Every operation requires an organisation; without one, no branch below runs.
        if (this.getModel().getValue(ORG) == null){
            getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "UnifiedDeclareReportEditPlugin_6", "taxc-bdtaxr", new Object[0]));
            return;
        }

        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case EDIT_KEY:
                // The edit lock was already taken in beforeItemClick; beforeClickCheckStatus
                // releases it again when the dates are invalid.
                boolean isOpen = beforeClickCheckStatus(key);
                //打开操作成功，才执行打开申报页面
                if (isOpen) {
                    edit(key);
                }
                break;

            // Submit, unsubmit, audit and unaudit share one path, and the operation key is passed
            // through to MultiDeclareUtils.submit.
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                submit(key);
                break;

            case RECALC_KEY:
                if (beforeClickCheckStatus(key)) {
                    recalc();
                }
                break;
            case "print":
                print();
                break;

            case SAVE_KEY:
                // A 3000 ms loading mask is shown before the synchronous save call.
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "UnifiedDeclareReportEditPlugin_7", "taxc-bdtaxr", new Object[0]));
                getView().showLoading(saveMsg,3000);
                save();
                break;

            // Re-getting data first passes the same status checks as recalc, then asks for
            // confirmation; the work is done in confirmCallBack.
            case REGETDATA_KEY:
                if (beforeClickCheckStatus(key)) {
                    reGetDataConform();
                }
                break;
        }
    }

    protected void print() {
        Map<String, Object> params = new HashMap<String, Object>(10);
        FormShowParameter showParameter = new FormShowParameter();
        // The template id is read from "templateId", the key isDeclared fills with the referenced
        // template object's id, and the record id from cache_sbbid.
        params.put("templateId", getPageCache().get("templateId"));
        params.put("templateType", getTemplateType());
        params.put("modelid", getModelId());
        params.put("sbbid", getPageCache().get(SBBID));
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(getView().getPageId());
        // The print form opens modally with this page as parent; the operation log below is
        // written as soon as the form is shown.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        getView().showForm(showParameter);
        //记录操作日志
        String billno = getPageCache().get(BILLNO);
        Long orgid =DynamicObjectUtils.getDynamicObjectValue(getModel().getDataEntity(), ORG);
        String operate = OperateCodeEnum.getByCode("print");
        String operateDescription = String.format(ResManager.loadKDString("编码为%1$s%2$s成功", "UnifiedDeclareReportEditPlugin_8", "taxc-bdtaxr", new Object[0]), billno, operate);
        // The description combines the cached bill number with the operation name resolved from
        // OperateCodeEnum for "print".
        OperatorDialogUtils.operateDialog(getTemplateType(), getView().getFormShowParameter().getFormId(), operate, operateDescription, orgid);
    }

    protected boolean beforeClickCheckStatus(String operateKey) {
        // Dates are validated only when the entity defines both period properties; invalid dates
        // end the check with false.
        if (getModel().getDataEntity().containsProperty("skssqq") && getModel().getDataEntity().containsProperty("skssqz")) {
            Date startDate = (Date) getModel().getValue("skssqq");
            Date endDate = (Date) getModel().getValue("skssqz");
            Boolean flag = isValidDates(startDate, endDate, Boolean.TRUE);
            if (!flag) {
                // An invalid period on edit also releases the lock that beforeItemClick took, so
                // the record is not left locked by a cancelled edit.
                if (EDIT_KEY.equals(operateKey)) {
                    String sbbid = getPageCache().get(SBBID);
                    if (StringUtils.isNotBlank(sbbid)) {
                        MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());
                    }
                }
                return false;
            }
        }
        String orgId = DynamicObjectUtils.getDynamicObjectStringValue(getModel().getDataEntity(), "org");
        String startDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
        String endDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");
        DynamicObject declare = getDeclareMain(orgId, startDate, endDate);
        // 校验暂存、已确认数据
        if(declare != null){
            String billstatus = declare.getString("billstatus");
            // Any existing record whose status is not "A" blocks every operation routed here; "A"
            // is the only status that may be edited, recalculated or re-fetched.
            if(!"A".equalsIgnoreCase(billstatus)){
                getView().showTipNotification(ResManager.loadKDString("只有暂存的数据才允许编辑",
                        "UnifiedDeclareReportEditPlugin_9", "taxc-bdtaxr", new Object[0]));
                return false;
            }
        } else if(EDIT_KEY.equals(operateKey)){
            getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "UnifiedDeclareReportEditPlugin_10", "taxc-bdtaxr", new Object[0]));
            return false;
        }
        // The service has the final say after the generic checks pass.
        return getUnifiedDeclareReportEditService().beforeClickCheckStatus(operateKey);
    }

    /**
     * Reopens the child declaration page in a new mode, reusing the current child's custom
     * parameters. The child page must already be open, because its view and cache are used without
     * null checks.
     */
    public void operationSbb(String operationType, boolean isRefresh, String customEvent) {
        String oldPageId = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(oldPageId);
        IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
        // Sheet id and name are carried over so the reopened child shows the same sheet the user
        // was on.
        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();
        customParams.put("operation", operationType);
        customParams.put("sheetid", sheetId);
        // The child parameter "refresh" is fixed to "false", while the request model serialised
        // below carries the caller's isRefresh value.
        customParams.put("refresh", "false");
        if (StringUtils.isNotBlank(sheetname)){
            customParams.put("sheetname", sheetname);
        }
        // The DeclareRequestModel cached under "declareRequest" in this page's cache is updated in
        // place and serialised into "declareRequestData" for the new child page.
        DeclareRequestModel requestModel = TreeUtils.getCache(getPageCache(), "declareRequest", DeclareRequestModel.class);
        requestModel.setCustomEvent(customEvent);
        requestModel.setOperation(operationType);
        requestModel.setRefresh(isRefresh);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        param.setFormId(getDeclareFormId());

        // 编辑时清除取数规则数据
        if("edit".equals(customEvent)) {
            RuleFetchMainDto fetchMainDto = new RuleFetchMainDto(requestModel.getOrgId(), kd.taxc.bdtaxr.common.utils.date.DateUtils.stringToDate(requestModel.getSkssqq()), kd.taxc.bdtaxr.common.utils.date.DateUtils.stringToDate(requestModel.getSkssqz()), requestModel.getTemplateId(), (String) requestModel.getBusinessMap().get("draftpurpose"), "0");
            String taxsystem = requestModel.getBusinessValue("taxsystem");
            String taxareagroup = requestModel.getBusinessValue("taxareagroup");
            RuleFetchServiceHandler.setInfo(fetchMainDto, taxsystem, taxareagroup);
            RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
            ruleFetchService.delRuleFetchData(fetchMainDto);
        }

        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // Every FormShowParameter gets a fresh page id, and it is cached before showForm so
        // isDataChanged, save and reGetData find the new child rather than the old one.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        // Edit layout: edit, close, submit and audit are hidden; save, cancel, recalc, re-get,
        // one-key generate and view-draft are shown.
        if (EDIT_KEY.equals(operationType)) {
            this.getView().setVisible(false, new String[]{EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY});
            this.getView().setVisible(true, new String[]{VIEW_DRAFT_KEY,RECALC_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE, REGETDATA_KEY});
            // 数据类型为2时不展示重新计算与重新取数
            if (StringUtils.equals("2", getPageCache().get("datatype"))){
                this.getView().setVisible(false, new String[]{RECALC_KEY, REGETDATA_KEY});
            }
            setExtendControllsStatus(operationType);
            String templateType = (String) customParams.get("templatetype");
            String operateDescription = String.format(ResManager.loadKDString("编码为%s的申报表正在编辑中", "UnifiedDeclareReportEditPlugin_11", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
            // 底稿模型使用底稿的操作描述
            DeclareTable declareTable = MultiTableEnum.getDeclareTable(getModelId());
            if (declareTable != null && declareTable.isDraftModel()){
                operateDescription = String.format(ResManager.loadKDString("编码为%s的底稿正在编辑中", "UnifiedDeclareReportEditPlugin_12", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
            }
            OperatorDialogUtils.operateDialog(templateType, getEntity(templateType), ResManager.loadKDString("编辑", "UnifiedDeclareReportEditPlugin_13", "taxc-bdtaxr", new Object[0]), operateDescription);
        } else {
            // 暂存状态
            this.getView().setVisible(true, new String[]{"edit", VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY});
            this.getView().setVisible(false, new String[]{AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE, REGETDATA_KEY});
            this.getView().setEnable(true, new String[]{SUBMIT_KEY});
            setExtendControllsStatus(operationType);
        }
    }

    protected void setExtendControllsStatus(String operationType){
        // The mode is written to the model's operationStatus field before the service adjusts its
        // own controls.
        getModel().setValue("operationStatus", operationType);
        getUnifiedDeclareReportEditService().setExtendControllsStatus(operationType);
    }

    public Map<String,String> getUpdateNsrxxMap(){
        return getUnifiedDeclareReportEditService().getUpdateNsrxxMap();
    }

    public void save() {
        // Registered UnifiedDeclareReportEditAdapter plugins can veto the save here, before the
        // child page is touched.
        if (!beforeSave()) {
            return;
        }
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = (IPageCache)childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        // The first plugin on the child page whose name ends with "DeclarePlugin" is used; when
        // none matches, nothing is saved, but submit is still re-enabled at the end.
        for (IFormPlugin plugin : pluginList){
            String name = plugin.getPluginName();
            //通过插件名找到申报插件
            if(name.endsWith("DeclarePlugin")){
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null){
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                // saveClick(IPageCache, DeclareRequestModel) is looked up by reflection; if it is
                // missing, the NoSuchMethodException lands in the catch block as a generic save
                // failure.
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                String orgId = DynamicObjectUtils.getDynamicObjectStringValue(getModel().getDataEntity(), "org");
                String startDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
                String endDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");
                DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate);
                // Saving is refused only for an existing record whose status is not "A"; when no
                // record exists yet, the first save is allowed.
                if (declareMain != null && !"A".equals(declareMain.getString("billstatus"))){
                    getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核,不允许修改保存！", "UnifiedDeclareReportEditPlugin_14", "taxc-bdtaxr", new Object[0]));
                    return;
                }
                String templateType = getTemplateType();
                declareRequestModel.setCustomEvent(SAVE_KEY);
                declareRequestModel.setModelId(getModelId());
                // The id is null when no record exists yet; setRefresh(true) and the edit
                // operation tell the child plugin it is saving from edit mode.
                declareRequestModel.setId(getSbbid(null, orgId, startDate, endDate));
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setTemplateType(templateType);
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation(EDIT);
                declareRequestModel.setSkssqq(startDate);
                declareRequestModel.setSkssqz(endDate);
                // The service's extra main-table parameters and its taxpayer-info update map
                // travel with the request.
                declareRequestModel.getBusinessMap().putAll(getMainTableExtendParams());
                declareRequestModel.getUpdateNsrxxMap().putAll(getUpdateNsrxxMap());
                BaseResult resultMap = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                // Only code 500 is treated as failure; the child's message is shown and the page
                // stays in edit mode.
                if (500 == resultMap.getCode()) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败,原因：%s", "UnifiedDeclareReportEditPlugin_15", "taxc-bdtaxr", new Object[0]), resultMap.getMessage()));
                    return;
                }
                String operateDescription = String.format(ResManager.loadKDString("编码为%s的申报表保存成功", "UnifiedDeclareReportEditPlugin_16", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                // 底稿模型使用底稿的操作描述
                DeclareTable declareTable = MultiTableEnum.getDeclareTable(getModelId());
                if (declareTable != null && declareTable.isDraftModel()){
                    operateDescription = String.format(ResManager.loadKDString("编码为%s的底稿保存成功", "UnifiedDeclareReportEditPlugin_17", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                }
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UnifiedDeclareReportEditPlugin_18", "taxc-bdtaxr", new Object[0]));
                OperatorDialogUtils.operateDialog(templateType, getEntity(templateType), ResManager.loadKDString("保存", "UnifiedDeclareReportEditPlugin_19", "taxc-bdtaxr", new Object[0]), operateDescription);
                // After success, adapter and service hooks run first, then the parent's cached
                // change data is cleared so the next cancel or close sees no pending edits.
                doAfterSuccessSave();
                TreeUtils.removeCache(getPageCache(),"updateCellEntityMap");
                TreeUtils.removeCache(getPageCache(),"updata_cellid_parent");
                TreeUtils.removeCache(getPageCache(),"remark_data");

                // The record is queried again so a record created by this save supplies its id to
                // cache_sbbid for later locking and printing.
                String sbbid = String.valueOf(getSbbid(null, orgId, startDate, endDate));
                getPageCache().put(SBBID, sbbid);
            } catch(Exception e){
                logger.error("保存失败", (Throwable) e);
                String msg = ResManager.loadKDString("保存失败", "UnifiedDeclareReportEditPlugin_20", "taxc-bdtaxr", new Object[0]);
                // Reflection wraps the child's exception in InvocationTargetException; only a
                // wrapped KDBizException shows its own message after the separator.
                if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    //反射调用的异常包装在InvocationTargetException中，需取出实际抛出的异常
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else {
                    getView().showErrorNotification(msg);
                }
                return;
            }
            // A successful save reopens the child read-only with the save event; failures return
            // before this and keep edit mode.
            this.operationSbb(VIEW, false, SAVE_KEY);
        }
        enableSubmitBtn();
    }

    /**
     * 保存前置判断
     *
     * @return ：true;false
     */
    protected boolean beforeSave() {
        // Delegates entirely to fireBeforeSave, so the save proceeds only when every adapter on
        // this form agrees.
        return fireBeforeSave();
    }

    /**
     * 保存成功后的插件内动作
     */
    protected void doAfterSuccessSave() {
        // The service hook runs before the adapter hooks.
        getUnifiedDeclareReportEditService().doAfterSuccessSave();
        fireDoAfterSuccessSave();
    }

    public void enableSubmitBtn() {
        // Only visibility is set here; operationSbb separately sets submit to enabled.
        this.getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY});
        getUnifiedDeclareReportEditService().enableSubmitBtn();
    }

    public void submit(String key) {
        String sbbid = null;
        String orgId = DynamicObjectUtils.getDynamicObjectStringValue(getModel().getDataEntity(), "org");
        String startDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
        String endDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");
        // The id is taken from the freshly queried main record rather than the cache, so a deleted
        // record is detected before submitting.
        DynamicObject declare = getDeclareMain(orgId, startDate, endDate);
        if (declare != null){
            sbbid = declare.getString("id");
        }
        if (StringUtils.isEmpty(sbbid)){
            getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "UnifiedDeclareReportEditPlugin_10", "taxc-bdtaxr", new Object[0]));
            return;
        }
        List<Object> pklist = new ArrayList<>();
        pklist.add(sbbid);
        // Exactly one id is sent, with the pressed key as the operation and this model's main
        // table.
        boolean flag = MultiDeclareUtils.submit(getView(), pklist, key, getMainTable(), false);
        // On success the buttons are rebuilt from the record's new status in read mode, then the
        // service's customEvent hook runs with the same key.
        if (flag){
            setBtnStatus(orgId, startDate, endDate, VIEW);
            customEvent(orgId, startDate, endDate, key);
        }
    }

    protected void customEvent(String orgId, String startDate, String endDate, String operationKey) {
        getUnifiedDeclareReportEditService().customEvent(orgId, startDate, endDate, operationKey);
    }

    public void edit(String key) {
        // Submit, audit and close are hidden before the child page is reopened for editing.
        this.getView().setVisible(Boolean.FALSE, new String[]{SUBMIT_KEY, AUDIT_KEY, CLOSE_KEY});
        operationSbb(EDIT, false, key);
    }

    /**
     * 重置报表
     *
     **/
    private void recalc() {
        // Only the confirmation is shown here; on Yes, confirmCallBack reloads the page with
        // refresh set, which recalculates.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY,this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "UnifiedDeclareReportEditPlugin_21", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "UnifiedDeclareReportEditPlugin_22", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重置报表将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行此操作？", "UnifiedDeclareReportEditPlugin_23", "taxc-bdtaxr", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    private void reGetDataConform() {
        // On Yes, confirmCallBack runs reGetData, which keeps hand-edited cells while the rest is
        // recalculated.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REGETDATA_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "UnifiedDeclareReportEditPlugin_21", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "UnifiedDeclareReportEditPlugin_22", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重新取数会保留手工修改过的单元格数值，其他单元格及单元格间的计算公式将会重新计算，是否要执行此操作？", "UnifiedDeclareReportEditPlugin_24", "taxc-bdtaxr", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Org and period are read once for every branch; the dates are parsed with the
        // "yyyy-MM-dd" pattern for the validity checks.
        String orgId = DynamicObjectUtils.getDynamicObjectStringValue(getModel().getDataEntity(), "org");
        String skssqq = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
        String skssqz = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");
        Date skssqqDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date skssqzDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");
        // draftpurpose falls back to "nssb" when the page cache has no value; it is used only when
        // deleting the draft record.
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        String templateType = getTemplateType();
        switch (callBackId) {
            case RECALC_KEY:
                // Dates are validated before the answer is looked at, so an invalid period ends
                // the callback even when the user pressed Cancel.
                if (!isValidDates(skssqqDate, skssqzDate, Boolean.TRUE))
                    return;
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (orgId == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "UnifiedDeclareReportEditPlugin_6", "taxc-bdtaxr", new Object[0]));
                        break;
                    }
                    // With refresh true and an existing "A" record, openDeclarePage reopens the
                    // page in edit mode with the "recalc" event, which makes the child
                    // recalculate.
                    openDeclarePage(orgId, skssqq, skssqz, true, callBackId);
                    //成功后记录操作日志
                    String templatetype = getTemplateType();
                    // For these two template types the cache clearing and the operation log are
                    // skipped.
                    if ("kjqysds".equals(templateType) || "dkdj".equals(templateType)) {
                        break;
                    }
                    TreeUtils.removeCache(getPageCache(),"updateCellEntityMap");
                    TreeUtils.removeCache(getPageCache(),"updata_cellid_parent");
                    TreeUtils.removeCache(getPageCache(),"remark_data");

                    String operateDescription = String.format(ResManager.loadKDString("编码为%s的申报表重新计算成功", "UnifiedDeclareReportEditPlugin_25", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                    if (isDraftType()) {
                        operateDescription = String.format(ResManager.loadKDString("编码为%s的底稿重新计算成功", "UnifiedDeclareReportEditPlugin_26", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                    }
                    OperatorDialogUtils.operateDialog(templatetype, getEntity(templatetype), ResManager.loadKDString("重新计算", "UnifiedDeclareReportEditPlugin_27", "taxc-bdtaxr", new Object[0]), operateDescription);
                }
                break;
            case "callback_modify":
                // Yes opens the imported data read-only; any other result closes the screen.
                if (e.getResult() == MessageBoxResult.Yes) {
                    showInnerPage(orgId, skssqq, skssqz, false, VIEW, callBackId);
                } else {
                    closeView();
                }
                break;
            case CALLBACKID_MOD:
                if (e.getResult() == MessageBoxResult.Yes) {
                    // The report is deleted first and then the draft status record for the draft
                    // type, so the draft page opens on a clean period.
                    TemplateUtils.deleteReport(Long.parseLong(orgId), templateType, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), null);
                    // 将对应的草稿记录也删除
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, draftpurpose);
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    // Without a draft page for the template, an error is shown and the view stays
                    // open, even though the deletions above have already run.
                    if (StringUtil.isEmpty(templateEnum.getDraftPage())) {
                        this.getView().showErrorNotification("No Draft Page!");
                        return;
                    }

                    // The draft page opens in a new main tab with org and period, and this screen
                    // closes through closeView so no close prompt appears.
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                    closeView();
                    return;
                } else if (e.getResult() == MessageBoxResult.No) {
                    // No means modify: edit mode is granted only if the lock succeeds, otherwise
                    // read mode is shown; recalc and re-get are hidden either way.
                    Long sbbid = getSbbid(null, orgId, skssqq, skssqz);
                    boolean success = requestMutexLock(sbbid + "");
                    if (success) {
                        showInnerPage(orgId, skssqq, skssqz, false, EDIT, callBackId);
                        getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY, REGETDATA_KEY});
                    } else {
                        showInnerPage(orgId, skssqq, skssqz, false, VIEW, callBackId);
                        getView().setVisible(Boolean.FALSE, new String[]{RECALC_KEY, REGETDATA_KEY});
                    }
                } else {
                    closeView();
                }
                break;
            case CANCEL_KEY:
                // An empty org is replaced by "0", so the lookup runs against that id instead of
                // returning null for a blank org.
                DynamicObject dyo = getDeclareMain(orgId == null ? "0" : orgId, skssqq, skssqz);
                if(e.getResult() == MessageBoxResult.Yes){
                    TreeUtils.removeCache(getPageCache(),"updata_cellid_parent");
                    TreeUtils.removeCache(getPageCache(),"updateCellEntityMap");
                    TreeUtils.removeCache(getPageCache(),"remark_data");

                    // With no record the screen closes here, and the shared block below closes it
                    // again on Yes. With a record the child returns to read mode and return skips
                    // that block.
                    if(dyo == null){
                        closeView();
                    }else {
                        enableSubmitBtn();
                        operationSbb(VIEW, false, CANCEL_KEY);
                        return;
                    }
                }
                break;
            // Close confirmation has no own branch; the shared block below closes the view when
            // the user pressed Yes.
            case CLOSE_KEY:
                break;
            case REGETDATA_KEY:
                // Invalid dates stop the re-get before the answer is checked.
                if (!isValidDates(skssqqDate, skssqzDate, Boolean.TRUE))
                    return;
                if (e.getResult() == MessageBoxResult.Yes) {
                    reGetData();
                    break;
                }
                break;
        }
        // Closing goes through closeView, which sets code_close so beforeClosed lets this close
        // pass without another prompt.
        if (CANCEL_KEY.equals(callBackId) || CLOSE_KEY.equals(callBackId)) {
            if(e.getResult() == MessageBoxResult.Yes){
                closeView();
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Closing is interrupted only when the child has unsaved edits and the close did not come
        // from closeView.
        String code_close = getPageCache().get("code_close");
        //popup a message when click at the close button
        if (this.isDataChanged() && !"true".equals(code_close)){
            // The close is cancelled and a confirm with callback CLOSE_KEY is shown; Yes then
            // closes through closeView.
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_KEY,this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "UnifiedDeclareReportEditPlugin_3", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "UnifiedDeclareReportEditPlugin_4", "taxc-bdtaxr", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n" +
                            "若不保存，将丢失这些更改",
                    "UnifiedDeclareReportEditPlugin_5", "taxc-bdtaxr", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

        }

    }

    /**
     * 重新取数：保留手工修改过的单元格后重新打开申报页面
     **/
    protected void reGetData() {
        // Rebuilds the request so the child keeps chosen cell values while everything else is
        // recalculated. Without an open child page and cache there is nothing to carry over, so it
        // returns.
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        if (childView == null) {
            return;
        }
        IPageCache childPageCache = (IPageCache)childView.getService(IPageCache.class);
        if (childPageCache == null) {
            return;
        }
        DeclareRequestModel requestModel = TreeUtils.getCache(childPageCache, "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(childPageCache, "declareData", DeclareResponseModel.class);
        // Base values come from the child's "updata_cellid_save" map, falling back to the response
        // data when that map is absent or empty.
        Map<String, String> currentMap = TreeUtils.getCache(childPageCache, "updata_cellid_save", Map.class);
        // The cell-entity map is taken from the child cache, or from this page when the child has
        // none, and copied to this page.
        String updateCellEntityMap = childPageCache.get("updateCellEntityMap");
        if(updateCellEntityMap == null){
            updateCellEntityMap = getPageCache().get("updateCellEntityMap");
        }
        TreeUtils.putCache(getPageCache(),"updateCellEntityMap",updateCellEntityMap);
        if (currentMap == null || currentMap.isEmpty()) {
            currentMap = responseModel.getData();
        }

        Map<String, String> updateMapCache = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        Map<String, String> updateMap;
        // Cells recorded in the re-get history for this record id keep their current values, but
        // only when both the key and the value are non-blank.
        List<String> reGetDataHisCells = TaxDeclarePluginService.queryReGetDataHisCell(String.valueOf(requestModel.getId()));
        updateMap = new HashMap<>(reGetDataHisCells.size());
        for (String cellKey : reGetDataHisCells) {
            if (StringUtil.isNotBlank(cellKey) && StringUtil.isNotBlank(currentMap.get(cellKey))) {
                updateMap.put(cellKey, currentMap.get(cellKey));
            }
        }


        // Current unsaved edits override history values, and the service's business map overrides
        // both. For example, history cell "c1"="10" plus edit "c1"="12" sends "12".
        if (updateMapCache != null && !updateMapCache.isEmpty()) {
            updateMap.putAll(updateMapCache);
        }

        Map<String, String> bussinessUpdateMap = this.bussinessUpdateMap(currentMap);
        if (bussinessUpdateMap != null && !bussinessUpdateMap.isEmpty()){
            updateMap.putAll(bussinessUpdateMap);
        }
        // Remarks are kept only for cells that survive into updateMap and are cached on this page
        // under "remark_data".
        Map remarkDataMapCache = TreeUtils.getCache(childPageCache,"remark_data", Map.class);
        if(remarkDataMapCache != null){
            HashMap<String, String> remarkDataMap = new HashMap<>();
            updateMap.forEach((k,v)->{
                if(remarkDataMapCache.containsKey(k)){
                    remarkDataMap.put(k,(String)remarkDataMapCache.get(k));
                }
            });
            TreeUtils.putCache(getPageCache(),"remark_data",remarkDataMap);
        }
        // Dynamic-row cells (see checkIsDynCell) are dropped from the carried-over values before
        // they are sent as preData.
        updateMap.entrySet().removeIf(entry -> (checkIsDynCell(entry.getKey()))); //删除动态行数据
        // The re-get event, preData, refresh and edit mode together tell the child to recalculate
        // while keeping the listed cells.
        requestModel.setCustomEvent(REGETDATA_KEY);
        requestModel.setPreData(updateMap);
        requestModel.setRefresh(true);
        requestModel.setOperation(EDIT);
        //业务需要缓存取数编辑记录的单元格
        try{
            // The cell-entity JSON is stored as temporary rule-fetch adjustment data; a failure is
            // logged and shown, but the re-get still continues.
            Map<String, String> ruleFetchData = StringUtil.isEmpty(updateCellEntityMap) ? new HashMap<>() : (Map)SerializationUtils.fromJsonString(updateCellEntityMap, Map.class);
            RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
            ruleFetchService.saveTempRuleFetchAdjustData(ruleFetchData, requestModel);
        }catch (Exception exception) {
            logger.error(exception.getMessage(), exception);
            this.getView().showErrorNotification(ResManager.loadKDString("下钻临时数据保存失败！", "UnifiedDeclareReportEditPlugin_28", "taxc-bdtaxr", new Object[0]));
        }
        this.setRequestModel(requestModel);
        TreeUtils.putCache(childPageCache, "declareRequest", SerializationUtils.toJsonString(requestModel));
        // The child's current edits are copied to this page's "updata_cellid_parent", and
        // currentMap is written back to the child cache under the key this method reads first.
        TreeUtils.putCache(getPageCache(), "updata_cellid_parent",updateMapCache);
        TreeUtils.putCache(childPageCache, "updata_cellid_save", currentMap);
        getPageCache().put("updateCellEntityMap", updateCellEntityMap);
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        // The child page is reopened with a fresh page id, which is cached before showForm, as in
        // operationSbb.
        FormShowParameter param = new FormShowParameter();
        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        getPageCache().put("declarepageid", param.getPageId());
        param.setCustomParams(customParams);
        this.getView().showForm(param);

    }

    /**
     * The service may return extra cell values; reGetData lets them override history and current
     * edits.
     */
    protected Map<String, String> bussinessUpdateMap(Map<String, String>  currentMap) {
        return getUnifiedDeclareReportEditService().bussinessUpdateMap(currentMap);
    }

    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate) {
        // Writes record state into the root page's cache: the status defaults to "A", and the
        // template ids are cleared before being refilled from the record.
        DynamicObject declare = getDeclareMain(orgId, startdate, enddate);
        IFormView rootView = this.getView().getView(rootPageId);
        IPageCache rootCache = (IPageCache)rootView.getService(IPageCache.class);
        rootCache.put("cache_billstatus", "A");
        getPageCache().remove("templateid");
        if (declare != null) {
            // 查询申报主表获取模板ID
            if(StringUtil.isNotEmpty(declare.getString("templateid"))){
                getPageCache().put("templateid",declare.getString("templateid"));
                getPageCache().put("templateId", declare.getDynamicObject("templateid").getString("id"));
            }
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            // The id and bill number are stored only when a record exists; otherwise the earlier
            // cache_sbbid and billno entries stay untouched.
            rootCache.put("cache_billstatus", billstatus);
            rootCache.put(SBBID, id);
            //记录单据编码
            rootCache.put(BILLNO, declare.getString(BILLNO));
            // true is returned only for a record with a non-blank status other than "A";
            // showInnerPage then opens the child read-only.
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)){
                DynamicObject org = (DynamicObject)rootView.getModel().getValue(ORG);
                String orgName = null != org ? org.getString("name") : "";
                String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // A form action is sent to the root view only when getTaxLimitTips returns
                // non-empty text for the period.
                if (!taxlimitStr.equals("")){
                    this.getView().sendFormAction(rootView);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The service supplies the tax limit codes that isValidDates accepts and that buildErrorMsg
     * lists.
     */
    protected String[] getTaxLimits() {
        return getUnifiedDeclareReportEditService().getTaxLimits();
    }

    /**
     * 获取主表相关参数
     *
     * @return
     */
    public Map<String, String> getMainTableParams() {
        // Collects org and period from the model, then adds the service's extra parameters; an
        // extra key with the same name overwrites the base value.
        String orgid = DynamicObjectUtils.getDynamicObjectStringValue(getModel().getDataEntity(), "org");
        String skssqq = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
        String skssqz = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");
        Map mainTableParams =  new HashMap(16);
        mainTableParams.put("org", orgid);
        mainTableParams.put("skssqq", skssqq);
        mainTableParams.put("skssqz", skssqz);
        Map<String, String> extendParams = getMainTableExtendParams();
        if (EmptyCheckUtils.isNotEmpty(extendParams)){
            mainTableParams.putAll(extendParams);
        }
        return mainTableParams;
    }

    /**
     * 申报表主表需要传递的额外参数
     *
     * @return
     */
    private Map<String, String> getMainTableExtendParams(){
        // The same extra parameters are also copied into request models and into the query filter
        // built by getDeclareMainQueryParams.
        return getUnifiedDeclareReportEditService().getMainTableExtendParams();
    }

    /**
     * Chooses how to open the child page. No record means edit with "add". An "A" record opens in
     * edit when refresh is true and read otherwise. Any other status opens read-only without
     * refresh.
     */
    public void openDeclarePage(String orgid, String skssqq, String skssqz, boolean refresh, String customEvent) {
        // fire event for subclass
        if (!beforeOpenDeclarePage()) {
            return;
        }
        String templateType = getTemplateType();
        DynamicObject dyo = getDeclareMain(orgid, skssqq, skssqz);
        // 不存在申报表记录
        if (dyo == null) {
            // When no record exists, the caller's event is replaced by "add" and the page opens
            // editable with refresh, regardless of the refresh argument.
            logger.info("openDeclarePage add");
            customEvent = "add";
            showInnerPage(orgid, skssqq, skssqz, true, EDIT, customEvent);
            return;
        }
        //通过流程打开的申报表只允许查看
        if(this.getModel().getDataEntity().containsProperty("checkisopenbyworkflow")) {
            // A page opened from a workflow is always shown read-only, whatever the record's
            // status.
            Boolean isopenbyworkflow = (Boolean) this.getModel().getValue("checkisopenbyworkflow");
            if (isopenbyworkflow != null){
                if (isopenbyworkflow) {
                    showInnerPage(orgid, skssqq, skssqz, false, VIEW, customEvent);
                    return;
                }
            }
        }
        // Cached so operationSbb and setBtnStatus can hide recalc and re-get for datatype "2".
        getPageCache().put("datatype", dyo.getString("datatype"));
        // 数据类型为2：已存在引入的申报数据
        if(StringUtils.equals("2", dyo.getString("datatype"))) {
            //申报表状态 暂存状态 ,打开修改提示框
            if (StringUtils.equals("A", dyo.getString("billstatus")) && viewDialog()) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                String orgname = getModel().getValue(ORG) == null ? "" : ((DynamicObject) getModel().getValue(ORG)).getString("name");
                String msg = ResManager.loadKDString("%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作", "UnifiedDeclareReportEditPlugin_29", "taxc-bdtaxr", new Object[0]);
                // The "yhs" template gets a two-button dialog (return or modify); other templates
                // get a three-button one that also offers recalculating tax.
                if ("yhs".equals(templateType)){
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "UnifiedDeclareReportEditPlugin_30", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "UnifiedDeclareReportEditPlugin_31", "taxc-bdtaxr", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips), ResManager.loadKDString("修改数据：手动修改引入的申报数据", "UnifiedDeclareReportEditPlugin_32", "taxc-bdtaxr", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Save, new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "UnifiedDeclareReportEditPlugin_30", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "UnifiedDeclareReportEditPlugin_31", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "UnifiedDeclareReportEditPlugin_33", "taxc-bdtaxr", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips), ResManager.loadKDString("修改数据：手动修改引入的申报数据\n" +
                                    "重新计税：清空引入的申报数据，并使用自动计税",
                            "UnifiedDeclareReportEditPlugin_34", "taxc-bdtaxr", new Object[0]), MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                }
            } else {
                showInnerPage(orgid, skssqq, skssqz, refresh, VIEW, customEvent);
            }
        } else {
            // 暂存状态
            if ("A".equals(dyo.getString("billstatus"))) {
                // Example: an "A" record with refresh true opens in edit mode and recalculates;
                // with refresh false it opens read-only.
                showInnerPage(orgid, skssqq, skssqz, refresh, (refresh == true) ? EDIT : VIEW, customEvent);
            } else {
                showInnerPage(orgid, skssqq, skssqz, false, VIEW, customEvent);
            }
        }
    }

    private boolean beforeOpenDeclarePage() {
        return fireBeforeOpenDeclarePage();
    }


    /**
     * 校验组织税务配置
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return getUnifiedDeclareReportEditService().checkOrgTaxConfig(orgid, skssqq, skssqz);
    }

    /**
     * Builds the DeclareRequestModel for the child page, opens the page in the container, and then
     * sets the toolbar state for the mode.
     */
    private void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus, String customEvent) {
        getView().getFormShowParameter().getFormConfig().getAppId();
        Map<String, Object> customParams =  new HashMap<>(16);
        customParams.put("rootPageId", getView().getPageId());
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        customParams.put("taxlimit", taxLimit);
        customParams.put("templatetype", getTemplateType());
        customParams.put("ParentCache", "true");
        // For these three template types a message is shown and no child page opens.
        if (("zzsybnsr_ybfz".equals((String) customParams.get("templatetype")))) {
            this.getView().showConfirm(ResManager.loadKDString("被汇总组织无须申报", "UnifiedDeclareReportEditPlugin_35", "taxc-bdtaxr", new Object[0]), null);
            return;
        }
        if ("zzsybnsr_fzjg".equals((String) customParams.get("templatetype")) || "zzsybnsr_zjg".equals((String) customParams.get("templatetype"))) {
            this.getView().showConfirm(ResManager.loadKDString("汇总航空暂不支持纳税申报", "UnifiedDeclareReportEditPlugin_36", "taxc-bdtaxr", new Object[0]), null);
            return;
        }
        boolean readonly = false;
        // isDeclared must run here, before templateid and the bill number are read below, because
        // it refreshes those cache entries from the record.
        boolean isDeclare = isDeclared(getView().getPageId(), orgid, startDate, endDate);
        if (isDeclare) {
            readonly = true;
        }
        customParams.put("readonly", readonly);
        customParams.put("templateid", getPageCache().get("templateid"));
        Map<String, String> businessParams = getMainTableExtendParams();
        String templateType = (String)customParams.get("templatetype");
        // The handler for the template type supplies the bill number when none is cached and also
        // the model id.
        declareReportService = DeclareReportFactory.createHandler(templateType);
        String billNo = getPageCache().get(BILLNO);
        if (StringUtil.isBlank(billNo)){
            billNo = declareReportService.getBillNumber(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), orgid, businessParams);
        }
        getPageCache().put(BILLNO, billNo);
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.getBusinessMap().putAll(businessParams);
        requestModel.setModelId(declareReportService.getModleId());
        // The id is null when no record exists yet; orgid must be numeric because it is parsed for
        // the model.
        requestModel.setId(getSbbid(null, orgid, startDate, endDate));
        requestModel.setBillNo(billNo);
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType(templateType);
        requestModel.setOperation(operationStatus);
        requestModel.setCustomEvent(customEvent);
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        requestModel.setRefresh(refresh);
        requestModel.setUniKey(getUniKey());
        // The service receives the request model before the child page opens.
        setRequestModel(requestModel);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        FormShowParameter param = new FormShowParameter();
        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The new page id is cached before showForm so later calls find this child page.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        this.getView().updateView(CONTENT_TAB);
        // Buttons are set last, from the record's status, which isDeclared has just reread.
        setBtnStatus(orgid, startDate, endDate, operationStatus);
    }

    protected String getUniKey() {
        //申报类型code
        String templateType = getTemplateType();
        // The unique key comes from the template's handler applied to getMainTableParams, so it
        // reflects the model's org and period rather than this call's arguments.
        declareReportService = DeclareReportFactory.createHandler(templateType);
        return declareReportService.getUniKey(getMainTableParams());
    }

    /**
     * Finds the child's declare plugin as save does and calls its rangeCalc(IPageCache,
     * DeclareRequestModel) by reflection with an edit-mode request tagged with the recalc event.
     */
    protected void rangeCalc() {
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = (IPageCache)childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList){
            String name = plugin.getPluginName();
            //通过插件名找到申报插件
            if(name.endsWith("DeclarePlugin")){
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null){
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                String orgId = DynamicObjectUtils.getDynamicObjectStringValue(getModel().getDataEntity(), "org");
                String startDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqq");
                String endDate = DynamicObjectUtils.getDateStringValue(getModel().getDataEntity(), "skssqz");
                Map<String, String> businessParams = getMainTableExtendParams();
                // 单据编号获取
                //申报类型code
                String templateType = getTemplateType();
                declareReportService = DeclareReportFactory.createHandler(templateType);
                String billNo = getPageCache().get(BILLNO);
                // The cached bill number is reused; one is generated only when the cache is blank.
                if (StringUtil.isBlank(billNo)){
                    billNo = declareReportService.getBillNumber(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), orgId, businessParams);
                }
                DeclareRequestModel requestModel = new DeclareRequestModel();
                requestModel.getBusinessMap().putAll(businessParams);
                requestModel.setModelId(getModelId());
                requestModel.setId(getSbbid(null, orgId, startDate, endDate));
                requestModel.setBillNo(billNo);
                requestModel.setOrgId(Long.parseLong(orgId));
                requestModel.setTemplateType(getTemplateType());
                requestModel.setOperation(EDIT);
                requestModel.setCustomEvent(RECALC_KEY);
                requestModel.setSkssqq(startDate);
                requestModel.setSkssqz(endDate);
                requestModel.setRefresh(true);
                requestModel.setUniKey(getUniKey());
                setRequestModel(requestModel);
                Method rangeCalc = pluginClass.getMethod("rangeCalc", IPageCache.class, DeclareRequestModel.class);
                rangeCalc.invoke(taxDeclarePlugin, childPageCache, requestModel);
            } catch (Exception e) {
                logger.error("重新计算失败", (Throwable) e);
                String msg = ResManager.loadKDString("重新计算失败", "UnifiedDeclareReportEditPlugin_37", "taxc-bdtaxr", new Object[0]);
                // As in save, only a wrapped KDBizException shows its own message after the
                // separator.
                if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    //反射调用的异常包装在InvocationTargetException中，需取出实际抛出的异常
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else {
                    getView().showErrorNotification(msg);
                }
            }
        }
    }

    /**
     * 获取申报表页面编码
     * @return
     */
    public String getDeclareFormId() {
        // The service decides which form id is used for the child declaration page in
        // showInnerPage, operationSbb and reGetData.
        return getUnifiedDeclareReportEditService().getDeclareFormId();
    }

    private void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        // The mode is stored on the model first. The status-driven layout applies only to read
        // mode with an existing record; everything else gets the edit layout.
        this.getModel().setValue("operationStatus", operationStatus);
        DynamicObject dyo = getDeclareMain(orgid, startDate, endDate);
        if (dyo != null && VIEW.equals(operationStatus)) {
            String billstatus =  dyo.getString("billstatus");
            // Status "A" shows edit and submit. "B" hides edit, disables submit and enables audit.
            // "C" hides submit and disables audit. Other status values change no buttons here.
            if("A".equals(billstatus)){
                this.getView().setVisible(true, new String[]{"edit", VIEW_DRAFT_KEY, "submit", CLOSE_KEY});
                this.getView().setVisible(false, new String[]{AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE});
                this.getView().setEnable(true, new String[]{SUBMIT_KEY});
            }
            if("B".equals(billstatus)){
                this.getView().setVisible(true, new String[]{AUDIT_KEY, VIEW_DRAFT_KEY, "submit", CLOSE_KEY});
                this.getView().setVisible(false, new String[]{EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE});
                this.getView().setEnable(false, new String[]{SUBMIT_KEY});//提交按钮不隐藏设置为不可用
                this.getView().setEnable(true, new String[]{AUDIT_KEY});
            }
            if("C".equals(billstatus)){
                this.getView().setVisible(true, new String[]{AUDIT_KEY, VIEW_DRAFT_KEY, CLOSE_KEY});
                this.getView().setVisible(false, new String[]{EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, SUBMIT_KEY, ONE_KEY_GENERATE});
                this.getView().setEnable(false, new String[]{AUDIT_KEY});
            }
            // The workflow flag is accepted as Boolean true or the text "true", and then hides the
            // whole declare toolbar.
            Object checkisopenbyworkflow = getView().getFormShowParameter().getCustomParam("checkisopenbyworkflow");
            if (Objects.equals(checkisopenbyworkflow, Boolean.valueOf(true))
                    || Objects.equals(checkisopenbyworkflow, "true")) {
                this.getView().setVisible(false, new String[]{TOOL_BAR_DECLARE});
            }
            setExtendsControlsByBillstatus(billstatus);
        } else {
            this.getView().setVisible(false, new String[]{EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY });
            this.getView().setVisible(true, new String[]{ VIEW_DRAFT_KEY, RECALC_KEY, REGETDATA_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE});
            //单申报表可能未生成，所以dyo可能为空
            if (dyo!=null && StringUtils.equals("2", getPageCache().get("datatype"))){
                this.getView().setVisible(false, new String[]{RECALC_KEY, REGETDATA_KEY});
            }
            // The text "new" stands in for the status when editing or when no record exists, and
            // is written to the billstatus field.
            setExtendsControlsByBillstatus("new");
        }
    }

    /**
     * 根据单据状态设置扩展控件
     *
     * @param billstatus
     */
    protected void setExtendsControlsByBillstatus(String billstatus) {
        // The service adjusts its own controls first; then the status, or "new", is written to the
        // model's billstatus field.
        getUnifiedDeclareReportEditService().setExtendsControlsByBillstatus(billstatus);
        getModel().setValue("billstatus", billstatus);
    }

    private Long getSbbid(OperationStatus operationStatus, String orgid, String startDate, String endDate) {
        // Returns the main record's id, or null when org or dates are blank or no record matches.
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate);
        if(declareMain != null){
            return declareMain.getLong("id");
        }
        return null;
    }

    public DynamicObject getDeclareMain(String orgid, String skssqq, String skssqz) {
        // Any blank argument returns null without querying, so callers treat that like a missing
        // record.
        if (StringUtil.isBlank(orgid) || StringUtil.isBlank(skssqq) || StringUtil.isBlank(skssqz)) {
            return null;
        }
        String templateType = getTemplateType();
        // The extra filter is built from the model's current org and period through
        // getMainTableParams, not from this method's arguments.
        QFilter extendQfilter = getDeclareMainQueryParams();
        DynamicObject declareMain = YbnsrService.queryMultiDeclareMain(getMainTable(), Long.parseLong(orgid), templateType, skssqq, skssqz,extendQfilter);
        return declareMain;
    }

    /**
     * 获取申报主表
     * @return
     */
    public String getMainTable() {
        // Resolves the model id to a model number and then to that table's main table name through
        // MultiTableEnum.
        return MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
    }

    protected String getEntity(String templateType) {
        // The template's declare page is used as the entity name in operation logs.
        return TemplateEnum.getEnumByDeclareType(templateType).getDeclarePage();
    }

    public void beforeInit() {
        getUnifiedDeclareReportEditService().beforeInit();
    }


    public void init() {
        getUnifiedDeclareReportEditService().init();
    }

    public String getTaxType(){
        return getUnifiedDeclareReportEditService().getTaxType();
    }

    public String getTemplateType() {
        return getUnifiedDeclareReportEditService().getTemplateType();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The "resultData" page-cache JSON is parsed into a map and passed on with the event name
        // as the sheet id.
        Map<String, String> dataMap = JsonUtils.strToMap(getPageCache().get("resultData"));
        clientCallBackMethod(dataMap, e.getName());
    }

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid){
        getUnifiedDeclareReportEditService().clientCallBackMethod(dataMap, sheetid);
    }

    //初始化业务期间
    public void initPeriod(String orgId, Map<String, Object> customParams) {
        getUnifiedDeclareReportEditService().initPeriod(orgId, customParams);
    }

    /**
     *获取当前申报表modelId
     * @return
     */
    protected Long getModelId() {
       //申报类型code
        String templateType = getTemplateType();
        // The model id comes from the handler for the current template type; getModelNumber and
        // isDraftType build on it.
        declareReportService = DeclareReportFactory.createHandler(templateType);
        return declareReportService.getModleId();
    }

    /**
     *获取当前申报表modelNumber
     * @return
     */
    protected String getModelNumber() {
        Long modelId = getModelId();
        // A null or zero model id gives no model number.
        if (modelId == null || modelId == 0){
            return null;
        }
        return MultiTableEnum.getModelNumberById(String.valueOf(modelId));
    }

    protected boolean isDraftType() {
        DeclareTable declareTable = MultiTableEnum.getDeclareTable(getModelId());
        // A model id without a MultiTableEnum entry counts as not a draft model.
        return declareTable != null ? declareTable.isDraftModel() : Boolean.FALSE;
    }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) {
        // Returns whatever model the service hands back; callers in this class ignore the result.
        return getUnifiedDeclareReportEditService().setRequestModel(requestModel);
    }

    /**
     * 参数定制
     *
     * @param customParams
     * @return
     */
    protected Map<String, Object> paraCustomParams(Map<String, Object> customParams) {
        return getUnifiedDeclareReportEditService().paraCustomParams(customParams);
    }

    /**
     * 获取申报主表查询数据的附加查询条件
     *
     * @return
     */
    public QFilter getDeclareMainQueryParams() {
        // Combines the model's main-table parameters with the service extras and lets the
        // template's handler turn them into an extra QFilter.
        String templateType = getTemplateType();
        declareReportService = DeclareReportFactory.createHandler(templateType);
        Map params =  new HashMap(16);
        Map<String, String> mainTableParams = getMainTableParams();
        if (EmptyCheckUtils.isNotEmpty(mainTableParams)){
            params.putAll(mainTableParams);
        }
        return declareReportService.getDeclareMainQueryExtendFilter(params);
    }

    @Override
    public void pageRelease(EventObject e) {
        // When the page is released, the current user's edit lock on the cached record is
        // released, covering exits that bypass save and cancel.
        String sbbid = getPageCache().get(SBBID);
        if (StringUtils.isNotBlank(sbbid)){
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());
        }
    }

    public UnifiedDeclareReportEditService getUnifiedDeclareReportEditService(){
        // The service is fetched from the factory for this view on every call; no instance is kept
        // in a field.
        return UnifiedDeclareReportEditFactory.getInstance(getView());
    }

    protected boolean viewDialog(){
        // Gates the imported-data choice dialogs in openDeclarePage; false opens such records
        // read-only.
        return getUnifiedDeclareReportEditService().viewDialog();
    }

    /**
     * 从其他页面打开申报报表
     * @param customParams
     */
    protected void loadFromOtherPage(Map<String, Object> customParams) {
        getUnifiedDeclareReportEditService().loadFromOtherPage(customParams);
    }

    /**
     * 新老数据内存动态行数据区分
     * XXX#1#1
     * @param cellKey
     * @return
     */
    public boolean checkIsDynCell(String cellKey) {
        // A key counts as a dynamic-row cell when it has exactly three "#" parts and the middle
        // one is an integer: "r#2#5" is true, "r#x#5" and "r#2" are false, and "r#2#" splits into
        // two parts, so it is false.
        String[] splits = cellKey.split("#");
        if (splits.length == 3) {
            try {
                Integer.parseInt(splits[1]);
                return true;
            } catch (Exception e) {
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * 获取插件代理
     * @return
     */
    protected FormViewPluginProxy getPluginProxy(){
        // Returns this view's plugin proxy, so the fire methods iterate over the plugins attached
        // to this form, not the child page.
        return (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
    }

    /**
     * 调用插件beforeSave方法
     *
     * @return
     */
    public boolean fireBeforeSave(){
        // Stops at the first adapter that returns false; with no adapters the save proceeds.
        List<IFormPlugin> plugins = getPluginProxy().getPlugIns();
        for (int i = 0; i < plugins.size(); i++) {
            IFormPlugin plugin = plugins.get(i);
            if(plugin instanceof UnifiedDeclareReportEditAdapter){
                if(!((UnifiedDeclareReportEditAdapter) plugin).beforeSave()){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 调用插件doAfterSuccessSave方法
     */
    public void fireDoAfterSuccessSave(){
            // Every adapter is notified in list order; none can veto.
            List<IFormPlugin> plugins = getPluginProxy().getPlugIns();
            for (int i = 0; i < plugins.size(); i++) {
               IFormPlugin plugin = plugins.get(i);
            if(plugin instanceof UnifiedDeclareReportEditAdapter){
                 ((UnifiedDeclareReportEditAdapter) plugin).doAfterSuccessSave();
          }
        }
    }

    /**
     * 调用插件beforeOpenDeclarePage方法
     */
    public boolean fireBeforeOpenDeclarePage(){
        // Like fireBeforeSave, the first adapter returning false stops the page from opening; with
        // none, it opens.
        List<IFormPlugin> plugins = getPluginProxy().getPlugIns();
        for (int i = 0; i < plugins.size(); i++) {
            IFormPlugin plugin = plugins.get(i);
            if(plugin instanceof UnifiedDeclareReportEditAdapter){
                if(!((UnifiedDeclareReportEditAdapter) plugin).beforeOpenDeclarePage()){
                    return false;
                }
            }
        }
        return true;
    }
}
