/*
 * Base form plugin for a tax declaration host page. It picks an organization and a tax period,
 * then loads a separate declaration form into the tabcontent container and drives it through edit,
 * save, cancel, submit, audit, recalculation, data refetch and one-key generation. The host and
 * the embedded page share state through page caches. The host keeps the org id, the period
 * strings, the declaration id, the bill number and the embedded page id under "declarepageid"; the
 * embedded page's cache holds the request model, the loaded data and the edited cells that save,
 * cancel and refetch read back. Entry is afterCreateNewData, which takes a hyperlink path or a
 * menu path, checks the org and ends in openDeclarePage, where the stored record decides edit or
 * read mode. Toolbar clicks pass through beforeItemClick for the edit mutex, then afterDoOperation
 * or itemClick; confirmation dialogs come back to confirmCallBack keyed by callback id.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.MutexMappingEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {

    /**
     * Localized separator placed between the generic save-failure text and the wrapped business
     * exception message in save().
     */
    private static final String COMMA = ResManager.loadKDString("，", "AbstractDeclareReportPluginNew_39", "taxc-bdtaxr");
    private static Log logger = LogFactory.getLog(AbstractDeclareReportPluginNew.class);

    /**
     * Model field and page-cache key for the period start. The cache holds it as a formatted
     * string, while the model holds a Date.
     */
    private static final String SKSSQQ = "skssqq";
    private static final String SKSSQZ = "skssqz";

    protected static final String ORGID_KEY = "orgid";
    protected static final String OLD_ORGID_KEY = "oldorgid";
    protected static final String CONTENT_TAB = "tabcontent";
    /**
     * Page-cache key for the current declaration record id. isDeclared writes it into the root
     * page cache, and the edit mutex, printing and submit all use it as the object id.
     */
    protected static final String SBBID = "cache_sbbid";
    protected static final String EDIT_KEY = "edit";
    protected static final String SAVE_KEY = "save";
    protected static final String CANCEL_KEY = "cancel";
    protected static final String SUBMIT_KEY = "submit";
    protected static final String UNSUBMIT_KEY = "unsubmit";
    protected static final String RECALC_KEY = "recalc";
    protected static final String REGETDATA_KEY = "regetdata";
    private static final String VIEW_DRAFT_KEY = "viewdraft";
    protected static final String AUDIT_KEY = "audit";
    protected static final String UNAUDIT_KEY = "unaudit";
    protected static final String VIEWFLOWCHART_KEY = "viewflowchart";
    protected static final String REFRESH_KEY = "refresh";
    protected static final String CLOSE_KEY = "close";
    private static final String ONE_KEY_GENERATE = "onekeygenerate";
    private static final String LINK_TO_DRAFT_LIST = "linktodraftlist";
    protected static final String ORG_SEL = "org";
    private static final String DECLARE_PAGE_ENTITY_NEW = "bdtaxr_declare";
    /**
     * Root-page cache key for the bill status. isDeclared resets it to "A" before each lookup, so
     * a period without a record reads as not yet submitted.
     */
    protected static final String BILL_STATUS = "cache_billstatus";
    protected static final String BILLNO = "billno";
    /**
     * Callback ids for the imported-data dialogs raised in openDeclarePage. The modify id belongs
     * to the two-button yhs dialog; the mod id belongs to the three-button dialog that also offers
     * recalculating tax.
     */
    private static final String CALLBACKID_MOD = "modifyOrDelete";
    private static final String CALLBACKID_MODIFY = "callback_modify";
    private static final String TEMPLATE_TYPE = "templatetype";
    /**
     * Page-cache key for the template type passed in by a hyperlink. When set, openDeclarePage and
     * showInnerPage use it in place of getTemplateType().
     */
    public static final String TAXPAYER_TYPE_KEY = "taxPayerType";

    /**
     * Operation values handed to the embedded page: EDIT opens it editable, and VIEW ("read")
     * opens it read-only.
     */
    protected static final String EDIT = "edit";

    protected static final String VIEW = "read";

    @Override
    public void registerListener(EventObject e) {
        // Item clicks from both of these toolbars reach beforeItemClick and itemClick; a button
        // placed on any other toolbar would not.
        final String BAR_KEY = "toolbarap";
        final String TOOL_BAR_DECLARE = "toolbarapdeclare";
        this.addItemClickListeners(BAR_KEY, TOOL_BAR_DECLARE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Edit-mode buttons start hidden; setBtnStatus shows the right set once a declaration page
        // has been opened.
        this.getView().setVisible(Boolean.FALSE, EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
        // The hyperlink path needs all three of org id, period start and period end. If any is
        // missing, loading falls back to the menu path, which reads only the org id parameter.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 超链接时自动打开弹窗
        if (customParams.get(ORGID_KEY) != null && customParams.get(SKSSQQ) != null && customParams.get(SKSSQZ) != null) {
            this.loadFromHyperLinkClick(customParams);
        } else {
            // 从菜单上直接打开
            this.loadFromDeclareMenu();
        }
    }

    /**
     * Chooses an org from the org parameter or the login org, limited to the orgs the user has
     * permission on, then initializes the period and opens the declaration page. initPeriod runs
     * before beforeOpenInnerPage, which opens the page with the period strings it reads back from
     * the page cache. init() runs last, so subclasses see the loaded page.
     */
    private void loadFromDeclareMenu() {
        // 点击左侧菜单打开，默认取当前登录人权限
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String paramOrg = (String) customParams.get(ORGID_KEY);
        // A blank org parameter falls back to the org of the current request context; a
        // non-numeric value throws NumberFormatException.
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        // Null means no permitted tax org could be chosen, so loading ends with an error
        // notification instead of opening a page.
        Long orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
        if (orgid != null) {
            this.getPageCache().put(ORGID_KEY, String.valueOf(orgid));
            this.getPageCache().put(OLD_ORGID_KEY, String.valueOf(orgid));
            this.initPeriod(this.getModel(), this.getPageCache(), String.valueOf(orgid), customParams);
            this.beforeOpenInnerPage(String.valueOf(orgid), customParams);
            this.init();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础设置进行配置或联系管理员！", "AbstractDeclareReportPluginNew_0", "taxc-bdtaxr"));
        }
    }

    /**
     * Opens the page for an org and period given in custom params. The zero-declare flag comes
     * from an existing declaration record for that org, period and template type; a missing record
     * is treated as not zero-declare here, unlike beforeOpenInnerPage, which reads the system
     * parameter. When the check fails, nothing is cached or opened and init() is not called.
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        // 另外打开的界面界面
        String orgid = (String) customParams.get("orgid");
        IFormView formView = this.getView();
        String appid = formView.getFormShowParameter().getFormConfig().getAppId();
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgid));
        // The org id must match an existing org row, since get(0) on an empty result throws.
        String orgname = org.get(0).getString("name");
        orgname = orgname == null ? "" : orgname;
        DynamicObject declareMain = getDeclareMain(orgid, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), customParams.get("templatetype"));
        boolean checkResult ;
        if (declareMain != null && declareMain.getBoolean("zerodeclare")) {
            // The zero-declare tip is suppressed for template type zzstz, the same rule applied
            // wherever this tip appears.
            if (!"zzstz".equals(this.getTemplateType())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。", "AbstractDeclareReportPluginNew_1", "taxc-bdtaxr"),
                        orgname));
            }
            // Both check helpers return true when the org fails the check; only a false result
            // lets the page load continue below.
            checkResult = OrgCheckUtil.zeroDeclareCheck(this.getView(), orgid, appid,
                    Objects.requireNonNull(TaxAppEnum.getEnumInstanceByAppid(appid)).getCategoryCode());
        } else {
            checkResult = OrgCheckUtil.check(this.getView(), orgid, appid,
                    Objects.requireNonNull(TaxAppEnum.getEnumInstanceByAppid(appid)).getCategoryCode());
        }
        if (!checkResult) {
            // 即时刷新
            this.getModel().setValue("org", orgid);
            // The org and both period values are written to the model and to the page cache, so
            // later handlers reading the cache strings see the same values the user sees.
            this.getPageCache().put(ORGID_KEY, orgid);
            this.getPageCache().put(OLD_ORGID_KEY, orgid);
            String skssqqstr = (String) customParams.get(SKSSQQ);
            Date skssqq = DateUtils.stringToDate(skssqqstr);
            this.getModel().setValue(SKSSQQ, skssqq);
            this.getPageCache().put(SKSSQQ, skssqqstr);
            String skssqzstr = (String) customParams.get(SKSSQZ);
            Date skssqz = DateUtils.stringToDate(skssqzstr);
            this.getModel().setValue(SKSSQZ, skssqz);
            this.getPageCache().put(SKSSQZ, skssqzstr);
            customParams.get(REFRESH_KEY);
            String startDate = this.getPageCache().get(SKSSQQ);
            String endDate = this.getPageCache().get(SKSSQZ);
            // The templatetype parameter is cached as TAXPAYER_TYPE_KEY so that openDeclarePage
            // opens that template rather than getTemplateType(). The composite key on the next
            // line joins "templatetype", the org id, that type and both period strings; for
            // example, org 100 and type T give "templatetype100T" followed by the start and end
            // strings.
            this.getPageCache().put(TAXPAYER_TYPE_KEY, (String) customParams.get("templatetype"));
            this.getPageCache().put(TEMPLATE_TYPE + orgid + getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate, (String) customParams.get("taxPayerType"));
            // Refresh is requested only when the refresh parameter's string form is "true". A
            // Boolean true also matches through String.valueOf, while null or any other value
            // opens without refresh.
            this.openDeclarePage(orgid, skssqqstr, skssqzstr, "true".equals(String.valueOf(customParams.get(REFRESH_KEY))));
            this.init();
        }
    }

    /**
     * Menu-path counterpart of the hyperlink check. It reads the zero-declare flag from the system
     * parameter for the app and org, hides recalculation and refetch for zero-declare orgs, and
     * opens the page with the period already cached. A failed check stores null under the org key,
     * so later handlers find no cached org.
     */
    private void beforeOpenInnerPage(String orgid, Map<String, Object> customParams) {
        IFormView formView = this.getView();
        String appid = formView.getFormShowParameter().getFormConfig().getAppId();
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgid));
        String orgname = org.get(0).getString("name");
        orgname = orgname == null ? "" : orgname;
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(orgid));
        boolean checkResult ;
        if (zerodeclare) {
            if (!"zzstz".equals(this.getTemplateType())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。",
                        "AbstractDeclareReportPluginNew_1", "taxc-bdtaxr"), orgname));
            }
            checkResult = OrgCheckUtil.zeroDeclareCheck(this.getView(), orgid, appid,
                    Objects.requireNonNull(TaxAppEnum.getEnumInstanceByAppid(appid)).getCategoryCode());
            this.getView().setVisible(false, RECALC_KEY, REGETDATA_KEY);
        } else {
            checkResult = OrgCheckUtil.check(this.getView(), orgid, appid,
                    Objects.requireNonNull(TaxAppEnum.getEnumInstanceByAppid(appid)).getCategoryCode());
        }
        if (!checkResult) {
            // 即时刷新
            this.getModel().setValue("org", orgid); // 本界面赋值
            this.getPageCache().put(ORGID_KEY, orgid);
            this.openDeclarePage(this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), false);
        } else {
            this.getPageCache().put(ORGID_KEY, null);
        }

    }

    /**
     * Reacts to changes of the org field and of either period field. Every branch first caches the
     * current org id. After any branch that does not return early, the needMsg flag is dropped and
     * init() runs. With no org selected, only a tip is shown.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView rootView = this.getView();
        String appid = rootView.getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // Changes without an app id, or with an empty change set, are ignored.
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
        if (null != org) {
            this.getPageCache().put(ORGID_KEY, org.getString("id"));
            String templateType = getTemplateType();
            if (e.getProperty().getName().equals(ORG_SEL)) {
                Object object = changeData[0].getNewValue();
                // Clearing the org field is handled by checking the previous org. When that org
                // still passes, the old value is put back and processing continues below with the
                // restored org; when it fails, the handler returns and leaves the field blank.
                if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                    boolean checkResult;
                    boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", ((DynamicObject) changeData[0].getOldValue()).getLong("id"));
                    if (zerodeclare) {
                        this.getView().setVisible(false, RECALC_KEY, REGETDATA_KEY);
                        if (!"zzstz".equals(templateType)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。",
                                    "AbstractDeclareReportPluginNew_1", "taxc-bdtaxr"), ((DynamicObject) changeData[0].getOldValue()).getString("name")));
                        }
                        checkResult = OrgCheckUtil.zeroDeclareCheck(this.getView(),
                                ((DynamicObject) changeData[0].getOldValue()).getString("id"), appid, Objects.requireNonNull(
                                        TaxAppEnum.getEnumInstanceByAppid(appid)).getCategoryCode());
                    } else {
                        checkResult = OrgCheckUtil.check(this.getView(),
                                ((DynamicObject) changeData[0].getOldValue()).getString("id"), appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());

                    }
                    if (checkResult) {
                        return;
                    }
                    this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                }
                // The org is re-read because the branch above may have restored it. A record that
                // exists and is not zero-declare gets the normal check; otherwise the system
                // parameter decides, so a record flagged zero-declare is also routed by that
                // parameter.
                org = (DynamicObject) this.getModel().getValue(ORG_SEL);
                String orgid = org.getString("id");
                DynamicObject declareMain = this.getDeclareMain(orgid, this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), templateType);
                boolean checkResult;
                if (null != declareMain && !declareMain.getBoolean("zerodeclare")) {
                    checkResult = OrgCheckUtil.check(this.getView(), orgid, appid,
                            Objects.requireNonNull(TaxAppEnum.getEnumInstanceByAppid(appid)).getCategoryCode());
                } else {
                    boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(orgid));
                    if (zeroDeclare) {
                        if (!"zzstz".equals(templateType)) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。", "AbstractDeclareReportPluginNew_1", "taxc-bdtaxr"), org.getString("name")));
                        }
                        checkResult = OrgCheckUtil.zeroDeclareCheck(this.getView(), orgid, appid,
                                Objects.requireNonNull(TaxAppEnum.getEnumInstanceByAppid(appid)).getCategoryCode());
                    } else {
                        checkResult = OrgCheckUtil.check(this.getView(), orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
                    }
                }
                // The old value is null on a first selection; orgCheckResultHandle then gets a
                // null old id.
                DynamicObject oldOrgDyo = (DynamicObject) changeData[0].getOldValue();
                String oldorgid = oldOrgDyo != null ? oldOrgDyo.getString("id") : null;
                orgCheckResultHandle(oldorgid, orgid, checkResult);
            }
            if (e.getProperty().getName().equals(SKSSQQ)) {
                // A "dateChanged" marker in the cache absorbs one period-change event from either
                // field. It is removed when consumed, so the next change is handled normally.
                if (StringUtils.isNotBlank(this.getPageCache().get("dateChanged"))) {
                    this.getPageCache().remove("dateChanged");
                    return;
                }
                if (null == this.getModel().getValue(ORG_SEL)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-bdtaxr"));
                    return;
                }
                // needMsg defaults to true. initStartAndEndDate stores "false" while it writes the
                // default period, so invalid-period tips stay silent during that write.
                Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ? Boolean.valueOf(this.getPageCache().get("needMsg")) : Boolean.TRUE;
                DynamicObject declareMain = this.getDeclareMain(this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), templateType);
                // The zero-declare tip uses the record's flag when a record exists, and the system
                // parameter only when none does. It is informational and does not stop loading.
                if ((null != declareMain && declareMain.getBoolean("zerodeclare")) || (null == declareMain && SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(this.getPageCache().get("orgid"))))) {
                    if (!"zzstz".equals(templateType)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。", "AbstractDeclareReportPluginNew_1", "taxc-bdtaxr"), org.getString("name")));
                    }

                }
                if (Objects.isNull(changeData[0].getNewValue())) {
                    return;
                }
                // Subclasses can veto loading for the new date by returning true from
                // beforeLoadData.
                boolean noValid = this.beforeLoadData((Date) changeData[0].getNewValue());
                if (noValid) {
                    return;
                }
                // The new start is paired with the end currently in the model. extendLoadData lets
                // subclasses adjust the range before loadData.
                extendLoadData((Date) changeData[0].getNewValue(), (Date) this.getModel().getValue(SKSSQZ), needMsg);

            }
            if (e.getProperty().getName().equals(SKSSQZ)) {
                if (StringUtils.isNotBlank(this.getPageCache().get("dateChanged"))) {
                    this.getPageCache().remove("dateChanged");
                    return;
                }

                if (null == this.getModel().getValue(ORG_SEL)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-bdtaxr"));
                    return;
                }
                Boolean needMsg = StringUtil.isNotBlank(this.getPageCache().get("needMsg")) ? Boolean.valueOf(this.getPageCache().get("needMsg")) : Boolean.TRUE;
                DynamicObject declareMain = this.getDeclareMain(org.getString("id"), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), templateType);
                if ((null != declareMain && declareMain.getBoolean("zerodeclare")) || (null == declareMain && SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(this.getPageCache().get("orgid"))))) {
                    if (!"zzstz".equals(templateType)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0。",
                                "AbstractDeclareReportPluginNew_1", "taxc-bdtaxr"), org.getString("name")));
                    }

                }
                if (Objects.isNull(changeData[0].getNewValue())) {
                    return;
                }
                boolean noValid = this.beforeLoadData((Date) changeData[0].getNewValue());
                if (noValid) {
                    return;
                }
                extendLoadData((Date) this.getModel().getValue(SKSSQQ), (Date) changeData[0].getNewValue(), needMsg);
            }
            // needMsg is a one-shot flag, dropped after each handled change so that later user
            // edits show tips again.
            this.getPageCache().remove("needMsg");
            this.init();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-bdtaxr"));
        }
    }

    /**
     * Hook run before a period change loads data; the default never blocks.
     */
    protected boolean beforeLoadData(Date newValue) {
        return false;
    }

    /**
     * Hook between a period change and loadData; the default forwards the dates unchanged.
     */
    protected void extendLoadData(Date startDate, Date endDate, Boolean needMsg) {
        this.loadData(startDate, endDate, needMsg);
    }

    /**
     * Applies an org check result. True means the org failed, so the field is set back to the old
     * id (null if there was none). False caches the new org as both current and previous, resets
     * the period to the default for the first tax limit, and loads it without tips.
     */
    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        if (checkResult) {
            this.getModel().setValue(ORG_SEL, oldorgid);
        } else {
            this.getPageCache().put(ORGID_KEY, orgid);
            this.getPageCache().put(OLD_ORGID_KEY, orgid);
            initStartAndEndDate(true);
            this.loadData((Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ), Boolean.FALSE);
        }
    }

    /**
     * Opens the declaration page for the cached org only when the dates form an allowed period.
     * Invalid dates leave the cached period strings and the open page unchanged.
     */
    public void loadData(Date startDate, Date endDate, Boolean needMsg) {
        Boolean flag = this.isValidDates(startDate, endDate, needMsg);
        if (flag) {
            this.getPageCache().put(SKSSQQ, DateUtils.format(startDate));
            this.getPageCache().put(SKSSQZ, DateUtils.format(endDate));
            this.openDeclarePage(this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ), false);
        }
    }

    /**
     * Accepts the range when it matches any of the subclass's tax limits. With limits {"month",
     * "season"}, a range from the first to the last day of a quarter fails the month test but
     * passes the season test, so the result is true. A failing range returns false and shows the
     * allowed-limit tip only when needMsg is true. needMsg is unboxed here, so it must not be
     * null.
     */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        // 判断是否是合法期间
        boolean isvalid = false;
        String[] taxLimits = this.getTaxLimits();
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
            isvalid = isvalid || temp;
        }
        if (!isvalid) {
            if (needMsg) {
                String errMsg = buildErrorMsg(taxLimits);
                this.getView().showTipNotification(errMsg);
            }
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Maps each tax-limit code to its display name and joins the names with "、" in the order
     * getTaxLimits returns them. For example, {"month", "season"} produces one message naming both
     * periods.
     */
    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期必须为%s。", "AbstractDeclareReportPluginNew_3", "taxc-bdtaxr");
        List<String> nameList = new ArrayList<>(4);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    /**
     * Handles two kinds of client callbacks. "reFetchDataTaskcloseback" polls the background
     * refetch task started by reGetData. Any other name goes to clientCallBackMethod with the JSON
     * map cached under "resultData".
     */
    public void clientCallBack(ClientCallBackEvent e) {
        //重新获取数据 回调 刷新界面
        if (StringUtil.equals(e.getName(), "reFetchDataTaskcloseback")) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(getPageCache().get("reFetchDatataskId"));
            // Until the task reports it has ended, the same callback is registered again to fire
            // in 50 ms, so this method keeps polling the scheduler. A null task also leads to
            // another poll.
            if (taskInfo != null && taskInfo.isTaskEnd()) {
                if (StringUtil.isNotBlank(taskInfo.getData())) {
                    Map<String, String> data = (Map<String, String>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                    // A finished task whose result text parses to nothing is a hard error. A
                    // finished task with blank text only hides the loading mask, without
                    // reloading.
                    if (data == null || data.isEmpty()) {
                        throw new KDBizException("Data Error!");
                    }
                    // 页面信息
                    String pageid = this.getPageCache().get("declarepageid");
                    IFormView childView = this.getView().getView(pageid);
                    IPageCache childPageCache = childView.getService(IPageCache.class);
                    Map<String, String> childCacheData = childPageCache.getAll();
                    childCacheData.remove("FormShowParameter");
                    // The task's result map is merged over the old embedded page's custom params.
                    // The page is then reopened under a new page id flagged with customEvent
                    // "reFetchData". The new id replaces declarepageid, so later actions target
                    // the reloaded page.
                    Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
                    customParams.putAll(data);
                    FormShowParameter param = new FormShowParameter();
                    param.setFormId(this.getDeclareFormId());
                    param.getOpenStyle().setShowType(ShowType.InContainer);
                    param.getOpenStyle().setTargetKey(CONTENT_TAB);
                    String declarepageid = param.getPageId();
                    this.getPageCache().put("declarepageid", declarepageid);
                    customParams.put("declarepageid", declarepageid);
                    customParams.put("customEvent", "reFetchData");
                    param.setCustomParams(customParams);
                    this.getView().showForm(param);
                    this.getView().updateView(CONTENT_TAB);
                }
                this.getView().hideLoading(true);
            } else {
                this.getView().addClientCallBack("reFetchDataTaskcloseback", 50);
            }
            return;
        }
        Map<String, String> dataMap = JsonUtils.strToMap(getPageCache().get("resultData"));
        clientCallBackMethod(dataMap, e.getName());
        return;
    }

    /**
     * Enforces a per-declaration edit mutex before toolbar actions run. Edit tries to take the
     * lock and cancels the click when another holder is recorded. One-key generation, submit,
     * unsubmit, audit and unaudit are cancelled when another user holds the lock. Save, cancel and
     * close release the current user's lock before their operation runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();

        String entityname = this.getModel().getDataEntityType().getName();
        // Without a mutex entity mapping for this form, edit clicks skip locking entirely.
        String entity = MutexMappingEnum.getEntity(entityname);

        String sbbid = this.getPageCache().get(SBBID);

        Map<String, String> customparam = new HashMap<>();
        if (EDIT_KEY.equals(key)) {
            if (StringUtils.isNotBlank(entity)) {
                try {
                    String orgId = this.getPageCache().get(ORGID_KEY);
                    String startDate = this.getPageCache().get(SKSSQQ);
                    String endDate = this.getPageCache().get(SKSSQZ);
                    String pageid = this.getPageCache().get("declarepageid");
                    IFormView childView = this.getView().getView(pageid);
                    Object type = childView.getFormShowParameter().getCustomParams().get(TEMPLATE_TYPE);
                    // The lock's object id is the declaration record found for the cached org, the
                    // period and the embedded page's template type. Without such a record, the id
                    // stays the cached SBBID.
                    DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, type);
                    if (declareMain != null) {
                        sbbid = declareMain.getString("id");
                    }
                    MutexServiceImpl mutexService = new MutexServiceImpl();
                    customparam.put("dataObjId", sbbid);
                    customparam.put("entityKey", entity);
                    customparam.put("operationKey", "edit");
                    customparam.put("groupId", "declare_edit");
                    mutexService.setMutexLockInfo(customparam);

                    boolean isSuccessLock = mutexService.setMutexLock();
                    logger.info("DynamicEntity:{},Entity:{} lock : {}", entityname, entity, isSuccessLock);
                    // Once the lock is taken, the click proceeds. It also proceeds when no lock
                    // record can be found after a failed attempt.
                    if (isSuccessLock) {
                        return;
                    }
                    DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", QCP.equals, sbbid));
                    if (dynamicObject == null) {
                        return;
                    }
                    String user = dynamicObject.getString("user.name");

                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。",
                            "AbstractDeclareReportPluginNew_4", "taxc-bdtaxr"), user));
                    evt.setCancel(true);
                } catch (Exception e) {
                    // Any failure while locking is only logged, so the edit click goes through
                    // without a lock.
                    logger.error(e.getMessage());
                }
            }
        } else if (Sets.newHashSet(ONE_KEY_GENERATE, SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY).contains(key)) {
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", QCP.equals, sbbid));
            // The holder's user id is compared with the current user's id, so the current user's
            // own lock does not block these actions.
            if (dynamicObject != null && !dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。",
                        "AbstractDeclareReportPluginNew_4", "taxc-bdtaxr"), dynamicObject.get("user.name")));
                evt.setCancel(true);
            }
        } else if (SAVE_KEY.equals(key) || CANCEL_KEY.equals(key) || CLOSE_KEY.equals(key)) {
            MutexServiceImpl.releaseMutexLock(sbbid, "edit", RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case CANCEL_KEY:
                LocaleString cancelMsg = new LocaleString(ResManager.loadKDString("取消编辑中，请稍等（3S）", "AbstractDeclareReportPluginNew_6", "taxc-bdtaxr"));
                // The three-second loading mask covers the switch back to read mode. cancel() may
                // instead show a confirmation when there are unsaved edits.
                this.getView().showLoading(cancelMsg, 3000);
                this.cancel();
                break;
        }
    }

    /**
     * Treats the page as changed when the embedded page's cache holds a non-empty "updata_cellid"
     * map of edited cells. A missing embedded page or cache counts as unchanged.
     */
    private boolean isDataChanged() {
        // 判断是否保存过数据
        IFormView childPage = this.getView().getView(this.getPageCache().get("declarepageid"));
        if (childPage != null) {
            IPageCache childPageCache = childPage.getPageCache();
            if (childPageCache != null) {
                Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
                return updateMap != null && updateMap.size() > 0;
            }
        }
        return false;
    }

    /**
     * Leaves edit mode. With unsaved edits it asks first, and the answer arrives in
     * confirmCallBack under CANCEL_KEY. Otherwise, with no declaration record for the cached org
     * and period the host page closes; with a record, formula state is cancelled and the embedded
     * page reopens read-only through operationSbb.
     */
    private void cancel() {
        if (this.isDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CANCEL_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_7", "taxc-bdtaxr"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_8", "taxc-bdtaxr"));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n若不保存，将丢失这些更改", "AbstractDeclareReportPluginNew_9", "taxc-bdtaxr");
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            String orgId = this.getPageCache().get(ORGID_KEY);
            String startDate = this.getPageCache().get(SKSSQQ);
            String endDate = this.getPageCache().get(SKSSQZ);
            DynamicObject dyo = YbnsrService.queryYbnsr(orgId, getTemplateType(), startDate, endDate, null);
            if (dyo == null) {
                this.closeView();
            } else {
                this.enableSubmitBtn();
                FormulaService.cancel(this.getPageCache());
                this.operationSbb(CANCEL_KEY);
            }
        }
        // Runs on both branches, including before the user answers the dialog, so imported-data
        // declarations keep the draft, recalc, refetch and generate buttons hidden.
        hideBtnWhenEditImportData();
    }

    /**
     * 数据类型为引入（2）时，隐藏查看底稿、重新计算、重新取数和一键生成按钮
     */
    private void hideBtnWhenEditImportData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (StringUtils.equals("2", (String) customParams.get("datatype"))) {
            this.getView().setVisible(Boolean.FALSE, VIEW_DRAFT_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE);
        }
    }

    /**
     * Marks the close as programmatic, so beforeClosed skips the unsaved-changes prompt.
     */
    protected void closeView() {
        this.getPageCache().put("code_close", "true");
        this.getView().close();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Nothing happens here for operations that succeeded for no primary key, or for any
        // operation while no org is selected.
        if (afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().isEmpty()) {
            return;
        }
        if (this.getModel().getValue(ORG_SEL) == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-bdtaxr"));
            return;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
        Long orgId = org.getLong("id");
        // Zero-declare status for the draft checks below comes from the system parameter for this
        // app and org, not from a declaration record.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", orgId);
        switch (key) {
            case EDIT_KEY:
                this.getView().setVisible(Boolean.FALSE, SUBMIT_KEY, AUDIT_KEY, CLOSE_KEY, VIEWFLOWCHART_KEY, REFRESH_KEY);
                this.operationSbb("edit");
                this.hideBtnWhenEditImportData();
                break;
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                this.submit(key);
                break;
            case RECALC_KEY:
                this.recalc();
                break;
            case VIEW_DRAFT_KEY:
                // For zero-declare orgs, viewing drafts is refused here unless the cached taxpayer
                // type is zzsxgmnsr; viewDraft itself refuses zero-declare orgs in every case.
                if (zerodeclare && !"zzsxgmnsr".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制申报底稿。",
                            "AbstractDeclareReportPluginNew_10", "taxc-bdtaxr"), org.getString("name")));
                    return;
                }
                this.viewDraft();
                break;
            case ONE_KEY_GENERATE:
                if (zerodeclare && "zzsxgmnsr".equals(this.getPageCache().get(TAXPAYER_TYPE_KEY))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制申报底稿。",
                            "AbstractDeclareReportPluginNew_10", "taxc-bdtaxr"), org.getString("name")));
                    return;
                }
                this.onekeygenerate();
                break;
            case "print":
                this.print();
                break;
            case "regetdata":
                // The two taxpayer-information validators run before the confirmation dialog. The
                // refetch itself starts in confirmCallBack under REGETDATA_KEY.
                NsrxxValidatorUtils.nsrxxReviewed(orgId);
                NsrxxValidatorUtils.allRequiredFieldValidator(String.valueOf(orgId));
                this.reGetDataConform(); // confirm
                break;
            case VIEWFLOWCHART_KEY:
                viewFlowChart();
                break;
            case REFRESH_KEY:
                refresh();
                break;
            case SAVE_KEY:
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "AbstractDeclareReportPluginNew_5", "taxc-bdtaxr"));
                this.getView().showLoading(saveMsg, 3000);
                this.save();
                break;
        }
    }

    /**
     * Recomputes toolbar state in read mode from the stored declaration record. A missing org id
     * becomes "0", which passes the emptiness check, so only missing period strings skip the
     * refresh.
     */
    protected void refresh() {

        String orgId = this.getPageCache().get(ORGID_KEY) != null ? this.getPageCache().get(ORGID_KEY) : "0";
        String startDate = this.getPageCache().get(SKSSQQ);
        String endDate = this.getPageCache().get(SKSSQZ);

        if (StringUtil.isNotEmpty(orgId) && StringUtil.isNotEmpty(startDate) && StringUtil.isNotEmpty(endDate)) {
            setBtnStatus(orgId, startDate, endDate, VIEW);
        }
    }

    /**
     * Opens the workflow chart of the stored declaration record in a new main tab. Without a
     * record nothing happens. When the workflow service throws, the error is logged and shown as
     * the bill not being in a workflow.
     */
    protected void viewFlowChart() {
        String templateType = getTemplateType();
        String orgId = this.getPageCache().get(ORGID_KEY);
        String startDate = this.getPageCache().get(SKSSQQ);
        String endDate = this.getPageCache().get(SKSSQZ);

        if (StringUtil.isNotEmpty(orgId) && StringUtil.isNotEmpty(startDate) && StringUtil.isNotEmpty(endDate)) {
            DynamicObject object = YbnsrService.queryYbnsr(orgId, templateType, startDate, endDate, null);
            if (object != null) {
                OpenStyle openStyle = new OpenStyle();
                openStyle.setShowType(ShowType.MainNewTabPage);
                try {
                    WorkflowServiceHelper.viewFlowchart(this.getView().getPageId(), object.get("id"), openStyle);
                } catch (Exception e) {
                    logger.error("查看流程图异常", ThrowableHelper.toString(e));
                    this.getView().showErrorNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。",
                            "TaxDeclareQueryListPlugin_23", "taxc-bdtaxr-common"));
                }
            }
        }
    }

    /**
     * Collects the cell values that must survive a refetch and hands them to a background task,
     * together with the embedded page's cached request, data and edit maps. It then shows a
     * 30-second loading mask and starts polling through clientCallBack. It returns silently when
     * the embedded page has no cached request model.
     */
    protected void reGetData() {
        String pageid = this.getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        DeclareRequestModel requestModel = TreeUtils.getCache(childPageCache, "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(childPageCache, "declareData", DeclareResponseModel.class);
        Map<String, String> currentMap = TreeUtils.getCache(childPageCache, "updata_cellid_save", Map.class);
        if (requestModel == null) {
            return;
        }
        // When nothing has been saved from the embedded page yet, the freshly loaded response data
        // stands in as the current values.
        if (currentMap == null || currentMap.isEmpty()) {
            currentMap = responseModel.getData();
        }
        // 保留的
        Map<String, String> updateMapCache = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);

        //重取时锁定修改的单元格，如果再次重取时发现改单元格接口没有给数，那么就保留原来数据
        List<String> reGetDataHisCells = TaxDeclarePluginService.queryReGetDataHisCell(String.valueOf(requestModel.getId()));

        List<DynamicRowModel> dynamicRowModelList = responseModel.getDynRowList();

        // Precedence rises in three steps. Historical refetch cells keep their current non-blank
        // value, then manually edited cells overwrite them, then subclass business values
        // overwrite both. For example, history cell A1 at 10 plus a manual edit of A1 to 12 gives
        // A1=12, unless bussinessUpdateMap also returns A1. Cells that fall in dynamic rows are
        // left out of the first two steps.
        Map<String, String> updateMap = new HashMap<>(reGetDataHisCells.size());

        for (String cellKey : reGetDataHisCells) {
            if ( StringUtil.isNotBlank(cellKey)
                    && StringUtil.isNotBlank(currentMap.get(cellKey)) //页面数据有值
                    && DynamicRowService.matchDyn(dynamicRowModelList, cellKey) == null) {

                updateMap.put(cellKey, currentMap.get(cellKey));
            }
        }

        if (updateMapCache != null && !updateMapCache.isEmpty()) {
            for (Map.Entry<String, String> entry : updateMapCache.entrySet()) {
                if (DynamicRowService.matchDyn(dynamicRowModelList, entry.getKey()) != null ) {
                    continue;
                }

                updateMap.put(entry.getKey(), entry.getValue());
            }
        }

        Map<String, String> bussinessUpdateMap = this.bussinessUpdateMap(currentMap);
        if (bussinessUpdateMap != null && !bussinessUpdateMap.isEmpty()) {
            updateMap.putAll(bussinessUpdateMap);
        }
        Map<String, Object> dispatchParams = new HashMap<>(16);
        dispatchParams.put("declareRequest", childPageCache.get("declareRequest"));
        dispatchParams.put("declareData", childPageCache.get("declareData"));
        dispatchParams.put("updata_cellid_save", childPageCache.get("updata_cellid_save"));
        dispatchParams.put("updata_cellid", childPageCache.get("updata_cellid"));
        // The merged map is serialized to JSON alongside the raw cache strings, because job params
        // travel as plain values.
        dispatchParams.put("updateMap", SerializationUtils.toJsonString(updateMap));
        dispatch(dispatchParams, TaxDeclareReFetchDataTask.class.getName(), "reFetchDataTaskcloseback");
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等......", "TaxDeclarePlugin_31", "taxc-bdtaxr")), 30000);
        this.getView().addClientCallBack("reFetchDataTaskcloseback", 50);
    }

    /**
     * Hook for template-specific cells to force during refetch. Entries returned here override
     * both historical and manually edited values; the default adds none.
     */
    protected Map<String, String> bussinessUpdateMap(Map<String, String> currentMap) {
        return new HashMap<>(0);
    }

    /**
     * 打印
     */
    protected void print() {
        // Passes the cached template id, template type and declaration id to the modal print form.
        // Any of them can be null when no declaration has been loaded.
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        params.put("templateId", this.getPageCache().get("templateid"));
        params.put("templateType", this.getTemplateType());
        params.put("sbbid", this.getPageCache().get(SBBID));
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看底稿
     */
    protected void viewDraft() {
        String orgid = this.getPageCache().get(ORGID_KEY);
        String startDate = this.getPageCache().get(SKSSQQ);
        String endDate = this.getPageCache().get(SKSSQZ);
        DynamicObject sbbObject = this.queryNsrxx(orgid, startDate, endDate);
        // With no declaration record the bill status is taken as "A", so a missing draft is
        // tolerated and the draft page opens.
        String billstatus = Optional.ofNullable(sbbObject).map(s -> s.getString("billstatus")).orElseGet(()->"A");
        if (StringUtil.isEmpty(orgid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-bdtaxr"));
            return;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
        String orgName = org != null ? org.getString("name") : "";
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(orgid));
        if (zerodeclare) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制申报底稿。",
                    "AbstractDeclareReportPluginNew_11", "taxc-bdtaxr"), orgName));
            return;
        }
        // The draft is looked up by org, by the draft type mapped from the declaration's template
        // type, and by exact start and end dates.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));

        String templateType = this.getTemplateType();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        QFilter templateFilter = new QFilter("templatetype", QCP.equals, templateEnum.getDraftType());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", "id,type", new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});
        // 已提交或已审核的申报表没有底稿时提示
        if (dynamicObject == null && ("B".equals(billstatus) || "C".equals(billstatus))) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前申报表不存在底稿。", "AbstractDeclareReportPluginNew_12", "taxc-bdtaxr"), orgName));
            return;
        }

        if (StringUtil.isBlank(templateEnum.getDraftPage())){
            this.getView().showTipNotification(ResManager.loadKDString("当前申报表暂不支持查看底稿。", "AbstractDeclareReportPluginNew_13", "taxc-bdtaxr"));
            return;
        }

        Map<String, Object> customParams = new HashMap<>();
        customParams.put(ORGID_KEY, orgid);
        customParams.put(SKSSQQ, startDate);
        customParams.put(SKSSQZ, endDate);
        // Without a draft record, the type parameter is an empty string.
        customParams.put("type", Optional.ofNullable(dynamicObject).map(s -> s.getString("type")).orElse(""));
        customParams.put("draftpurpose", "nssb");
        customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
        PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), this.getView(), customParams, this);
        return;
    }

    /**
     * 按操作类型重新打开申报表页面
     *
     * @param operationType final String EDIT = "edit"; final String VIEW = "read";
     */
    public void operationSbb(String operationType) {
        // The embedded view found through declarepageid must exist, and its show parameter must
        // carry custom params, or this throws.
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        String oldPageId = this.getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(oldPageId);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        if (customParams == null) {
            throw new KDBizException("Params Error!");
        }
        // Saving keeps the "oldData" snapshot in the embedded cache and params; every other
        // operation drops it before reopening.
        if (!SAVE_KEY.equals(operationType)) {
            TreeUtils.removeCache(childPageCache, "oldData");
            customParams.remove("oldData");
        }
        // The whole embedded cache is copied into the new page's params so the reopened page can
        // restore its state. The FormShowParameter and declarePageCache entries are removed from
        // the copy.
        customParams.putAll(childPageCache.getAll());
        customParams.remove("FormShowParameter");
        if (customParams.containsKey("declarePageCache")) {
            customParams.remove("declarePageCache");
        }
        FormShowParameter param = new FormShowParameter();
        // Only "edit" opens the page editable. Save, cancel and view all reopen it read-only,
        // while customEvent still records the actual operation.
        String operation = operationType.equals("edit") ? "edit" : "read";
        customParams.put("operation", operation);
        customParams.put("customEvent", operationType); // 当前操作
        customParams.put("sheetid", sheetId);
        customParams.put(REFRESH_KEY, "false");
        if (StringUtils.isNotBlank(sheetname)) {
            customParams.put("sheetname", sheetname);
        }
        DeclareRequestModel requestModel = TreeUtils.getCache(childPageCache, "declareRequest", DeclareRequestModel.class);
        // Cancel rebuilds the request model from the cached org and period, so it reflects the
        // stored record rather than the embedded page's edited request.
        if (CANCEL_KEY.equals(operationType)) {
            String orgId = this.getPageCache().get(ORGID_KEY);
            String startDate = this.getPageCache().get(SKSSQQ);
            String endDate = this.getPageCache().get(SKSSQZ);
            requestModel = new DeclareRequestModel();
            createZeroDeclareParams(orgId, startDate, endDate, appid, customParams, requestModel);
        }
        // Editing needs a stored record id; without one an error is shown and nothing reopens.
        if (requestModel.getId() == null && operationType.equals("edit")) {
            this.getView().showErrorNotification(ResManager.loadKDString("不存在当前条件下的申报表，请重新选择。", "AbstractDeclareReportPluginNew_14", "taxc-bdtaxr"));
            return;
        }
        requestModel.setTemplateType((String) customParams.get("templatetype"));
        requestModel.setOperation(operation);
        requestModel.setCustomEvent(operationType);
        requestModel.setRefresh(Boolean.FALSE);
        requestModel.getBusinessMap().putAll(getBizParams());
        customParams.put("declareRequest", SerializationUtils.toJsonString(requestModel));
        param.setFormId(this.getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // A new page id replaces declarepageid, so all later lookups of the embedded view use the
        // reopened page.
        String pageid = param.getPageId();
        this.getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        setBtnStatus(operationType, requestModel);
    }

    /**
     * Toolbar state after operationSbb. Edit mode shows the editing and calculation buttons and
     * logs an operator entry, with the cached bill number, for zzs and qysds templates. Any other
     * operation shows the read-mode set. Afterwards, the zzsybnsr_yz_fzjg template and
     * zero-declare requests hide further buttons in either mode.
     */
    private void setBtnStatus(String operationType, DeclareRequestModel requestModel) {
        if ("edit".equals(operationType)) {
            this.getView().setVisible(Boolean.FALSE, EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY);
            this.getView().setVisible(Boolean.TRUE, VIEW_DRAFT_KEY, RECALC_KEY, REGETDATA_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
            String templatetype = getTemplateType();
            if(StringUtils.trimToEmpty(templatetype).startsWith("zzs")){
                OperatorDialogUtils.operateDialog("zzs",TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),ResManager.loadKDString("编辑","AbstractDeclareReportPluginNew_15","taxc-bdtaxr"), String.format(ResManager.loadKDString("编码为%s的申报表正在编辑中","AbstractDeclareReportPluginNew_16","taxc-bdtaxr"), getPageCache().get(BILLNO)));
            }else if(StringUtils.trimToEmpty(templatetype).startsWith("qysds")){
                OperatorDialogUtils.operateDialog("qysds",TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),ResManager.loadKDString("编辑","AbstractDeclareReportPluginNew_15","taxc-bdtaxr"), String.format(ResManager.loadKDString("编码为%s的申报表正在编辑中","AbstractDeclareReportPluginNew_16","taxc-bdtaxr"), getPageCache().get(BILLNO)));
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY, VIEWFLOWCHART_KEY,REFRESH_KEY);
            this.getView().setVisible(Boolean.FALSE, AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE);
            this.getView().setEnable(Boolean.TRUE, SUBMIT_KEY);
        }
        // zzsybnsr_yz_fzjg 隐藏底稿和一键生成
        if ("zzsybnsr_yz_fzjg".equals(requestModel.getTemplateType())) {
            this.getView().setVisible(Boolean.FALSE, ONE_KEY_GENERATE, VIEW_DRAFT_KEY);
        }
        // 零申报组织
        if ("1".equals(requestModel.getBusinessMap().get("zerodeclare"))) {
            this.getView().setVisible(false, RECALC_KEY, REGETDATA_KEY);
        }
    }

    /**
     * 各个不同申报页面各不同的业务参数
     */
    protected Map<String, String> getBizParams() {
        // The default is empty. Entries are merged into the request model's business map in
        // operationSbb, save and showInnerPage after zerodeclare has been set, so a key named
        // zerodeclare returned here would replace it.
        return new HashMap<>(4);
    }

    /**
     * 保存
     */
    public void save() {
        // Saves through the embedded page's plugin whose name ends with "TaxDeclarePlugin",
        // calling its public saveClick(IPageCache, DeclareRequestModel) by reflection. Records
        // already submitted or audited (status other than "A") are refused. On success, the
        // embedded page reopens read-only via operationSbb(SAVE_KEY).
        String pageid = this.getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();

                String orgId = this.getPageCache().get("orgid");
                String startDate = this.getPageCache().get("skssqq");
                String endDate = this.getPageCache().get("skssqz");
                Object type = childView.getFormShowParameter().getCustomParams().get(TEMPLATE_TYPE);
                DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, type);
                if (declareMain!= null && !"A".equals(declareMain.getString("billstatus"))){
                    this.getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核,不允许修改保存！","AbstractDeclareReportPluginNew_17","taxc-bdtaxr"));
                    return;
                }
                // The request id is the stored record's id, or null when the period has no record
                // yet.
                declareRequestModel.setId(getSbbid(null, orgId, startDate, endDate, type));
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setTemplateType(getTemplateType());
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation(EDIT);
                declareRequestModel.setSkssqq(startDate);
                declareRequestModel.setSkssqz(endDate);
                declareRequestModel.getBusinessMap().putAll(getBizParams());
                BaseResult resultMap = (BaseResult) (saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel));
                // A result code of 500 is the only failure code checked; any other code counts as
                // success.
                if (500 == (resultMap.getCode())) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败,原因：%s",
                            "AbstractDeclareReportPluginNew_18", "taxc-bdtaxr"), resultMap.getMessage()));
                    return;
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AbstractDeclareReportPluginNew_19","taxc-bdtaxr"));
                String billno = this.getPageCache().get(BILLNO);
                String templatetype = getTemplateType();
                if(StringUtils.trimToEmpty(templatetype).startsWith("zzs")){
                    OperatorDialogUtils.operateDialog("zzs",TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),ResManager.loadKDString("保存","AbstractDeclareReportPluginNew_20","taxc-bdtaxr"), String.format(ResManager.loadKDString("编码为%s的申报表保存成功","AbstractDeclareReportPluginNew_21","taxc-bdtaxr"), billno));
                }else if(StringUtils.trimToEmpty(templatetype).startsWith("qysds")){
                    OperatorDialogUtils.operateDialog("qysds",TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),ResManager.loadKDString("保存","AbstractDeclareReportPluginNew_20","taxc-bdtaxr"), String.format(ResManager.loadKDString("编码为%s的申报表保存成功","AbstractDeclareReportPluginNew_21","taxc-bdtaxr"),billno));
                }
            } catch (Exception e) {
                logger.error("保存失败", e);
                String msg = ResManager.loadKDString("保存失败", "AbstractDeclareReportPluginNew_22", "taxc-bdtaxr");
                // Errors thrown inside saveClick arrive wrapped in InvocationTargetException. A
                // business exception shows its own message after the separator. A platform
                // exception whose cause mentions 10^13 becomes the amount-length message. A cause
                // mentioning "already exists" becomes the duplicate-save message.
                if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    InvocationTargetException exp = ((InvocationTargetException) e);
                    Throwable targetException = exp.getTargetException();
                    this.getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof KDException
                        && e.getCause().toString().contains("10^13")) {

                    msg = ResManager.loadKDString("保存失败，金额整数位长度不能超过13位。", "AbstractDeclareReportPluginNew_23", "taxc-bdtaxr");

                    this.getView().showErrorNotification(msg);
                } else {
                    if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException().getCause() != null &&
                            ((InvocationTargetException) e).getTargetException().getCause().toString().contains("already exists")) {

                        msg = ResManager.loadKDString("保存失败，相同数据重复保存，请退出后重新修改保存。", "AbstractDeclareReportPluginNew_47", "taxc-bdtaxr");
                    }
                    this.getView().showErrorNotification(msg);
                }
                // After any failure the method returns before enableSubmitBtn, leaving the buttons
                // as they were.
                return;
            }
            this.operationSbb(SAVE_KEY);
        }
        // Also reached when no matching plugin exists, in which case nothing is saved.
        this.enableSubmitBtn();
        hideBtnWhenEditImportData();
    }

    public void enableSubmitBtn() {
        this.getView().setVisible(Boolean.TRUE, SUBMIT_KEY);
    }

    /**
     * Runs submit, unsubmit, audit or unaudit on the stored tcvat_nsrxx record through
     * DeclareUtils, then refreshes the buttons in read mode. After a successful audit of a
     * template type containing qysdsnb, the record id list is also sent to the tccit sync service.
     */
    public void submit(String key) {
        String sbbid = null;
        DynamicObject declare = queryNsrxx(this.getPageCache().get(ORGID_KEY), this.getPageCache().get(SKSSQQ), this.getPageCache().get(SKSSQZ));
        if (declare != null) {
            sbbid = declare.getString("id");
        }
        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            boolean flag = DeclareUtils.submit(this.getView(), pklist, key, "tcvat_nsrxx", false);
            if (flag) {
                String orgId = this.getPageCache().get(ORGID_KEY);
                String startDate = this.getPageCache().get(SKSSQQ);
                String endDate = this.getPageCache().get(SKSSQZ);
                setBtnStatus(orgId, startDate, endDate, VIEW);
                if (AUDIT_KEY.equals(key) && this.getTemplateType().contains("qysdsnb")) {
                    DispatchServiceHelper.invokeBizService("taxc", "tccit",
                            "MbksTaxbookSyncService", "syncData", new Object[]{pklist});
                }
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "AbstractDeclareReportPluginNew_24", "taxc-bdtaxr"));
        }
    }

    /**
     * Returns null without querying when the org or either period string is blank. Otherwise it
     * looks up the record by template type with an empty extra-condition map.
     */
    private DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        }
        return YbnsrService.queryYbnsr(orgId, getTemplateType(), startdate, enddate, Collections.emptyMap());
    }

    /**
     * Only asks for confirmation; the recalculation runs in confirmCallBack under RECALC_KEY.
     */
    private void recalc() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_25", "taxc-bdtaxr"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_26", "taxc-bdtaxr"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重置报表将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行操作？",
                "AbstractDeclareReportPluginNew_48", "taxc-bdtaxr");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * Only asks for confirmation; on Yes, confirmCallBack calls reGetData.
     */
    private void reGetDataConform() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REGETDATA_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_25", "taxc-bdtaxr"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_26", "taxc-bdtaxr"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重新取数会保留单元格的手工调整值，单元格的取数公式与单元格间的计算公式将会重新计算，是否要执行此操作？", "AbstractDeclareReportPluginNew_49", "taxc-bdtaxr");
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 一键编制
     */
    private void onekeygenerate() {
        // Requires the tcdrs feature-group license. If a draft already exists for the org, period
        // and purpose, the user must confirm first, and the draft is serialized as the dialog's
        // custom value so confirmCallBack can check its bill status. With no draft, the engine
        // runs at once.
        logger.info("start onekeygenerate=============");
        long start = System.currentTimeMillis();
        String orgid = getPageCache().get(ORGID_KEY);
        LicenseCheckResult checkResult = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
        if (!checkResult.getHasLicense()) {
            getView().showErrorNotification(ResManager.loadKDString("没有计税底稿服务特性分组许可，请联系管理员", "AbstractDeclareReportPluginNew_28", "taxc-bdtaxr"));
            return;
        }
        String skssqq = getPageCache().get(SKSSQQ);
        String skssqz = getPageCache().get(SKSSQZ);
        //调整原因   默认为nssb
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
        String draftType = templateEnum.getDraftType();
        DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, draftpurpose);
        if (draft != null) {
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
            String msg = String.format(ResManager.loadKDString("【%1$s】在【%2$s】至【%3$s】已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，是否要执行此操作？",
                    "AbstractDeclareReportPluginNew_29", "taxc-bdtaxr"), orgObj.getString("name"), skssqq, skssqz);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ONE_KEY_GENERATE, this);
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks, null, SerializationUtils.toJsonString(draft));
        } else {
            long startEng = System.currentTimeMillis();
            executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
            logger.info("exec executeEngineHandler，耗时：" + (System.currentTimeMillis() - startEng));
        }
        logger.info("end onekeygenerate，耗时：" + (System.currentTimeMillis() - start));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Finishes every confirmation raised by this plugin, dispatching on the callback id. Org
        // and period come from the page cache, and the draft purpose defaults to nssb.
        String callBackId = e.getCallBackId();
        String orgId = this.getPageCache().get(ORGID_KEY);
        String skssqq = this.getPageCache().get(SKSSQQ);
        String skssqz = this.getPageCache().get(SKSSQZ);
        //调整原因 默认为nssb
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        String templateType = this.getTemplateType();
        switch (callBackId) {
            case "recalc":
                // The period is checked before the answer, so an invalid period aborts even a Yes
                // and shows the tip.
                if (!this.isValidDates((Date) this.getModel().getValue(SKSSQQ), (Date) this.getModel().getValue(SKSSQZ), Boolean.TRUE)) {
                    return;
                }
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (orgId == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportPluginNew_2", "taxc-bdtaxr"));
                        return;
                    }
                    // The recalc flag is set on the host's show parameter before reopening with
                    // refresh=true. Per openDeclarePage, that opens the page editable when the
                    // record is in status A or absent.
                    getView().getFormShowParameter().setCustomParam("recalc", true);
                    openDeclarePage(orgId, skssqq, skssqz, true);
                    String billno = this.getPageCache().get(BILLNO);
                    String templatetype = getTemplateType();
                    if(StringUtils.trimToEmpty(templatetype).startsWith("zzs")){
                        OperatorDialogUtils.operateDialog("zzs",TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),ResManager.loadKDString("重新计算","AbstractDeclareReportPluginNew_30","taxc-bdtaxr"), String.format(ResManager.loadKDString("编码为%s的申报表重新计算成功","AbstractDeclareReportPluginNew_31","taxc-bdtaxr"), billno));
                    }else if(StringUtils.trimToEmpty(templatetype).startsWith("qysds")){
                        OperatorDialogUtils.operateDialog("qysds",TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),ResManager.loadKDString("重新计算","AbstractDeclareReportPluginNew_30","taxc-bdtaxr"), String.format(ResManager.loadKDString("编码为%s的申报表重新计算成功","AbstractDeclareReportPluginNew_31","taxc-bdtaxr"), billno));
                    }
                }
                break;
            //点击查看底稿
            case VIEW_DRAFT_KEY:
                // Reached when the engine raised need_show_confirm in executeEngineHandler. Yes
                // opens the template's draft page in a new tab.
                if (e.getResult() == MessageBoxResult.Yes) {
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);

                    if (StringUtil.isBlank(templateEnum.getDraftPage())){
                        this.getView().showTipNotification(ResManager.loadKDString("当前申报表暂不支持查看底稿。", "AbstractDeclareReportPluginNew_13", "taxc-bdtaxr"));
                        return;
                    }

                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    customParams.put("draftpurpose", "nssb");
                    customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());
                    
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), this.getView(), customParams, this);
                }
                break;
            // Two-button imported-data dialog: Yes opens the data read-only, and No closes the
            // host page.
            case CALLBACKID_MODIFY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    showInnerPage(orgId, skssqq, skssqz, false, "read");
                } else {
                    this.closeView();
                }
                break;
            // Three-button imported-data dialog. Yes deletes the imported report and its draft,
            // opens the draft page to recalculate, and closes this page. No opens the imported
            // data for editing with the draft and calculation buttons hidden. Cancel closes the
            // page.
            case CALLBACKID_MOD:
                if (e.getResult() == MessageBoxResult.Yes) {
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    if (StringUtil.isBlank(templateEnum.getDraftPage())){
                        this.getView().showTipNotification(ResManager.loadKDString("当前申报表暂不支持重新计税", "AbstractDeclareReportPluginNew_32", "taxc-bdtaxr"));
                        return;
                    }
                    TemplateUtils.deleteReport(Long.valueOf(orgId), templateType, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), null);
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, draftpurpose);
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put("draftpurpose", draftpurpose);
                    customParams.put(SKSSQZ, skssqz);

                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), this.getView(), customParams, this);
                    this.closeView();
                } else if (e.getResult() == MessageBoxResult.No) {
                    showInnerPage(orgId, skssqq, skssqz, false, "edit");
                    this.getView().setVisible(Boolean.FALSE, VIEW_DRAFT_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE);
                } else {
                    this.closeView();
                }
                break;
            case ONE_KEY_GENERATE:
                // The custom value is the draft serialized in onekeygenerate. A draft whose status
                // is not "A" cannot be regenerated, so the user is offered the draft list instead.
                if (e.getResult() == MessageBoxResult.Yes) {
                    String customVaule = e.getCustomVaule();
                    JSONObject object = JSONObject.parseObject(customVaule);
                    if (!"A".equals(object.getString("billstatus"))) {
                        String msg = String.format(ResManager.loadKDString("【%s】已提交审核，无法删除，是否需要前往底稿查询界面修改？", "AbstractDeclareReportPluginNew_33", "taxc-bdtaxr")
                                , object.getString(BILLNO));
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);
                        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, object.getString(BILLNO));
                        break;
                    }
                    this.executeEngineHandler(orgId, skssqq, skssqz, templateType);
                }
                break;
            // Opens the draft query list filtered by org and period, reusing the host's own custom
            // params map. Only the qysdsjb query page gets a draft-type filter and a title.
            case LINK_TO_DRAFT_LIST:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String draftQueryPage = TemplateEnum.getEnumByDeclareType(getTemplateType()).getDraftQueryPage();
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    customParams.put(ORGID_KEY, Collections.singletonList(orgId));
                    customParams.put("startdate", DateUtils.stringToDate(skssqq));
                    customParams.put("enddate", DateUtils.stringToDate(skssqz));
                    String title = null;
                    if (TemplateEnum.QYSDSJB.getDraftQueryPage().equals(draftQueryPage)) {
                        customParams.put("drafttype", "qysdsjb");
                        title = ResManager.loadKDString("预缴申报底稿查询", "AbstractDeclareReportPluginNew_34", "taxc-bdtaxr");
                    }
                    PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, this.getView(), customParams, title);
                }
                break;
            // Yes opens the template's draft page for the cached org and period, without a draft
            // purpose.
            case "handle_onekey_generate_exception":
                if (e.getResult() == MessageBoxResult.Yes) {
                    String declareType = this.getTemplateType();
                    String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put(SKSSQQ, skssqq);
                    customParams.put(SKSSQZ, skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, this.getView(), customParams, this);
                }
                break;
            // Yes discards the unsaved edits: with no record the page closes, otherwise it reopens
            // read-only. Any other answer leaves edit mode as it is.
            case CANCEL_KEY:
                DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz, null);
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (dyo == null) {
                        this.closeView();
                    } else {
                        this.enableSubmitBtn();
                        FormulaService.cancel(this.getPageCache());
                        // 此处不释放互斥锁
                        operationSbb(VIEW);
                    }
                }
                break;
            // Answer to the prompt from beforeClosed. On Yes, closeView sets code_close, which
            // lets the repeated close through.
            case CLOSE_KEY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    closeView();
                }
                break;
            case REGETDATA_KEY:
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.reGetData();
                }
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 提交
        if (SUBMIT_KEY.equals(operate.getOperateKey())) {
            // The submit operation receives the cached declaration id as the sbbid variable.
            operate.getOption().setVariableValue("sbbid", this.getPageCache().get("cache_sbbid"));
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Cancels a user-initiated close while the embedded page has edited cells, and asks first.
        // Closes started by closeView carry code_close and pass straight through.
        String code_close = this.getPageCache().get("code_close");
        if (this.isDataChanged() && !("true".equals(code_close))) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportPluginNew_7", "taxc-bdtaxr"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportPluginNew_8", "taxc-bdtaxr"));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n若不保存，将丢失这些更改", "AbstractDeclareReportPluginNew_9", "taxc-bdtaxr");
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    /**
     * Runs the one-key generation engine for the template type under a distributed lock keyed by
     * org, start, end and template type; for example, org 100 and type T give
     * "100_<start>_<end>_T". Two sessions therefore cannot generate the same declaration at the
     * same moment. If the lock is not obtained within 30 seconds, nothing runs and no message is
     * shown. After execution, the page reopens with refresh=true.
     */
    private void executeEngineHandler(String orgId, String skssqq, String skssqz, String templateType) {
        logger.info("start executeEngineHandler=============");
        long start = System.currentTimeMillis();
        String key = String.format("%s_%s_%s_%s", orgId, skssqq, skssqz, templateType);
        DLock lock = DLock.create(key);
        EngineHandler handler = EngineHandlerFactory.createHandler(templateType);
        EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, this.getPageCache());
        try {
            if (lock.tryLock(30000L)) {
                handler.validate(engineModel);
                long startExe = System.currentTimeMillis();
                handler.execute(engineModel);
                logger.info("执行 executeEngineHandler exec，耗时：" + (System.currentTimeMillis() - startExe));
                long startOpen = System.currentTimeMillis();
                this.openDeclarePage(orgId, skssqq, skssqz, true);
                logger.info("执行 executeEngineHandler openDeclarePage，耗时：" + (System.currentTimeMillis() - startOpen));
            }
        } catch (KDBizException exception) {
            // A business exception with code need_show_confirm shows its message as a confirmation
            // whose Yes opens the draft page. Other business exceptions go to the handler's own
            // exception handling, and other exception types propagate.
            if ("need_show_confirm".equals(exception.getErrorCode().getCode())) {
                String msg = exception.getMessage();
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VIEW_DRAFT_KEY, this);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks);
                return;
            }
            handler.handleException(exception, this.getView(), this);
            return;
        } finally {
            // Unlock runs in finally, including after tryLock timed out.
            lock.unlock();
        }
        logger.info("end executeEngineHandler，耗时：" + (System.currentTimeMillis() - start));
    }

    /**
     * Refreshes the root page's cached status, record id and bill number for the org and period.
     * It returns true when the record is submitted or audited (status present and not "A"), which
     * showInnerPage turns into a read-only page. The template id cache is cleared first, so a
     * period without a record does not keep the previous one.
     */
    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate) {
        DynamicObject declare = queryNsrxx(orgId, startdate, enddate);
        IFormView rootView = this.getView().getView(rootPageId);
        IPageCache rootCache = rootView.getService(IPageCache.class);
        rootCache.put(BILL_STATUS, "A");
        this.getPageCache().remove("templateid");
        if (declare != null) {
            if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
                this.getPageCache().put("templateid", declare.getString("templateid"));
            }
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put(BILL_STATUS, billstatus);
            rootCache.put(SBBID, id);
            rootCache.put(BILLNO, declare.getString(BILLNO));
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
                String orgName = null != org ? org.getString("name") : "";
                String statusName = getStatusLocaleName(status, billstatus);
                String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // The tip is skipped for template type zzstz and when the period maps to no
                // tax-limit text.
                if (!taxlimitStr.equals("") && !"zzstz".equals(getTemplateType())) {
                    String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期申报表已%3$s，不支持修改。", "AbstractDeclareReportPluginNew_35", "taxc-bdtaxr"),
                            orgName, taxlimitStr, statusName);
                    rootView.showTipNotification(msg, 5000);
                    this.getView().sendFormAction(rootView);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the status word for the tip: submitted for approval by default, approved for bill
     * status "C", and declared whenever the declare status is "declared", which wins over the bill
     * status.
     */
    private String getStatusLocaleName(String status, String billstatus) {
        String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportPluginNew_36", "taxc-bdtaxr");
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "AbstractDeclareReportPluginNew_37", "taxc-bdtaxr");
        }
        if ("declared".equals(status)) {
            statusName = ResManager.loadKDString("申报", "AbstractDeclareReportPluginNew_38", "taxc-bdtaxr");
        }
        return statusName;
    }

    /**
     * Called after the declaration page has been loaded on the menu, hyperlink and property-change
     * paths; subclasses refresh their own controls here.
     */
    public abstract void init();

    public abstract String getTaxType();

    /**
     * Declaration type used to query records, pick the engine handler and map to draft pages. The
     * hyperlink taxpayer type overrides it in openDeclarePage and in showInnerPage when not
     * refreshing.
     */
    public abstract String getTemplateType();

    /**
     * Receives every client callback other than the refetch poll, with the cached "resultData"
     * JSON parsed into a map.
     */
    public abstract void clientCallBackMethod(Map<String, String> dataMap, String callBackName);

    /**
     * Allowed period kinds. isValidDates accepts a range matching any of them, while
     * initStartAndEndDate uses only the first.
     */
    protected String[] getTaxLimits() {
        return new String[] {"month"};
    }

    /**
     * Sets the model and the cache to the most recent complete period of the first tax limit. That
     * is the previous month by default, the season containing the date three months ago for
     * season, the half year containing the date six months ago for halfyear, and last year for
     * year. needMsg is "false" during the writes and removed after them.
     */
    protected void initStartAndEndDate(boolean orgChange) {
        String taxLimit = getTaxLimits()[0];
        Date skssqq;
        Date skssqz;
        switch (taxLimit) {
            case "year":
                skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(new Date(), -1));
                skssqz = DateUtils.getLastDateOfYear(skssqq);
                break;
            case "halfyear":
                skssqq = DateUtils.getFirstDateOfHalfYear(DateUtils.addMonth(new Date(), -6));
                skssqz = DateUtils.getLastDateOfHalfYear(skssqq);
                break;
            case "season":
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(new Date(), -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
                break;
            default:
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
        }
        this.getPageCache().put("needMsg", "false");
        this.getModel().setValue(SKSSQQ, skssqq);
        this.getPageCache().put(SKSSQQ, DateUtils.format(skssqq));
        this.getModel().setValue(SKSSQZ, skssqz);
        this.getPageCache().put(SKSSQZ, DateUtils.format(skssqz));
        this.getPageCache().remove("needMsg");
    }

    /**
     * On the menu path, beforeOpenInnerPage runs right after this and opens the page with the
     * period strings it finds in the page cache.
     */
    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams);

    /**
     * Chooses how to show the declaration for an org and period from the stored record. Imported
     * data (datatype "2") still in status A raises a dialog, whose answer is handled in
     * confirmCallBack; imported data past A opens read-only. Otherwise, a missing record opens
     * editable with refresh, a record in A opens editable only when refresh is requested, and
     * submitted or audited records open read-only.
     */
    private void openDeclarePage(String orgid, String skssqq, String skssqz, boolean refresh) {
        if (!this.checkOrgTaxConfig(orgid, skssqq, skssqz)) {
            return;
        }
        // The hyperlink taxpayer type, when cached, decides which record is looked up.
        String templateType = StringUtil.isBlank(getPageCache().get(TAXPAYER_TYPE_KEY)) ? this.getTemplateType() : getPageCache().get(TAXPAYER_TYPE_KEY);
        Map<String, Object> map = chooseDeclareFormByDataType(orgid, templateType, skssqq, skssqz);
        if (StringUtils.equals("2", (String) map.get("datatype"))) {
            if (StringUtils.equals("A", (String) map.get("billstatus"))) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                String orgname = this.getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) this.getModel().getValue(ORG_SEL)).getString("name");
                String msg = ResManager.loadKDString("%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作", "AbstractDeclareReportPluginNew_39", "taxc-bdtaxr");

                // yhs 只提供修改数据，不提供重新计税
                if ("yhs".equals(templateType)) {
                    // The yhs dialog has only Yes (modify) and No (return), answered under
                    // CALLBACKID_MODIFY.
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_40", "taxc-bdtaxr"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_41", "taxc-bdtaxr"));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据", "AbstractDeclareReportPluginNew_42", "taxc-bdtaxr"), MessageBoxOptions.YesNo,
                            ConfirmTypes.Save, new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPluginNew_40", "taxc-bdtaxr"));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPluginNew_41", "taxc-bdtaxr"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "AbstractDeclareReportPluginNew_43", "taxc-bdtaxr"));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据\n重新计税：清空引入的申报数据，并使用自动计税", "AbstractDeclareReportPluginNew_44", "taxc-bdtaxr"), MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                }
            } else {
                showInnerPage(orgid, skssqq, skssqz, refresh, VIEW);
            }
        } else {
            if (StringUtil.isBlank((String) map.get("billstatus"))) {
                // No record yet, so the page opens editable with refresh requested, whatever
                // refresh value was passed in.
                showInnerPage(orgid, skssqq, skssqz, true, EDIT);
            } else if ("A".equals(map.get("billstatus"))) {
                showInnerPage(orgid, skssqq, skssqz, refresh, (refresh ? EDIT : VIEW));
            } else {
                showInnerPage(orgid, skssqq, skssqz, false, VIEW);
            }
        }
    }

    /**
     * Hook run before opening; returning false stops openDeclarePage without a message. The
     * default allows every org.
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return true;
    }

    /**
     * Determine how to open the page according to the data of interface or manual , or just open
     */
    public Map<String, Object> chooseDeclareFormByDataType(String orgid, String type, String startDate, String endDate) {
        // A missing record gives empty strings for all three values, which openDeclarePage reads
        // as no record.
        Map<String, Object> map = new HashMap<>(16);
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, type, startDate, endDate, null);
        String declareStatus = "";
        String billstatus = "";
        String datatype = "";
        if (null != dyo) {
            declareStatus = dyo.getString("declarestatus");
            billstatus = dyo.getString("billstatus");
            datatype = dyo.getString("datatype");
        }
        map.put("declarestatus", declareStatus);
        map.put("billstatus", billstatus);
        map.put("datatype", datatype);
        return map;
    }

    /**
     * Builds the request model for the embedded declaration page and opens it. Two aggregated
     * template types are refused with a message, and a zzsybnsr_ybfz request whose zerodeclare is
     * "0" is refused as an aggregated org. A submitted or audited record forces readonly=true, and
     * the bill number from DeclareUtils is cached for the operator logs.
     */
    protected void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("rootPageId", this.getView().getPageId());

        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));

        customParams.put("taxlimit", taxLimit);
        // A refresh ignores the cached hyperlink taxpayer type and uses getTemplateType().
        customParams.put("templatetype", (StringUtil.isBlank(getPageCache().get(TAXPAYER_TYPE_KEY)) || refresh) ? this.getTemplateType() : getPageCache().get(TAXPAYER_TYPE_KEY));
        customParams.put("ParentCache", "true");
        if ("zzsybnsr_fzjg".equals(customParams.get(TEMPLATE_TYPE)) || "zzsybnsr_zjg".equals(customParams.get(TEMPLATE_TYPE))) {
            this.getView().showConfirm(ResManager.loadKDString("汇总航空暂不支持纳税申报", "AbstractDeclareReportPluginNew_45", "taxc-bdtaxr"), null);
            return;
        }
        boolean readonly = false;
        // isDeclared also refreshes the cached status, record id and template id that the
        // following lines read.
        boolean isDeclare = this.isDeclared(this.getView().getPageId(), orgid, startDate, endDate);
        if (isDeclare) {
            readonly = true;
        }
        customParams.put("readonly", readonly);
        customParams.put("templateid", this.getPageCache().get("templateid"));
        DeclareRequestModel requestModel = new DeclareRequestModel();
        this.createZeroDeclareParams(orgid, startDate, endDate, appid, customParams, requestModel);
        // 被汇总组织无须申报
        if ("0".equals(requestModel.getBusinessMap().get("zerodeclare")) && "zzsybnsr_ybfz".equals(customParams.get(TEMPLATE_TYPE))) {
            // The zerodeclare value checked here was written by createZeroDeclareParams just
            // above.
            this.getView().showConfirm(ResManager.loadKDString("被汇总组织无须申报", "AbstractDeclareReportPluginNew_46", "taxc-bdtaxr"), null);
            return;
        }
        String billNo = DeclareUtils.getBillNo(orgid, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), (String) customParams.get(TEMPLATE_TYPE));
        this.getPageCache().put(BILLNO, billNo);
        requestModel.setBillNo(billNo);
        requestModel.setOrgId(Long.parseLong(orgid));
        String templateType = (String) customParams.get(TEMPLATE_TYPE);
        requestModel.setTemplateType(templateType);
        requestModel.setOperation(operationStatus);
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
        requestModel.setRefresh(refresh);
        requestModel.getBusinessMap().putAll(getBizParams());
        // The unique key comes from a hook that returns an empty string by default.
        requestModel.setUniKey(getUniKey(orgid, startDate, endDate, templateType));
        customParams.put("declareRequest", SerializationUtils.toJsonString(requestModel));
        showDeclareForm(customParams, orgid, startDate, endDate, operationStatus);
        // 零申报组织
        if (requestModel.getBusinessMap() != null && "1".equals(requestModel.getBusinessMap().get("zerodeclare"))) {
            // Zero-declare requests hide recalculation and refetch only after the form has been
            // shown and its buttons set.
            this.getView().setVisible(false, RECALC_KEY, REGETDATA_KEY);
        }
    }

    protected String getUniKey(String orgid, String startDate, String endDate, String templateType) {
        return "";
    }

    /**
     * Starts a realtime scheduled job of the given task class, run as the current user with the
     * given params. Its task id is cached under reFetchDatataskId for clientCallBack to poll.
     */
    protected void dispatch(Map<String, Object> customParams, String taskClassname, String actionId) {
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(String.format(ResManager.loadKDString("申报表", "AbstractDeclareReportPluginNew_51", "taxc-bdtaxr")));
        jobInfo.setId(UUID.randomUUID());
        jobInfo.setTaskClassname(taskClassname);
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        jobInfo.setParams(customParams);
        String taskId = JobClient.dispatch(jobInfo);
        this.getPageCache().put("reFetchDatataskId", taskId);
    }

    /**
     * Opens the declaration form inside tabcontent under a new page id, caches that id as
     * declarepageid for every later lookup of the embedded view, and then sets the buttons from
     * the stored record.
     */
    protected void showDeclareForm(Map<String, Object> customParams, String orgid, String startDate, String endDate, String operationStatus) {
        // 建立新页面
        FormShowParameter param = new FormShowParameter();
        param.setFormId(this.getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        this.getPageCache().put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        this.getView().updateView(CONTENT_TAB);
        setBtnStatus(orgid, startDate, endDate, operationStatus);
    }

    /**
     * Releases the current user's edit lock on the cached declaration when the page is released;
     * with no cached id there is nothing to release.
     */
    public void pageRelease(EventObject e) {
        String sbbid = this.getPageCache().get(SBBID);
        if (StringUtils.isNotBlank(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, "edit", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * Fills a request model with the stored record id (null when there is none) and a zerodeclare
     * flag of "1" or "0", written to both the extend params and the business map. The flag comes
     * from the record when one exists, otherwise from the system parameter for the app and org.
     */
    public void createZeroDeclareParams(String orgid, String startDate, String endDate, String appid, Map<String, Object> customParams, DeclareRequestModel requestModel) {
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, customParams.get(TEMPLATE_TYPE));
        Long sbbid = null;
        boolean zerodeclare;
        if (declareMain != null) {
            sbbid = declareMain.getLong("id");
            zerodeclare = declareMain.getBoolean("zerodeclare");
        } else {
            zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, "zerodeclare", Long.parseLong(orgid));
        }
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("zerodeclare", zerodeclare ? "1" : "0");
        requestModel.setExtendParams(extendParams);
        requestModel.addBusinessValue("zerodeclare", zerodeclare ? "1" : "0");
        requestModel.setId(sbbid);
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setSkssqq(startDate);
        requestModel.setSkssqz(endDate);
    }

    /**
     * Form id of the embedded declaration page; subclasses can override it to embed another form.
     */
    public String getDeclareFormId() {
        return DECLARE_PAGE_ENTITY_NEW;
    }

    /**
     * Sets toolbar visibility from the stored record. In read mode, status A shows edit and
     * submit, B shows audit with submit disabled, and C shows a disabled audit and hides editing
     * and submit. Edit mode, or a period without a record, shows the editing and calculation set.
     * The zzsybnsr_yz_fzjg template then hides one-key generation and draft viewing in every case.
     */
    protected void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        String templateType = this.getTemplateType();
        DynamicObject dyo = YbnsrService.queryYbnsr(orgid, templateType, startDate, endDate, null);
        if (dyo != null && VIEW.equals(operationStatus)) {
            String billstatus = dyo.getString("billstatus");
            // 有数据,并且不是编辑状态
            if ("A".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, EDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY, VIEWFLOWCHART_KEY,REFRESH_KEY);
                this.getView().setVisible(Boolean.FALSE, AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE);
                this.getView().setEnable(Boolean.TRUE, SUBMIT_KEY);
            }
            if ("B".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, AUDIT_KEY, VIEW_DRAFT_KEY, SUBMIT_KEY, CLOSE_KEY, VIEWFLOWCHART_KEY,REFRESH_KEY);
                this.getView().setVisible(Boolean.FALSE, EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE);
                // 单据状态为"已提交"时，禁用提交按钮，启用审批按钮；与单据保持一致
                this.getView().setEnable(Boolean.FALSE, SUBMIT_KEY);
                this.getView().setEnable(Boolean.TRUE, AUDIT_KEY);
            }
            if ("C".equals(billstatus)) {// 单据状态为"已审核"时，隐藏编辑类按钮，禁用审批按钮
                this.getView().setVisible(Boolean.TRUE, AUDIT_KEY, VIEW_DRAFT_KEY, CLOSE_KEY, VIEWFLOWCHART_KEY,REFRESH_KEY);
                this.getView().setVisible(Boolean.FALSE, EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, SUBMIT_KEY, ONE_KEY_GENERATE);
                this.getView().setEnable(Boolean.FALSE, AUDIT_KEY);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY, VIEWFLOWCHART_KEY,REFRESH_KEY);
            this.getView().setVisible(Boolean.TRUE, VIEW_DRAFT_KEY, RECALC_KEY, REGETDATA_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
        }
        if ("zzsybnsr_yz_fzjg".equals(this.getTemplateType())) {
            this.getView().setVisible(Boolean.FALSE, ONE_KEY_GENERATE, VIEW_DRAFT_KEY);
        }
    }

    /**
     * Returns the id of the stored record for the org, period and type, or null when there is
     * none.
     */
    private Long getSbbid(OperationStatus operationStatus, String orgid, String startDate, String endDate, Object type) {
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate, type);
        if (declareMain != null) {
            return declareMain.getLong("id");
        }
        return null;
    }

    /**
     * Looks up one tcvat_nsrxx row by org, exact start and end dates and type, returning id, bill
     * status, bill number and zero-declare flag, or null when none matches. The org id must be
     * numeric, since Long.valueOf throws on null or other text.
     */
    public DynamicObject getDeclareMain(String orgid, String startDate, String endDate, Object type) {
        QFilter q1 = new QFilter("org", QCP.equals, Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("type", QCP.equals, type);
        return QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus," + BILLNO + ",zerodeclare", new QFilter[]{q1, q2, q3, q4});
    }

    /**
     * Hook for subclasses to enrich the engine input; the default wraps the org, period, template
     * type and host page cache.
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        return new EngineModel(orgId, skssqq, skssqz, templateType, pageCache);
    }
}
