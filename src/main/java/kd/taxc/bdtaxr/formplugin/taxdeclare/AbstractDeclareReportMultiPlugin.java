/*
 * Hosts a tax declaration page inside the "tabcontent" container and drives it from a toolbar. On
 * creation it resolves the organization and the skssqq/skssqz period from launch parameters or
 * defaults, runs organization checks, then opens the inner page with a serialized
 * DeclareRequestModel. Toolbar operations arrive in afterDoOperation, and those needing
 * confirmation resume in confirmCallBack, keyed by callback id. The page cache is the shared
 * state: it holds the org id, period strings, inner page id, sbbid, bill number and edit-tracking
 * maps, and "declarepageid" is replaced each time the inner page is reopened. Edit mode is guarded
 * by a mutex lock on sbbid.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceHandler;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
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
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.refactor.formula.utils.JsonUtils;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.multideclarelist.MultiDeclareUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Subclasses supply the template type, model number, extra main-table filter, period
 * initialization and request-model hook. The protected methods that do nothing or return a
 * constant are extension points, and overriding them changes which branch the flows below take.
 */
public abstract class AbstractDeclareReportMultiPlugin extends AbstractFormPlugin {

    /**
     * Localized separator placed between the generic failure text and the business exception
     * message when save or rangeCalc reports a KDBizException.
     */
    private static final String COMMA = ResManager.loadKDString("，", "AbstractDeclareReportPluginNew_39", "taxc-bdtaxr", new Object[0]);
    private static Log logger = LogFactory.getLog(AbstractDeclareReportMultiPlugin.class);
    protected static final String ORGID_KEY = "orgid";
    protected static final String OLD_ORGID_KEY = "oldorgid";
    private static final String CONTENT_TAB = "tabcontent";
    /**
     * Cache key for the id of the declaration main record being shown. beforeItemClick,
     * beforeClickCheckStatus and pageRelease use this value as the object id of the edit mutex
     * lock, and save refreshes it after a successful save.
     */
    protected static final String SBBID = "cache_sbbid";
    protected static final String BILLNO = "billno";
    protected static final String EDIT_KEY = "edit";
    protected static final String SAVE_KEY = "save";
    protected static final String CANCEL_KEY = "cancel";
    protected static final String SUBMIT_KEY = "submit";
    private static final String UNSUBMIT_KEY = "unsubmit";
    protected static final String RECALC_KEY = "recalc";
    private static final String VIEW_DRAFT_KEY = "viewdraft";
    protected static final String AUDIT_KEY = "audit";
    protected static final String UNAUDIT_KEY = "unaudit";
    protected static final String REGETDATA_KEY = "regetdata";
    private static final String CLOSE_KEY = "close";
    private static final String ONE_KEY_GENERATE = "onekeygenerate";
    private static final String LINK_TO_DRAFT_LIST = "linktodraftlist";
    private static final String CREATESBB = "createsbb";
    protected static final String ORG_SEL = "org";
    private static final String DECLARE_PAGE_ENTITY = "bdtaxr_declare_multi";
    /**
     * Written by isDeclared into the root page cache. It is reset to "A" first, then overwritten
     * with the record's bill status when a record exists.
     */
    protected static final String BILL_STATUS = "cache_billstatus";
    /**
     * Callback id of the three-button dialog (Yes, No, Cancel) that openDeclarePage shows for
     * datatype "2" records of templates other than "yhs". confirmCallBack handles it.
     */
    private static final String CALLBACKID_MOD = "modifyOrDelete";
    /**
     * Callback id of the two-button variant of that dialog, used only for the "yhs" template.
     */
    private static final String CALLBACKID_MODIFY = "callback_modify";
    private static final String TEMPLATE_TYPE = "templatetype";
    private static final String TAXPAYER_TYPE_KEY = "taxPayerType";
    /**
     * EDIT and VIEW are the operation values handed to the inner page and to setBtnStatus. VIEW's
     * value is "read", not "view".
     */
    private static final String EDIT = "edit";
    private static final String VIEW = "read";
    /**
     * Fallback number for the model lookup in getModelId when getModelNumber returns an empty
     * value.
     */
    protected static final String DEFAULT_MODEL_NUMBER = "TSC001";
    /**
     * Second toolbar. It is registered for item clicks alongside "toolbarap", and setBtnStatus
     * hides it when the form was opened from a workflow task.
     */
    private static final String TOOL_BAR_DECLARE = "toolbarapdeclare";

    /**
     * Memo for getDeclareMain. Once it holds a record, getDeclareMain returns that record without
     * querying, whatever org or period is passed. A null query result is stored, but it does not
     * stop the next call from querying again.
     */
    protected DynamicObject declareMainObj;

    /**
     * Reassigned from DeclareReportFactory by template type on each showInnerPage or rangeCalc
     * call. It is used only to generate a bill number when the cache has none.
     */
    private DeclareReportService declareReportService;

    /**
     * Used three ways: as the system parameter name read per org, as a page cache flag set by
     * zeroCheckResult, and as a boolean property tested on the declaration main record.
     */
    protected static final String ZERODECLARE = "zerodeclare";

    /**
     * Routes clicks from both toolbars to beforeItemClick and itemClick below.
     */
    @Override
    public void registerListener(EventObject e) {
        String BAR_KEY = "toolbarap";
        this.addItemClickListeners(new String[]{BAR_KEY, TOOL_BAR_DECLARE});
    }

    /**
     * Decides how the page was opened. When orgid, skssqq and skssqz are all present, the launch
     * is targeted: with createsbb it goes to loadFromOtherPage, otherwise to
     * beforeLoadFromHyperLinkClick and then loadFromHyperLinkClick. If any of the three is
     * missing, it falls back to loadFromDeclareMenu, where the subclass derives the period.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the editing and submit buttons up front. setBtnStatus or operationSbb shows the
        // right set once the inner page opens, and the buttons stay hidden if loading stops early.
        getView().setVisible(Boolean.FALSE, new String[]{EDIT_KEY, SUBMIT_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE});
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        //如果来源是工作流审批
        if (customParams.get("checkisopenbyworkflow") != null && getModel().getProperty("checkisopenbyworkflow") != null) {
            // Copied into the model only when the form defines this property. openDeclarePage
            // later reads the model value to force view mode, while setBtnStatus reads the raw
            // custom parameter instead.
            getModel().setValue("checkisopenbyworkflow", true);
        }
        if (customParams.get(ORGID_KEY) != null && customParams.get("skssqq") != null && customParams.get("skssqz") != null) {
            if (customParams.get(CREATESBB) != null) {
                loadFromOtherPage(customParams);
            } else {
                //执行beforeLoadFromHyperLinkClick()方法
                beforeLoadFromHyperLinkClick(customParams);
                loadFromHyperLinkClick(customParams);
            }
        } else {
            loadFromDeclareMenu();
        }
    }


    /**
     * Extension hook run before the hyperlink load with the same custom parameters; it does
     * nothing by default.
     */
    protected void beforeLoadFromHyperLinkClick(Map<String, Object> customParams) {
    }

    /**
     * Opens the page for a menu launch. The org comes from the orgid parameter when it is
     * non-blank, otherwise from the request context, and setDefaultOrg may replace it. The org is
     * cached as both current and old org. initPeriod must then leave skssqq and skssqz in the page
     * cache, because beforeOpenInnerPage reads them from there right after. init runs last.
     */
    private void loadFromDeclareMenu() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String paramOrg = (String) customParams.get(ORGID_KEY);
        // Long.parseLong throws NumberFormatException for a non-numeric orgid parameter; nothing
        // here catches it.
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();
        Long orgid = setDefaultOrg(customParams, org);
        // Subclass hook. Returning true ends loading here, before anything is cached or opened.
        if (checkNcpOrgConfig(orgid)) return;
        // A null org means no usable tax organization was resolved. The default getCustomOrg
        // returns 0L rather than null, so that path caches "0" instead of reaching the error.
        if (orgid != null) {
            getPageCache().put(ORGID_KEY, String.valueOf(orgid));
            getPageCache().put(OLD_ORGID_KEY, String.valueOf(orgid));
            initPeriod(getModel(), getPageCache(), String.valueOf(orgid), customParams);
            beforeOpenInnerPage(String.valueOf(orgid));
            init();
        } else {
            getView().showErrorNotification(ResManager.loadKDString("当前没有可用的税务组织，请前往基础资料进行配置或联系管理员！", "AbstractDeclareReportMultiPlugin_0", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * Returns false by default, which lets menu loading proceed.
     */
    protected boolean checkNcpOrgConfig(Long orgid) {
        return false;
    }

    /**
     * With isDefaultOrg true (the default), OrgCheckUtil resolves the org for the current user,
     * starting from the given org. Otherwise getCustomOrg decides, and the passed org is not
     * consulted.
     */
    public Long setDefaultOrg(Map<String, Object> customParams, long org) {
        long currUserId = RequestContext.get().getCurrUserId();
        return isDefaultOrg() ? OrgCheckUtil.setDefaultOrg(org, currUserId, getView()) : getCustomOrg(customParams);
    }

    /**
     * Gate checked after a passing org check in beforeOpenInnerPage and after an accepted org
     * change in propertyChanged. Returning false keeps the org but opens no inner page.
     */
    protected boolean checkArgsBeforeOpenInnerPage() {
        return true;
    }

    protected Long getCustomOrg(Map<String, Object> customParams) {
        return 0L;
    }

    protected boolean isDefaultOrg() {
        return true;
    }

    /**
     * Opens the page for a launch that named an org and a period. A missing or empty orgid becomes
     * "0", and the record id comes from entryid when present, else from sbbid. Every check below
     * returns true to mean blocked, so only a false result lets the model, the cache and the inner
     * page be set up.
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {

        String orgid = ObjectUtils.isNotEmpty(customParams.get(ORGID_KEY)) ? customParams.get(ORGID_KEY).toString() : "0";
        String sbbId = (String) (Objects.nonNull(customParams.get("entryid")) ? customParams.get("entryid") : customParams.get("sbbid"));
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        // Null when the app id is not in TaxAppEnum; a null category is then passed to
        // OrgCheckUtil.check.
        String categoryType = Optional.ofNullable(licenseTaxEnum).isPresent() ? licenseTaxEnum.getCategoryCode() : null;
        boolean checkResult = false;
        // With zero-declare checking on, the record for the launch period decides: its zerodeclare
        // flag selects zeroCheckResult, otherwise the normal check runs. With it off, app "tcct"
        // skips checking and proceeds.
        if (isNeedZeroDeclareCheck()) {
            // This query also fills declareMainObj, so later getSbbid and save calls on this page
            // reuse the same record.
            DynamicObject declareMain = getDeclareMain(orgid, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"));
            if(declareMain != null && declareMain.containsProperty(ZERODECLARE) && declareMain.getBoolean(ZERODECLARE))
                checkResult = zeroCheckResult(orgid, appid, licenseTaxEnum);
            else
                checkResult = OrgCheckUtil.check(getView(), orgid, appid, categoryType);
        } else if (!"tcct".equals(appid)) {
            checkResult = OrgCheckUtil.check(getView(), orgid, appid, categoryType);
        }
        if (!checkResult) {
            getModel().setValue("org", orgid);
            getPageCache().put(ORGID_KEY, orgid);
            String skssqqstr = (String) customParams.get("skssqq");
            Date skssqq = DateUtils.stringToDate(skssqqstr);
            // Each period field is written to the model only if the form has that property. Both
            // strings are cached regardless, because later flows read the period from the cache.
            if (getModel().getDataEntity().containsProperty("skssqq"))
                getModel().setValue("skssqq", skssqq);
            getPageCache().put("skssqq", skssqqstr);
            String skssqzstr = (String) customParams.get("skssqz");
            Date skssqz = DateUtils.stringToDate(skssqzstr);
            if (getModel().getDataEntity().containsProperty("skssqz"))
                getModel().setValue("skssqz", skssqz);
            getPageCache().put("skssqz", skssqzstr);
            paraCustomParams(customParams);
            // Only the string "true" or a Boolean true gives refresh. Any other value, including
            // absence, opens without refresh.
            boolean refresh = "true".equals(String.valueOf(customParams.get("refresh")));
            String startDate = getPageCache().get("skssqq");
            String endDate = getPageCache().get("skssqz");
            // The templatetype parameter is cached under taxPayerType. The taxPayerType parameter
            // is then cached under a key built from "templatetype", the org id, that cached value
            // and both period strings. For org "100" and templatetype "x", the key starts
            // "templatetype100x" and ends with the two period strings.
            getPageCache().put(TAXPAYER_TYPE_KEY, (String) customParams.get(TEMPLATE_TYPE));
            getPageCache().put(TEMPLATE_TYPE + orgid + getPageCache().get(TAXPAYER_TYPE_KEY) + startDate + endDate,
                    (String) customParams.get("taxPayerType"));

            // The hook receives the record id before the inner page opens. openDeclarePage then
            // runs with customEvent "query".
            doInLoadFromHyperLinkClick(sbbId);
            openDeclarePage(orgid, skssqqstr, skssqzstr, refresh, "query");
            init();
        }
    }

    /**
     * Returns false by default. An override turns on the record-based zero-declare check in
     * loadFromHyperLinkClick.
     */
    public boolean isNeedZeroDeclareCheck(){return false;}

    /**
     * Extension hook; it does nothing by default.
     */
    protected void doInLoadFromHyperLinkClick(String sbbid) {
    }

    /**
     * Checks the org chosen on a menu launch and opens the inner page for the cached period. An
     * app id missing from TaxAppEnum shows an error and returns with the org still cached. The
     * zero-declare system parameter for this org selects zeroCheckResult over the normal check,
     * and app "tcct" skips both.
     */
    private void beforeOpenInnerPage(String orgid) {
        String appid = getView().getFormShowParameter().getFormConfig().getAppId();
        TaxAppEnum taxAppEnum = TaxAppEnum.getEnumInstanceByAppid(appid);
        if(taxAppEnum == null){
            getView().showErrorNotification("no such configration in TaxAppEnum!");
            return;
        }
        // The org string is parsed with Long.parseLong; the "0" cached for a default custom org
        // parses to 0.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, ZERODECLARE, Long.parseLong(orgid));
        boolean checkResult = false;
        if (!"tcct".equals(appid)) {
            if (zerodeclare){
                checkResult = zeroCheckResult(orgid, appid, taxAppEnum);
            } else {
                checkResult = OrgCheckUtil.check(getView(), orgid, appid, taxAppEnum.getCategoryCode());
            }
        }
        // A passing check writes the org to the model and the cache, then opens the inner page
        // only if checkArgsBeforeOpenInnerPage allows it.
        if (!checkResult) {
            getModel().setValue("org", orgid);
            getPageCache().put(ORGID_KEY, orgid);
            if (checkArgsBeforeOpenInnerPage()) {
                openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"), false, "query");
            }
        } else {
            // A blocked org clears the cached org id, so later reads of ORGID_KEY see null.
            getPageCache().put(ORGID_KEY, null);
        }

    }

    /**
     * Returns true (blocked) when OrgCheckUtil.zeroDeclareCheck fails. Otherwise it sets the
     * zerodeclare cache flag to "true" and shows a tip naming the org, with an empty name when the
     * org query returns nothing. It then returns false so loading continues.
     */
    public boolean zeroCheckResult(String orgid, String appid, TaxAppEnum taxAppEnum) {
        boolean checkResult = OrgCheckUtil.zeroDeclareCheck(getView(), orgid, appid, taxAppEnum.getCategoryCode());
        if (checkResult) {
            return true;
        } else {
            getPageCache().put(ZERODECLARE, String.valueOf(true));
            DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgid));
            String orgname = CollectionUtils.isEmpty(org) ? "" : org.get(0).getString("name");
            getView().showTipNotification(String.format(ResManager.loadKDString("“%s”为核定零申报组织，申报表金额默认为0", "AbstractDeclareReportMultiPlugin_39", "taxc-bdtaxr", new Object[0]), orgname));
            return false;
        }
    }

    /**
     * 属性变化事件，可以重写，获取被影响的字段
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Events without an app id or a change set are ignored, and init is skipped for them.
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        // Clearing the org while an old value exists puts the old value back and stops, so the org
        // cannot be left empty.
        if (e.getProperty().getName().equals(ORG_SEL)) {
            Object object = changeData[0].getNewValue();
            if (StringUtils.isBlank(object) && null != changeData[0].getOldValue()) {
                this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                return;
            }
            // The new org is read back from the model as a DynamicObject rather than taken from
            // the change set. Its id is parsed to look up the zero-declare parameter.
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_SEL);
            String orgid = org.getString("id");
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter(appid, ZERODECLARE, Long.parseLong(orgid));
            boolean checkResult;
            if(zerodeclare){
                checkResult = zeroCheckResult(orgid, appid, TaxAppEnum.getEnumInstanceByAppid(appid));
            } else {
                //校验核定和订阅校验逻辑
                checkResult = OrgCheckUtil.check(getView(), orgid, appid,
                        TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
            }
            // A blocked org is reverted between beginInit and endInit, so the revert is applied as
            // initialization data rather than as a user edit; the control is then refreshed.
            if (checkResult) {
                this.getModel().beginInit();
                this.getModel().setValue(ORG_SEL, changeData[0].getOldValue());
                this.getModel().endInit();
                this.getView().updateView(ORG_SEL);
            } else {
                /**
                 * 更新参数，前端修改组织，重新设置skssqq/z，更新本地缓存，放到initStartAndEndDate（）；
                 */
                getPageCache().put(ORGID_KEY, orgid);
                // Caches the previous org id, or null when there was none, next to the new org.
                // initStartAndEndDate then resets the period to the default for the first tax
                // limit.
                DynamicObject oldValueObj = (DynamicObject) changeData[0].getOldValue();
                getPageCache().put(OLD_ORGID_KEY, null == oldValueObj ? null : oldValueObj.getString("id"));
                initStartAndEndDate(true);
                if (checkArgsBeforeOpenInnerPage()) {
                    // Uses the deprecated loadData, which takes the org from the cache entry just
                    // written; needMsg false suppresses the invalid-period tip.
                    loadData((java.util.Date) this.getModel().getValue("skssqq"), (java.util.Date) this.getModel().getValue("skssqz"), Boolean.FALSE,
                            Boolean.FALSE);
                }
            }
        }
        // Period edits require an org. The needMsg cache entry, when set, decides whether an
        // invalid period shows a tip; when it is absent, the tip is shown.
        if (e.getProperty().getName().equals("skssqq")) {
            if (null == this.getModel().getValue(ORG_SEL)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportMultiPlugin_1", "taxc-bdtaxr", new Object[0]));
                return;
            }
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            loadData((Date) changeData[0].getNewValue(), (Date) this.getModel().getValue("skssqz"), needMsg, Boolean.FALSE);
        }
        if (e.getProperty().getName().equals("skssqz")) {
            if (null == this.getModel().getValue(ORG_SEL)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportMultiPlugin_1", "taxc-bdtaxr", new Object[0]));
                return;
            }
            Boolean needMsg = StringUtil.isNotBlank(getPageCache().get("needMsg")) ? Boolean.valueOf(getPageCache().get("needMsg")) : Boolean.TRUE;
            loadData((Date) this.getModel().getValue("skssqq"), (Date) changeData[0].getNewValue(), needMsg, Boolean.FALSE);
        }
        // needMsg lasts for one event and is removed here. init runs after every event that gets
        // this far, whichever property changed.
        getPageCache().remove("needMsg");
        init();

    }

    /**
     * Deprecated!
     * @param startDate
     * @param endDate
     * @param needMsg
     * @param refresh
     */
    @Deprecated
    public void loadData(Date startDate, Date endDate, Boolean needMsg, boolean refresh) {
        // Opens the inner page for the cached org only when the period matches one of
        // getTaxLimits. The period is cached in formatted form first and then read back, so the
        // cache and the opened page agree.
        Boolean flag = isValidDates(startDate, endDate, needMsg);
        if (flag) {
            getPageCache().put("skssqq", DateUtils.format(startDate));
            getPageCache().put("skssqz", DateUtils.format(endDate));

            openDeclarePage(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"),
                    getPageCache().get("skssqz"), refresh, "load");
        }
    }

    /**
     * Same as the deprecated overload, but it takes the org explicitly and caches it with the
     * period before opening with customEvent "load".
     */
    public void loadData(Long orgId, Date startDate, Date endDate, Boolean needMsg, boolean refresh) {
        Boolean flag = isValidDates(startDate, endDate, needMsg);
        if (flag) {
            String orgIdStr = String.valueOf(orgId);
            String skssqq = DateUtils.format(startDate);
            String skssqz = DateUtils.format(endDate);

            getPageCache().put(ORGID_KEY, orgIdStr);
            getPageCache().put("skssqq", skssqq);
            getPageCache().put("skssqz", skssqz);

            openDeclarePage(orgIdStr, skssqq, skssqz, refresh, "load");
        }
    }

    /**
     * Accepts the range when DateUtils.validDateRange matches it for any of the tax limits,
     * combined with OR. With limits {"month", "season"}, a whole-quarter range passes through
     * "season" even though "month" rejects it. With needMsg true, a failure shows a tip listing
     * every allowed limit.
     */
    protected Boolean isValidDates(Date startDate, Date endDate, Boolean needMsg) {
        boolean isvalid = Boolean.FALSE;
        String[] taxLimits = getTaxLimits();
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, startDate, endDate);
            isvalid |= temp;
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
     * Maps each limit through TaxConstant's name map and joins the names with the enumeration
     * comma into the resource template. The list starts sized for four but grows as needed.
     */
    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期必须为%s。", "AbstractDeclareReportMultiPlugin_2", "taxc-bdtaxr", new Object[0]);
        List<String> nameList = new ArrayList<>(4);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    /**
     * Parses the JSON stored under "resultData" into a map and hands it, with the callback name,
     * to the subclass.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        Map<String, String> dataMap = JsonUtils.strToMap(getPageCache().get("resultData"));
        clientCallBackMethod(dataMap, e.getName());
    }

    /**
     * Runs before the operation itself. Edit takes the edit mutex lock and cancels the click when
     * another user holds it. Submit, unsubmit, audit, unaudit and one-key generate take no lock,
     * but are cancelled when a lock record for this sbbid belongs to another user. Save and cancel
     * release this user's lock before their operations run.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        String sbbid = getPageCache().get(SBBID);
        if (EDIT_KEY.equals(key)) {
            boolean success = requestMutexLock(sbbid);
            if (!success) {
                evt.setCancel(true);
            }
        } else if (Sets.newHashSet(ONE_KEY_GENERATE, SUBMIT_KEY, UNSUBMIT_KEY, AUDIT_KEY, UNAUDIT_KEY).contains(key)) {
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
            if (dynamicObject != null && !dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractDeclareReportMultiPlugin_3", "taxc-bdtaxr", new Object[0]), dynamicObject.get("user.name")));
                evt.setCancel(true);
            }
        } else if (SAVE_KEY.equals(key) || CANCEL_KEY.equals(key)) {
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * Returns false only when the lock cannot be taken and a holder record is found. It returns
     * true for a blank or "0" sbbid (no saved record), a form with no MutexMappingEnum entity, a
     * failed lock with no holder record, and any exception.
     */
    private boolean requestMutexLock(String sbbid) {
        if (StringUtil.isBlank(sbbid) || "0".equals(sbbid)) {
            return true;
        }
        String entityname = this.getModel().getDataEntityType().getName();
        String entity = MutexMappingEnum.getEntity(entityname);
        if (StringUtils.isNotBlank(entity)) {

            try {
                // The lock is requested for the mapped entity, operation "edit" and group
                // "declare_edit", keyed by the record id.
                Map<String, String> customparam = new HashMap<>();
                MutexServiceImpl mutexService = new MutexServiceImpl();
                customparam.put("dataObjId", sbbid);
                customparam.put("entityKey", entity);
                customparam.put("operationKey", EDIT_KEY);
                customparam.put("groupId", "declare_edit");
                mutexService.setMutexLockInfo(customparam);
                boolean isSuccessLock = mutexService.setMutexLock();
                logger.info("DynamicEntity:{},Entity:{} lock : {}", entityname, entity, isSuccessLock);
                if (isSuccessLock) {
                    return true;
                } else {
                    DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
                    if (dynamicObject != null) {
                        String user = dynamicObject.getString("user.name");
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractDeclareReportMultiPlugin_3", "taxc-bdtaxr", new Object[0]), user));
                        return false;
                    } else {
                        return true;
                    }

                }
            } catch (Exception e) {
                logger.error(e.getMessage());
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * 工具栏按钮事件，取消功能事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only cancel is handled on click; every other toolbar key is handled after its operation
        // in afterDoOperation.
        String key = evt.getItemKey();
        switch (key) {
            case CANCEL_KEY:
                cancel(key);
                break;
            default:
                break;
        }
    }

    /**
     * 拿到申报页面的缓存，计算页面是否有修改
     *
     * @return 是否修改的布尔值
     */
    private boolean isDataChanged() {

        // Unsaved changes are the entries of the child page's "updata_cellid" map. A missing child
        // page or cache, or an empty map, counts as unchanged.
        IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
        if (childPage != null) {
            IPageCache childPageCache = childPage.getPageCache();
            if (childPageCache != null) {
                Map<String, String> updateMap = TreeUtils.getCache(
                        childPageCache, "updata_cellid", Map.class);
                return updateMap != null && updateMap.size() > 0;
            }
        }
        return false;
    }

    protected IPageCache getChildPageCache() {
        // Null when no inner page is open under the cached page id.
        IFormView childPage = this.getView().getView(getPageCache().get("declarepageid"));
        if (childPage != null) {
            return childPage.getPageCache();
        }
        return null;
    }

    /**
     * Leaves edit mode. With unsaved cell changes it asks first and resumes in confirmCallBack
     * under "cancel". Otherwise it clears the three edit-tracking caches. It then closes the form
     * when no main record exists for the cached org and period, or reopens the inner page in view
     * mode when one does.
     */
    private void cancel(String customEvent) {

        if (isDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancel", this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportMultiPlugin_5", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportMultiPlugin_6", "taxc-bdtaxr", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n若不保存，将丢失这些更改", "AbstractDeclareReportMultiPlugin_7", "taxc-bdtaxr", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            String orgId = getPageCache().get(ORGID_KEY);
            String startDate = getPageCache().get("skssqq");
            String endDate = getPageCache().get("skssqz");
            String templateType = getTemplateType();
            QFilter extendQfilter = getDeclareMainQueryParams();
            // A missing cached org is queried as 0.
            DynamicObject dyo = YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), Long.parseLong(null == orgId ? "0" : orgId), templateType, startDate, endDate, extendQfilter);
            TreeUtils.removeCache(getPageCache(), "updateCellEntityMap");
            TreeUtils.removeCache(getPageCache(), "updata_cellid_parent");
            TreeUtils.removeCache(getPageCache(), "remark_data");
            if (dyo == null) {
                closeView();
            } else {
                enableSubmitBtn();
                operationSbb(VIEW, Boolean.FALSE, customEvent);
            }
        }
    }

    protected void closeView() {
        // The flag lets beforeClosed skip the unsaved-changes prompt for this close.
        this.getPageCache().put("code_close", "true");
        getView().close();
    }

    /**
     * Dispatches toolbar operations after the framework runs them. Without an org, every operation
     * stops with an error before super is called. Edit, recalc and regetdata must first pass
     * beforeClickCheckStatus, and submit, unsubmit, audit and unaudit share submit(key).
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (this.getModel().getValue("org") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportMultiPlugin_1", "taxc-bdtaxr", new Object[0]));
            return;
        }
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case EDIT_KEY:
                boolean isOpen = beforeClickCheckStatus(key);
                if (isOpen) {
                    edit(key);
                }
                break;
            case SUBMIT_KEY:
            case UNSUBMIT_KEY:
            case AUDIT_KEY:
            case UNAUDIT_KEY:
                submit(key);
                break;
            case RECALC_KEY:
                if (this.beforeClickCheckStatus(key)) {
                    recalc();
                }
                break;
            case VIEW_DRAFT_KEY:
                viewDraft();
                break;
            case ONE_KEY_GENERATE:
                onekeygenerate();
                break;
            case "print":
                // 打印功能
                print();
                break;
            case SAVE_KEY:
                // 保存时加一个遮罩层
                LocaleString saveMsg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "AbstractDeclareReportMultiPlugin_4", "taxc-bdtaxr", new Object[0]));
                // Shows a 3000 ms loading mask and blocks this thread for the same 3000 ms before
                // save runs. An interrupt is only logged, and save still runs.
                this.getView().showLoading(saveMsg, 3000);
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    logger.error(e.getMessage());
                }
                save();
                break;
            case REGETDATA_KEY:
                if (this.beforeClickCheckStatus(key)) {
                    reGetDataConform();
                }
                break;
            default:
        }

    }

    /**
     * 打印功能
     */
    protected void print() {
        // Opens the print dialog as a modal child, passing the template id cached by isDeclared,
        // the template type, the model id and sbbid. The operation log entry is written right
        // after the dialog is shown, with org 0 when no org is cached.
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        params.put("templateId", getPageCache().get("templateId"));
        params.put("templateType", getTemplateType());
        params.put("modelid", getModelId());
        params.put("sbbid", getPageCache().get(SBBID));
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        this.getView().showForm(showParameter);
        String billno = getPageCache().get(BILLNO);
        String orgId = getPageCache().get(ORGID_KEY);
        long orgid = 0L;
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            orgid = Long.parseLong(orgId);
        }
        String operate = OperateCodeEnum.getByCode("print");
        // 操作成功弹框标题
        String operateDescription = String.format(ResManager.loadKDString("编码为%1$s%2$s成功", "AbstractDeclareReportMultiPlugin_8", "taxc-bdtaxr", new Object[0]), billno, operate);
        OperatorDialogUtils.operateDialog(getTemplateType(), this.getView().getFormShowParameter().getFormId(), operate, operateDescription, orgid);
    }

    /**
     * 按钮点击前校验税期和申报表状态，若校验不通过则不继续执行操作
     *
     * @param operateKey
     * @return
     */
    protected boolean beforeClickCheckStatus(String operateKey) {

        // The period is validated only when the form has both date fields. A passing period is
        // written back to the cache in formatted form, so the status query below uses it.
        if (getModel().getDataEntity().containsProperty("skssqq") && getModel().getDataEntity().containsProperty("skssqz")) {
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");
            Boolean flag = this.isValidDates(startDate, endDate, Boolean.TRUE);
            if (!flag) {
                // beforeItemClick already locked the record for edit, so a rejected period
                // releases that lock here.
                if (EDIT_KEY.equals(operateKey)){
                    // 编辑按钮点击前已加锁，校验失败时释放
                    String sbbid = getPageCache().get(SBBID);
                    if (StringUtils.isNotBlank(sbbid)) {
                        MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());
                    }
                }
                return false;
            }

            getPageCache().put("skssqq", DateUtils.format(startDate));
            getPageCache().put("skssqz", DateUtils.format(endDate));
        }

        // Any existing record must have status "A". A missing record blocks only edit, so recalc
        // and regetdata still pass for a report not yet saved.
        DynamicObject declare = queryNsrxx(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        if (null != declare) {
            String billstatus = declare.getString("billstatus");
            if (!"A".equalsIgnoreCase(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有暂存的数据才允许编辑", "AbstractDeclareReportMultiPlugin_9", "taxc-bdtaxr", new Object[0]));
                return false;
            }
        } else {
            if (EDIT_KEY.equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "AbstractDeclareReportMultiPlugin_10", "taxc-bdtaxr", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 按钮点击前校验申报表单据状态，所有功能按钮点击前都应该校验申报表为暂存状态
     * @return
     */
    protected boolean beforeCilckCheck() {
        // Status-only variant of beforeClickCheckStatus: it does no date check and returns true
        // when no record exists.
        DynamicObject declare = queryNsrxx(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        if (null != declare) {
            String billstatus = declare.getString("billstatus");
            if (!"A".equalsIgnoreCase(billstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("只有暂存的数据才允许编辑", "AbstractDeclareReportMultiPlugin_9", "taxc-bdtaxr", new Object[0]));
                return false;
            }
        }
        return true;
    }


    /*
    查看草稿
     */
    protected void viewDraft() {
        // Looks up the draft for this org and the exact start and end dates, using the template's
        // draft type. If none is found, it asks whether to create one, and confirmCallBack handles
        // the answer. If one is found, it opens the draft page in a new tab with the draft's type.
        String orgid = getPageCache().get(ORGID_KEY);
        String startDate = getPageCache().get("skssqq");
        String endDate = getPageCache().get("skssqz");

        if (StringUtil.isEmpty(orgid)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportMultiPlugin_1", "taxc-bdtaxr", new Object[0]));
            return;
        }

        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startDate));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(endDate));

        String templateType = getTemplateType();
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        QFilter templateFilter = new QFilter("templatetype", "=", templateEnum.getDraftType());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", "type",
                new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});

        if (dynamicObject == null) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    VIEW_DRAFT_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportMultiPlugin_11", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportMultiPlugin_12", "taxc-bdtaxr", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            String orgName = org != null ? org.getString("name") : "";
            String msg = String.format(ResManager.loadKDString("【%s】尚未编制计税底稿，是否前往编制？",
                    "AbstractDeclareReportMultiPlugin_13",
                    "taxc-bdtaxr", new Object[0]), orgName);

            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, orgid);
            customParams.put("skssqq", startDate);
            customParams.put("skssqz", endDate);
            customParams.put("type", dynamicObject.getString("type"));
            customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());

            PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
        }

    }

    /**
     * Reopens the inner page in the given operation. It reuses the current child page's custom
     * parameters and carries over its sheetid and sheetname, so the same sheet shows again. The
     * request model from this page's "declareRequest" cache is reset with the new operation,
     * refresh flag and event. The current child page must exist, because its view and page cache
     * are used without checks.
     */
    public void operationSbb(String operationType, boolean isRefresh, String customEvent) {
        String oldPageId = getPageCache().get("declarepageid");
        IFormView childView = getView().getView(oldPageId);
        IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);

        String sheetId = childPageCache.get("sheetid");
        String sheetname = childPageCache.get("sheetname");
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        FormShowParameter param = new FormShowParameter();
        customParams.put("operation", operationType);
        customParams.put("sheetid", sheetId);
        customParams.put("refresh", "false");
        if (StringUtils.isNotBlank(sheetname)) {
            customParams.put("sheetname", sheetname);
        }

        // 重置下业务对象
        DeclareRequestModel requestModel = TreeUtils.getCache(getPageCache(), "declareRequest", DeclareRequestModel.class);
        requestModel.setCustomEvent(customEvent);

        requestModel.setOperation(operationType);
        requestModel.setRefresh(isRefresh);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        param.setFormId(getDeclareFormId());

        // edit(key) passes "edit" as the event, so entering edit mode deletes the rule-fetch data
        // for this org, period, template, draft purpose, tax system and area group before the
        // editable page opens. Save and cancel pass other events and keep that data.
        if (EDIT.equals(customEvent)) {
            // 编辑时删除规则取数数据
            RuleFetchMainDto fetchMainDto = new RuleFetchMainDto(requestModel.getOrgId(),
                    kd.taxc.bdtaxr.common.utils.date.DateUtils.stringToDate(requestModel.getSkssqq()),
                    kd.taxc.bdtaxr.common.utils.date.DateUtils.stringToDate(requestModel.getSkssqz()),
                    requestModel.getTemplateId(), (String) requestModel.getBusinessMap().get("draftpurpose"), "0");
            String taxsystem = requestModel.getBusinessValue("taxsystem");
            String taxareagroup = requestModel.getBusinessValue("taxareagroup");
            RuleFetchServiceHandler.setInfo(fetchMainDto, taxsystem, taxareagroup);
            RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
            ruleFetchService.delRuleFetchData(fetchMainDto);
        }

        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        // The new page id replaces "declarepageid" in this page's cache and is passed to the
        // child, so later lookups of the inner page find the new one.
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        customParams.put("declarepageid", pageid);

        param.setCustomParams(customParams);

        this.getView().showForm(param);

        // Edit mode hides edit, close, submit and audit and shows the editing buttons; cached
        // datatype "2" also hides recalc and regetdata. The operation log uses the draft wording
        // when the model's DeclareTable is a draft model.
        if (EDIT.equals(operationType)) {
            getView().setVisible(false, EDIT_KEY, "close", SUBMIT_KEY, AUDIT_KEY);
            getView().setVisible(true, "viewdraft", RECALC_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE, REGETDATA_KEY);
            if (StringUtils.equals("2", getPageCache().get("datatype"))) {
                getView().setVisible(false, RECALC_KEY, REGETDATA_KEY);
            }
            setExtendControllsStatus(operationType);
            String templateType = (String) customParams.get(TEMPLATE_TYPE);

            String operateDescription = String.format(ResManager.loadKDString("编码为%s的申报表正在编辑中", "AbstractDeclareReportMultiPlugin_15", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
            DeclareTable declareTable = MultiTableEnum.getDeclareTable(getModelId());
            if (declareTable != null && declareTable.isDraftModel()) {
                operateDescription = String.format(ResManager.loadKDString("编码为%s的底稿正在编辑中", "AbstractDeclareReportMultiPlugin_42", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
            }
            OperatorDialogUtils.operateDialog(templateType, getEntity(templateType),
                    ResManager.loadKDString("编辑", "AbstractDeclareReportMultiPlugin_14", "taxc-bdtaxr", new Object[0]), operateDescription);
        } else {
            // View mode shows edit, viewdraft, submit and close, enables submit, and hides every
            // editing button.
            getView().setVisible(true, EDIT_KEY, "viewdraft", SUBMIT_KEY, "close");
            getView().setVisible(false, AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, ONE_KEY_GENERATE, REGETDATA_KEY);
            getView().setEnable(true, SUBMIT_KEY);
            setExtendControllsStatus(operationType);
        }
    }

    /**
     * Returns the template's declare page form id, which is used as the entity of operation log
     * entries.
     */
    protected String getEntity(String templateType) {
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        return templateEnum.getDeclarePage();
    }

    /**
     * 各申报或底稿设置扩展按钮状态
     *
     * @param operationType
     */
    protected void setExtendControllsStatus(String operationType) {
    }

    /**
     * 各申报或底稿页面扩展保存额外传递参数
     *
     * @return
     */
    protected Map<String, String> getBizParams() {
        // Returns an empty map by default. save, showInnerPage and rangeCalc merge it into the
        // request model's business map, and showInnerPage and rangeCalc also pass it to bill
        // number generation.
        return new HashMap<>(4);
    }

    /**
     * 申报表更新纳税人信息扩展数据
     *
     * @return
     */
    public Map<String, String> getUpdateNsrxxMap() {
        // Returns an empty map by default; save copies it into the request model's update map.
        return new HashMap<>(4);
    }

    /**
     * Saves through the inner page's own plugin. It takes the first plugin whose name ends with
     * "DeclarePlugin" and calls its public saveClick(IPageCache, DeclareRequestModel) by
     * reflection, with an edit request for the cached org and period. A result code of 500 shows
     * the returned message and stops. Success clears the edit-tracking caches, re-reads sbbid and
     * reopens the inner page in view mode. If no matching plugin exists, nothing is saved, but the
     * submit button is still shown.
     */
    public void save() {

        String pageid = getPageCache().get("declarepageid");

        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("DeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                DeclareRequestModel declareRequestModel = new DeclareRequestModel();
                String orgId = getPageCache().get(ORGID_KEY);
                String startDate = getPageCache().get("skssqq");
                String endDate = getPageCache().get("skssqz");
                // Refuses to overwrite a record whose status is not "A"; a missing record passes.
                DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate);
                if (declareMain != null && !"A".equals(declareMain.getString("billstatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("申报表已经提交或已审核,不允许修改保存！", "AbstractDeclareReportMultiPlugin_16", "taxc-bdtaxr", new Object[0]));
                    return;
                }
                String templateType = getTemplateType();
                declareRequestModel.setCustomEvent("save");
                declareRequestModel.setModelId(getModelId());
                // The id is null when no main record exists yet.
                declareRequestModel.setId(getSbbid(null, orgId, startDate, endDate));
                declareRequestModel.setOrgId(Long.parseLong(orgId));
                declareRequestModel.setTemplateType(templateType);
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation(EDIT);
                declareRequestModel.setSkssqq(startDate);
                declareRequestModel.setSkssqz(endDate);
                declareRequestModel.getBusinessMap().putAll(this.getBizParams());
                declareRequestModel.getUpdateNsrxxMap().putAll(this.getUpdateNsrxxMap());
                BaseResult resultMap = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                if (500 == resultMap.getCode()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败,原因：%s", "AbstractDeclareReportMultiPlugin_17", "taxc-bdtaxr", new Object[0]), resultMap.getMessage()));
                    return;
                }
                String operateDescription = String.format(ResManager.loadKDString("编码为%s的申报表保存成功", "AbstractDeclareReportMultiPlugin_20", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                DeclareTable declareTable = MultiTableEnum.getDeclareTable(getModelId());
                if (declareTable != null && declareTable.isDraftModel()) {
                    operateDescription = String.format(ResManager.loadKDString("编码为%s的底稿保存成功", "AbstractDeclareReportMultiPlugin_40", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportMultiPlugin_18", "taxc-bdtaxr", new Object[0]));
                OperatorDialogUtils.operateDialog(templateType, getEntity(templateType),
                        ResManager.loadKDString("保存", "AbstractDeclareReportMultiPlugin_19", "taxc-bdtaxr", new Object[0]), operateDescription);
                doAfterSuccessSave();
                TreeUtils.removeCache(getPageCache(), "updateCellEntityMap");
                TreeUtils.removeCache(getPageCache(), "updata_cellid_parent");
                TreeUtils.removeCache(getPageCache(), "remark_data");
                // The lookup runs again here because a memoized null does not stop a new query, so
                // the first save of a new report picks up the created id. A record that is already
                // memoized is returned unchanged.
                String sbbid = String.valueOf(getSbbid(null, orgId, startDate, endDate));
                getPageCache().put(SBBID, sbbid);

            } catch (Exception e) {
                logger.error("保存失败", e);
                String msg = ResManager.loadKDString("保存失败", "AbstractDeclareReportMultiPlugin_21", "taxc-bdtaxr", new Object[0]);
                // Reflection wraps the plugin's exceptions. A KDBizException inside an
                // InvocationTargetException appends its message after the separator; anything else
                // shows the generic text. In both cases the method returns before reopening the
                // page or showing submit.
                if (e instanceof InvocationTargetException &&
                        ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    this.getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else {
                    this.getView().showErrorNotification(msg);
                }
                return;
            }
            operationSbb(VIEW, Boolean.FALSE, SAVE_KEY);
        }
        enableSubmitBtn();
    }

    protected void doAfterSuccessSave() {
    }

    /**
     * Only makes the submit button visible; enabling it is left to setBtnStatus.
     */
    public void enableSubmitBtn() {
        getView().setVisible(Boolean.TRUE, new String[]{SUBMIT_KEY});
    }

    /**
     * 提交申报表
     *
     * @param key
     */
    public void submit(String key) {
        // Runs submit, unsubmit, audit or unaudit, as named by key, on the record for the cached
        // org and period through MultiDeclareUtils. Success refreshes the toolbar in view mode
        // from the record's new status and calls the customEvent hook with the same key. If no
        // record exists, an error is shown.
        String sbbid = null;
        DynamicObject declare = queryNsrxx(getPageCache().get(ORGID_KEY), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        if (null != declare) {
            sbbid = declare.getString("id");
        }
        if (!StringUtils.isEmpty(sbbid)) {
            List<Object> pklist = new ArrayList<>();
            pklist.add(sbbid);
            boolean flag = MultiDeclareUtils.submit(getView(), pklist, key, getSubmitMainTable(), false);
            if (flag) {
                String orgId = getPageCache().get(ORGID_KEY);
                String startDate = getPageCache().get("skssqq");
                String endDate = getPageCache().get("skssqz");
                setBtnStatus(orgId, startDate, endDate, VIEW);
                customEvent(orgId, startDate, endDate, key);
            }

        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "AbstractDeclareReportMultiPlugin_10", "taxc-bdtaxr", new Object[0]));
        }
    }

    /**
     * Hook run after a successful status operation with the cached org, period and operation key.
     */
    protected void customEvent(String orgId, String startDate, String endDate, String operationKey) {
    }

    /**
     * Main table passed to MultiDeclareUtils.submit; subclasses can override it.
     */
    public String getSubmitMainTable() {
        return MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
    }

    /**
     * Returns null without querying when the org or either period string is blank. Otherwise it
     * queries on every call, unlike getDeclareMain.
     */
    private DynamicObject queryNsrxx(String orgId, String startdate, String enddate) {
        if (StringUtils.isBlank(orgId) || StringUtils.isBlank(startdate) || StringUtils.isBlank(enddate)) {
            return null;
        }
        String templateType = getTemplateType();
        QFilter extendQfilter = getDeclareMainQueryParams();
        return YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), Long.parseLong(orgId), templateType, startdate, enddate, extendQfilter);
    }

    /**
     * Hides submit, audit and close, then reopens the inner page in edit mode with the clicked key
     * as the event.
     */
    public void edit(String key) {

        getView().setVisible(false, SUBMIT_KEY, AUDIT_KEY, CLOSE_KEY);
        operationSbb(EDIT, Boolean.FALSE, key);
    }

    /**
     * Only asks for confirmation; the recalculation runs in confirmCallBack under "recalc".
     */
    private void recalc() {

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RECALC_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportMultiPlugin_11", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportMultiPlugin_12", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重置报表将导致原有数据（包括手工调整的数据）被清空且重新计算，是否要执行此操作？",
                "AbstractDeclareReportMultiPlugin_22",
                "taxc-bdtaxr", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    /**
     * 重新取数确认框
     */
    private void reGetDataConform() {
        // Only asks for confirmation; the work runs in reGetData, reached through confirmCallBack
        // under "regetdata".
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(REGETDATA_KEY, this);
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPluginNew_25", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPluginNew_26", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重新取数会保留单元格的手工调整值，单元格的取数公式与单元格间的计算公式将会重新计算，是否要执行此操作？",
                "AbstractDeclareReportPluginNew_49",
                "taxc-bdtaxr", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }


    /**
     * 申报表一键生成
     */
    private void onekeygenerate() {
        String orgid = getPageCache().get(ORGID_KEY);
        // LicenseCheckServiceHelper.check returning true for "tcdrs" stops generation here.
        if (LicenseCheckServiceHelper.check(orgid, this.getView(), "tcdrs")) {
            return;
        }
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        // draftpurpose defaults to "nssb" when it is not cached; confirmCallBack uses the same
        // default.
        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
        String draftType = templateEnum.getDraftType();

        DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, draftpurpose);

        // An existing draft is serialized into the confirm's custom value, so the ONE_KEY_GENERATE
        // callback can check its billstatus and billno without querying again.
        if (draft != null) {
            // 底稿已存在，确认后重新生成
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
            String msg = String.format(ResManager.loadKDString("【%1$s】在【%2$s】至【%3$s】已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，是否要执行此操作？",
                    "AbstractDeclareReportMultiPlugin_23",
                    "taxc-bdtaxr", new Object[0]),
                    orgObj.getString("name"), skssqq, skssqz);

            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ONE_KEY_GENERATE, this);
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks, null, SerializationUtils.toJsonString(draft));

        } else {
            executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
        }

    }

    /**
     * Resumes every confirm box opened by this class, keyed by callback id. The org and period are
     * read from the cache on each call, and the period is also parsed with "yyyy-MM-dd" for the
     * date checks. Every case ends in a return, so none falls through.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        String orgId = getPageCache().get(ORGID_KEY);
        String skssqq = getPageCache().get("skssqq");
        String skssqz = getPageCache().get("skssqz");
        Date skssqqDate = DateUtils.stringToDate(skssqq, "yyyy-MM-dd");
        Date skssqzDate = DateUtils.stringToDate(skssqz, "yyyy-MM-dd");

        String draftpurpose = getPageCache().get("draftpurpose") != null ? getPageCache().get("draftpurpose") : "nssb";
        String templateType = getTemplateType();

        switch (callBackId) {
            case RECALC_KEY:
                // Recalc re-checks the cached period before looking at the answer, so an invalid
                // period shows the tip even when the user cancels.
                if (!this.isValidDates(skssqqDate, skssqzDate, Boolean.TRUE))
                    return;

            if (e.getResult() == MessageBoxResult.Yes) {
                if (null == orgId) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择“税务组织”。", "AbstractDeclareReportMultiPlugin_1", "taxc-bdtaxr", new Object[0]));
                    return;
                }
                // Recalculation reopens the declare page with refresh true and the "recalc" event.
                // For templates other than "kjqysds" and "dkdj", the edit-tracking caches are then
                // cleared and a log entry is written.
                openDeclarePage(orgId, skssqq, skssqz, true, callBackId);
                String templatetype = getTemplateType();
                if(!"kjqysds".equals(templateType) && !"dkdj".equals(templateType)) {
                    TreeUtils.removeCache(getPageCache(), "updateCellEntityMap");
                    TreeUtils.removeCache(getPageCache(), "updata_cellid_parent");
                    TreeUtils.removeCache(getPageCache(), "remark_data");
                    String operateDescription = String.format(ResManager.loadKDString("编码为%s的申报表重新计算成功", "AbstractDeclareReportMultiPlugin_25", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                    DeclareTable declareTable = MultiTableEnum.getDeclareTable(getModelId());
                    if (declareTable != null && declareTable.isDraftModel()) {
                        operateDescription = String.format(ResManager.loadKDString("编码为%s的底稿重新计算成功", "AbstractDeclareReportMultiPlugin_41", "taxc-bdtaxr", new Object[0]), getPageCache().get(BILLNO));
                    }
                    OperatorDialogUtils.operateDialog(templatetype, getEntity(templatetype),
                            ResManager.loadKDString("重新计算", "AbstractDeclareReportMultiPlugin_24", "taxc-bdtaxr", new Object[0]), operateDescription);
                }
            }
            return;
            case VIEW_DRAFT_KEY:
                // Yes opens the draft page to create a draft. It does not pass the "type"
                // parameter that viewDraft sends for an existing draft.
                if (e.getResult() == MessageBoxResult.Yes) {
                Map<String, Object> customParams = new HashMap<>();
                customParams.put(ORGID_KEY, orgId);
                customParams.put("skssqq", skssqq);
                customParams.put("skssqz", skssqz);
                TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                customParams.put(TEMPLATE_TYPE, templateEnum.getDraftType());

                PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                }
                return;
            case CLOSE_KEY:
                // closeView sets the code_close flag, so the close it triggers passes beforeClosed
                // without asking again.
                if (e.getResult() == MessageBoxResult.Yes) {
                    closeView();
                }
                return;
            case CANCEL_KEY:
                // Yes discards the edits: the caches are cleared, then the form closes when no
                // record exists, or reopens in view mode when one does. Cancel leaves the current
                // page as it is.
                QFilter extendQfilter = getDeclareMainQueryParams();
                DynamicObject dyo = YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), Long.parseLong(null == orgId ? "0" : orgId), templateType, skssqq, skssqz, extendQfilter);
                if (e.getResult() == MessageBoxResult.Yes) {
                    TreeUtils.removeCache(getPageCache(), "updata_cellid_parent");
                    TreeUtils.removeCache(getPageCache(), "updateCellEntityMap");
                    TreeUtils.removeCache(getPageCache(), "remark_data");
                    if (dyo == null) {
                        closeView();
                    } else {
                        enableSubmitBtn();
                        operationSbb(VIEW, Boolean.FALSE, CANCEL_KEY);
                        return;
                    }
                }
                if (e.getResult() == MessageBoxResult.Yes) {
                    closeView();
                }
                return;
            case REGETDATA_KEY:
                // Like recalc, the period is re-checked before the answer is considered.
                if (!this.isValidDates(skssqqDate, skssqzDate, Boolean.TRUE))
                    return;
                if (e.getResult() == MessageBoxResult.Yes) {
                    reGetData();
                }
                return;
            case ONE_KEY_GENERATE:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String customVaule = e.getCustomVaule();
                    JSONObject object = JSONObject.parseObject(customVaule);
                    // A draft whose status is not "A" cannot be regenerated. A second confirm
                    // offers to open the draft query list and carries the draft's billno.
                    if (!"A".equals(object.getString("billstatus"))) {
                        String msg = String.format(ResManager.loadKDString("【%s】已提交审核，无法删除，是否需要前往底稿查询界面修改？",
                                "AbstractDeclareReportMultiPlugin_26",
                                "taxc-bdtaxr", new Object[0]),
                                object.getString("billno"));
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);

                        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, object.getString("billno"));
                        return;
                    }
                    executeEngineHandler(orgId, skssqq, skssqz, templateType);
                }
                return;
            case LINK_TO_DRAFT_LIST:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String draftQueryPage = TemplateEnum.getEnumByDeclareType(getTemplateType()).getDraftQueryPage();
                    Map<String, Object> customParams = new HashMap<>();
                    // The list receives the org as a Long and the period as Dates under startdate
                    // and enddate.
                    customParams.put(ORGID_KEY, Long.parseLong(orgId));
                    customParams.put("startdate", DateUtils.stringToDate(skssqq));
                    customParams.put("enddate", DateUtils.stringToDate(skssqz));

                    PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, getView(), customParams);
                }
                return;

            // No confirm in this class uses this id. Yes opens the template's draft page for the
            // cached org and period.
            case "handle_onekey_generate_exception":
                if (e.getResult() == MessageBoxResult.Yes) {
                    String declareType = getTemplateType();
                    String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, getView(), customParams, this);
                }
                return;
            case CALLBACKID_MODIFY:
                // Yes opens the inner page in view mode with the callback id as the event; any
                // other answer closes the form.
                if (e.getResult() == MessageBoxResult.Yes) {
                    showInnerPage(orgId, skssqq, skssqz, false, VIEW, callBackId);
                    return;
                } else {
                    closeView();
                    return;
                }
            case CALLBACKID_MOD:
                // 重新计税
                if (e.getResult() == MessageBoxResult.Yes) {
                    // Yes deletes the report and its draft for this org, period and draft purpose,
                    // then opens the draft page and closes this form. A template with no draft
                    // page stops after the deletion and shows an error.
                    TemplateUtils.deleteReport(Long.parseLong(orgId), templateType, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), null);
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, draftpurpose);
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    if (StringUtil.isEmpty(templateEnum.getDraftPage())) {
                        this.getView().showErrorNotification("No Draft Page!");
                        return;
                    }
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                    closeView();
                } else {
                    // No keeps the existing data: the page opens in edit mode when the edit lock
                    // is obtained and in view mode otherwise, with recalc and regetdata hidden in
                    // both. Cancel closes the form.
                    if (e.getResult() == MessageBoxResult.No) {
                        Long sbbid = getSbbid(null, orgId, skssqq, skssqz);
                        boolean success = requestMutexLock(sbbid +"");
                        if (success) {
                            showInnerPage(orgId, skssqq, skssqz, false, EDIT, callBackId);
                            getView().setVisible(Boolean.FALSE, RECALC_KEY, REGETDATA_KEY);
                        } else {
                            showInnerPage(orgId, skssqq, skssqz, false, VIEW, callBackId);
                            getView().setVisible(Boolean.FALSE, RECALC_KEY, REGETDATA_KEY);
                        }
                    } else {
                        closeView();
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * Cancels a user close while the inner page has unsaved cell changes, and asks first. The Yes
     * answer closes through closeView, whose code_close flag lets the second close pass.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String code_close = getPageCache().get("code_close");
        if (isDataChanged() && !"true".equals(code_close)) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLOSE_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportMultiPlugin_5", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportMultiPlugin_6", "taxc-bdtaxr", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n若不保存，将丢失这些更改", "AbstractDeclareReportMultiPlugin_7", "taxc-bdtaxr", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
    }

    /**
     * Runs one-key generation with the handler for the template type: validate, then execute. A
     * KDBizException from either step goes to the handler's handleException with this view and
     * plugin, and no page opens; other exceptions propagate. Success reopens the declare page with
     * refresh true and the "onekeygenerate" event.
     */
    private void executeEngineHandler(String orgId, String skssqq, String skssqz, String templateType) {

        EngineHandler handler = EngineHandlerFactory.createHandler(templateType);

        EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, getPageCache());

        try {
            handler.validate(engineModel);
            handler.execute(engineModel);
        } catch (KDBizException exception) {
            handler.handleException(exception, this.getView(), this);
            return;
        }
        openDeclarePage(orgId, skssqq, skssqz, true, ONE_KEY_GENERATE);
    }

    /**
     * Refetches data while keeping manual values. It gathers the cells to keep, sends them as
     * preData in an edit request with event "regetdata" and refresh true, then reopens the inner
     * page under a new page id with the child's existing parameters. It returns silently when no
     * inner page or child cache exists.
     */
    protected void reGetData() {
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        if (childView == null) {
            return;
        }
        IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
        if (childPageCache == null) {
            return;
        }
        DeclareRequestModel requestModel = TreeUtils.getCache(childPageCache, "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(childPageCache, "declareData", DeclareResponseModel.class);
        Map<String, String> currentMap = TreeUtils.getCache(childPageCache, "updata_cellid_save", Map.class);
        // Drill-down adjustment data comes from the child cache, or from this page's cache when
        // the child has none, and is mirrored into this page.
        String updateCellEntityMap = childPageCache.get("updateCellEntityMap");
        if (updateCellEntityMap == null) {
            updateCellEntityMap = getPageCache().get("updateCellEntityMap");
        }
        TreeUtils.putCache(getPageCache(), "updateCellEntityMap", updateCellEntityMap);
        // When no snapshot exists in "updata_cellid_save", the current cell values are taken from
        // the cached response data.
        if (currentMap == null || currentMap.isEmpty()) {
            currentMap = responseModel.getData();
        }
        Map<String, String> updateMapCache = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        // Cells are kept in three layers, each overriding earlier ones: history cells whose
        // current value is non-blank, then the child's unsaved edits, then the subclass's business
        // map. For example, history cell "A#1#2" with current value "5" and an unsaved edit to "7"
        // is sent as "7".
        List<String> reGetDataHisCells = TaxDeclarePluginService.queryReGetDataHisCell(String.valueOf(requestModel.getId()));
        Map<String, String> updateMap = new HashMap<>(reGetDataHisCells.size());
        for (String cellKey : reGetDataHisCells) {
            if(StringUtil.isNotBlank(cellKey) && StringUtil.isNotBlank(currentMap.get(cellKey)))
                updateMap.put(cellKey, currentMap.get(cellKey));
        }
        if(updateMapCache != null && !updateMapCache.isEmpty()){
            updateMap.putAll(updateMapCache);
        }
        Map<String, String> bussinessUpdateMap = bussinessUpdateMap(currentMap);
        if(bussinessUpdateMap != null && !bussinessUpdateMap.isEmpty())
            updateMap.putAll(bussinessUpdateMap);
        // Remarks are narrowed to the kept cells and stored in this page's cache.
        Map remarkDataMapCache = TreeUtils.getCache(childPageCache,"remark_data",Map.class);
        if (remarkDataMapCache != null){
            HashMap<String, String> remarkDataMap = new HashMap<>();
            updateMap.forEach((k,v) -> {
                if (remarkDataMapCache.containsKey(k)){
                    remarkDataMap.put(k, (String) remarkDataMapCache.get(k));
                }
            });
            TreeUtils.putCache(getPageCache(),"remark_data", remarkDataMap);
        }
        requestModel.setCustomEvent(REGETDATA_KEY);
        requestModel.setPreData(updateMap);
        requestModel.setRefresh(true);
        requestModel.setOperation(EDIT);
        // 保存下钻临时数据
        try {
            // Saves the drill-down adjustments as temporary rule-fetch data. A failure shows an
            // error, but the refetch still proceeds.
            Map<String, String> ruleFetchData = StringUtil.isEmpty(updateCellEntityMap) ? new HashMap<>() :
                    (Map) SerializationUtils.fromJsonString(updateCellEntityMap, Map.class);
            RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
            ruleFetchService.saveTempRuleFetchAdjustData(ruleFetchData, requestModel);
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("下钻临时数据保存失败！", "AbstractDeclareReportMultiPlugin_43", "taxc-bdtaxr", new Object[0]));
        }
        // Snapshots are written back to both caches: the updated request to the child, the
        // unsaved-edit map to this page, and the current values to the child as the new
        // "updata_cellid_save".
        setRequestModel(requestModel);
        TreeUtils.putCache(childPageCache, "declareRequest", SerializationUtils.toJsonString(requestModel));
        TreeUtils.putCache(getPageCache(), "updata_cellid_parent", updateMapCache);
        TreeUtils.putCache(childPageCache, "updata_cellid_save", currentMap);
        getPageCache().put("updateCellEntityMap", updateCellEntityMap);

        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        FormShowParameter param = new FormShowParameter();
        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        getPageCache().put("declarepageid", param.getPageId());

        param.setCustomParams(customParams);
        this.getView().showForm(param);
    }


    /**
     * 子类不重写，则不处理其他业务环节
     * @param currentMap
     * @return
     */
    protected Map<String, String> bussinessUpdateMap(Map<String, String> currentMap) {
        // Returns an empty map by default. Entries a subclass returns override both history cells
        // and unsaved edits in reGetData.
        return new HashMap<>(0);
    }

    /**
     * 判断是否已申报，已申报检测单据当前状态
     *
     * @param orgid
     * @return
     */
    private boolean isDeclared(String rootPageId, String orgid, String startdate, String enddate) {
        // Loads the record's state into the root page cache. It returns true, which makes the
        // inner page read-only, when the record's status is non-blank and not "A". The status is
        // reset to "A" and the cached templateid is removed first, so values from an earlier org
        // or period are not left behind. The template id is cached twice: the templateid string
        // under "templateid", and the referenced object's id under "templateId", which print
        // reads.
        DynamicObject declare = queryNsrxx(orgid, startdate, enddate);
        // showInnerPage passes this page's own id, so rootView is this form.
        IFormView rootView = getView().getView(rootPageId);
        IPageCache rootCache = (IPageCache) rootView.getService(IPageCache.class);
        rootCache.put(BILL_STATUS, "A");
        getPageCache().remove("templateid");
        if (null != declare) {
            if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
                getPageCache().put("templateid", declare.getString("templateid"));
                getPageCache().put("templateId", declare.getDynamicObject("templateid").getString("id"));
            }
            String billstatus = declare.getString("billstatus");
            String id = declare.getString("id");
            rootCache.put(BILL_STATUS, billstatus);
            rootCache.put(SBBID, id);
            rootCache.put(BILLNO, declare.getString("billno"));
            if (StringUtils.isNotBlank(billstatus)
                    && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue("org");
                String orgName = null != org ? org.getString("name") : "";
                String taxlimit_str = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // When the period yields tax-limit tips, a form action is sent for the root view.
                if (!taxlimit_str.equals("")) {
                    this.getView().sendFormAction(rootView);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The label defaults to the submit-for-approval text and becomes the approval text for bill
     * status "C". A status of "declared" overrides both.
     */
    private String getStatusLocaleName(String status, String billstatus) {
        String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportMultiPlugin_27", "taxc-bdtaxr", new Object[0]);
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "AbstractDeclareReportMultiPlugin_28", "taxc-bdtaxr", new Object[0]);
        }
        if ("declared".equals(status)) {
            statusName = ResManager.loadKDString("申报", "AbstractDeclareReportMultiPlugin_29", "taxc-bdtaxr", new Object[0]);
        }
        return statusName;
    }

    /**
     * By default only monthly periods are allowed. The first entry drives initStartAndEndDate, and
     * isValidDates accepts all entries; an override must return at least one entry.
     */
    protected String[] getTaxLimits() {
        return new String[]{"month"};
    }

    /**
     * Sets the period to the last complete one for the first tax limit by stepping back one unit
     * and taking that unit's bounds. "year" gives the previous year; "halfyear" gives the
     * half-year containing the date six months ago; "season" gives the quarter containing the date
     * three months ago; anything else gives the previous month. In any month of a quarter,
     * stepping back three months lands in the previous quarter.
     */
    protected void initStartAndEndDate(boolean orgChange) {
        Date skssqq;
        Date skssqz;
        String taxLimit = getTaxLimits()[0];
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
        // needMsg "false" tells the period branches of propertyChanged not to show the
        // invalid-period tip for these values.
        getPageCache().put("needMsg", "false");
        this.getModel().setValue("skssqq", skssqq);
        getPageCache().put("skssqq", DateUtils.format(skssqq));
        this.getModel().setValue("skssqz", skssqz);
        getPageCache().put("skssqz", DateUtils.format(skssqz));
    }

    /**
     * Chooses the mode for opening the inner page. A false checkOrgTaxConfig stops it. With no
     * record, the page opens editable with refresh and event "add", and a workflow launch opens
     * read-only. For datatype "2" records, status "A" with viewDialog true asks how to treat the
     * existing data, and any other case opens read-only. For other datatypes, status "A" opens
     * editable only when refresh is true; any other status opens read-only without refresh.
     */
    private void openDeclarePage(String orgid, String skssqq, String skssqz, boolean refresh, String customEvent) {
        if(!this.checkOrgTaxConfig(orgid, skssqq, skssqz)){
            return;
        }
        String templateType = getTemplateType();
        QFilter extendQfilter = getDeclareMainQueryParams();
        DynamicObject dyo = YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), Long.parseLong(orgid), templateType, skssqq, skssqz, extendQfilter);
        if (null == dyo) {
            logger.info("openDeclarePage add");
            customEvent = "add";
            showInnerPage(orgid, skssqq, skssqz, true, EDIT, customEvent);
            return;
        }
        if(getModel().getDataEntity().containsProperty("checkisopenbyworkflow")) {
            //如果来源于工作流，打开后是查看状态
            Boolean isopenbyworkflow = (Boolean) getModel().getValue("checkisopenbyworkflow");
            if (isopenbyworkflow != null && isopenbyworkflow) {
                showInnerPage(orgid, skssqq, skssqz, false, VIEW, customEvent);
                return;
            }
        }
        // datatype is cached for operationSbb and setBtnStatus, which hide recalc and regetdata
        // when it is "2".
        getPageCache().put("datatype", dyo.getString("datatype"));
        if (StringUtils.equals("2", dyo.getString("datatype"))) {
            if (StringUtils.equals("A", dyo.getString("billstatus")) && viewDialog()) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                String orgname = getModel().getValue(ORG_SEL) == null ? "" : ((DynamicObject) getModel().getValue(ORG_SEL)).getString("name");
                String msg = ResManager.loadKDString("%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作",
                        "AbstractDeclareReportMultiPlugin_30",
                        "taxc-bdtaxr", new Object[0]);
                // Template "yhs" gets two buttons (No, Yes) under callback_modify; every other
                // template gets Cancel, No and Yes under modifyOrDelete.
                if ("yhs".equals(templateType)) {
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportMultiPlugin_31", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportMultiPlugin_32", "taxc-bdtaxr", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据",
                                    "AbstractDeclareReportMultiPlugin_33",
                                    "taxc-bdtaxr", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Save,
                            new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportMultiPlugin_31", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportMultiPlugin_32", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "AbstractDeclareReportMultiPlugin_34", "taxc-bdtaxr", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据\n"
                                            + "重新计税：清空引入的申报数据，并使用自动计税",
                                    "AbstractDeclareReportMultiPlugin_35",
                                    "taxc-bdtaxr", new Object[0]),
                            MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                }
            } else {
                showInnerPage(orgid, skssqq, skssqz, refresh, VIEW, customEvent);
            }
        } else {
            if ("A".equals(dyo.getString("billstatus"))) {
                showInnerPage(orgid, skssqq, skssqz, refresh, refresh ? EDIT : VIEW, customEvent);
            } else {
                showInnerPage(orgid, skssqq, skssqz, false, VIEW, customEvent);
            }
        }
    }

    /**
     * Returns true by default, so openDeclarePage proceeds.
     */
    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz){
        return true;
    }

    /**
     * Builds the request model and opens the declare form in the content tab. Templates
     * "zzsybnsr_ybfz", "zzsybnsr_fzjg" and "zzsybnsr_zjg" get a message instead, and nothing
     * opens. isDeclared runs before the request is built, setting readonly and caching the
     * template id used in the parameters. The bill number is generated only when none is cached,
     * and the toolbar is set last from the record state and the operation.
     */
    private void showInnerPage(String orgid, String startDate, String endDate, boolean refresh, String operationStatus, String customEvent) {
        getView().getFormShowParameter().getFormConfig().getAppId();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("rootPageId", getView().getPageId());
        // taxlimit is derived by DateUtils from the two period dates and passed to the child.
        String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        customParams.put("taxlimit", taxLimit);
        customParams.put(TEMPLATE_TYPE, getTemplateType());
        customParams.put("ParentCache", "true");
        if ("zzsybnsr_ybfz".equals(customParams.get(TEMPLATE_TYPE))) {
            this.getView().showConfirm(ResManager.loadKDString("被汇总组织无须申报", "AbstractDeclareReportMultiPlugin_36", "taxc-bdtaxr", new Object[0]), null);
            return;
        }
        if ("zzsybnsr_fzjg".equals(customParams.get(TEMPLATE_TYPE)) || "zzsybnsr_zjg".equals(customParams.get(TEMPLATE_TYPE))) {
            this.getView().showConfirm(ResManager.loadKDString("汇总航空暂不支持纳税申报", "AbstractDeclareReportMultiPlugin_37", "taxc-bdtaxr", new Object[0]), null);
            return;
        }
        boolean readonly = false;
        boolean isDeclare = isDeclared(this.getView().getPageId(), orgid, startDate, endDate);
        if (isDeclare) {
            readonly = true;
        }

        customParams.put("readonly", readonly);
        customParams.put("templateid", getPageCache().get("templateid"));
        // 申报页面差异数据
        Map<String, String> businessParams = getBizParams();
        String templateType = (String) customParams.get(TEMPLATE_TYPE);
        declareReportService = DeclareReportFactory.createHandler(templateType);
        String billNo = getPageCache().get(BILLNO);
        if (StringUtil.isBlank(billNo)) {
            billNo = declareReportService.getBillNumber(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate), orgid, businessParams);
        }
        getPageCache().put(BILLNO, billNo);

        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.getBusinessMap().putAll(businessParams);
        requestModel.setModelId(getModelId());
        // The id is null when no main record exists yet.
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
        // The subclass can adjust the model before it is serialized into the parameters.
        setRequestModel(requestModel);
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        FormShowParameter param = new FormShowParameter();
        param.setFormId(getDeclareFormId());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        getPageCache().put("declarepageid", pageid);
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        getView().updateView(CONTENT_TAB);
        // 根据申报状态设置申报明细操作按钮
        setBtnStatus(orgid, startDate, endDate, operationStatus);
    }

    /**
     * Recalculates through the inner page's plugin, found the same way as in save. It calls the
     * plugin's public rangeCalc(IPageCache, DeclareRequestModel) with an edit request carrying
     * event "recalc" and refresh true. Failures are reported as in save, and if no matching plugin
     * exists nothing happens.
     */
    protected void rangeCalc() {
        String pageid = getPageCache().get("declarepageid");
        IFormView childView = this.getView().getView(pageid);
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = (IPageCache) childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {
            String name = plugin.getPluginName();
            if (name.endsWith("DeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin != null) {
            Class<?> pluginClass = taxDeclarePlugin.getClass();
            try {
                String orgId = getPageCache().get(ORGID_KEY);
                String startDate = getPageCache().get("skssqq");
                String endDate = getPageCache().get("skssqz");
                Map<String, String> businessParams = getBizParams();
                String templateType = getTemplateType();
                declareReportService = DeclareReportFactory.createHandler(templateType);
                String billNo = getPageCache().get(BILLNO);
                if (StringUtil.isBlank(billNo)) {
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
                logger.error("重新计算失败", e);
                String msg = ResManager.loadKDString("重新计算失败", "AbstractDeclareReportMultiPlugin_38", "taxc-bdtaxr", new Object[0]);
                if (e instanceof InvocationTargetException &&
                        ((InvocationTargetException) e).getTargetException() instanceof KDBizException) {
                    Throwable targetException = ((InvocationTargetException) e).getTargetException();
                    this.getView().showErrorNotification(msg + COMMA + targetException.getMessage());
                } else {
                    this.getView().showErrorNotification(msg);
                }
            }
        }
    }

    /**
     * Form id of the inner declare page opened by showInnerPage, operationSbb and reGetData;
     * subclasses can override it.
     */
    public String getDeclareFormId() {
        return DECLARE_PAGE_ENTITY;
    }

    /**
     * 申报或者底稿页面根据申报状态设置工具栏按钮
     *
     * @param orgid
     * @param startDate
     * @param endDate
     * @param operationStatus
     */
    private void setBtnStatus(String orgid, String startDate, String endDate, String operationStatus) {
        // Sets the toolbar from the record for the org and period, queried through the overridable
        // getMainTable. For a record shown read-only, status "A" allows edit and submit, "B" shows
        // audit with submit disabled, and "C" shows a disabled audit. A workflow launch, given as
        // Boolean true or the string "true", also hides the declare toolbar. No record, or edit
        // mode, shows the editing buttons. The extension hook receives the status, or "new" in
        // that second case.
        String templateType = getTemplateType();
        QFilter extendQfilter = getDeclareMainQueryParams();
        DynamicObject dyo = YbnsrService.queryMultiDeclareMain(getMainTable(), Long.parseLong(orgid), templateType, startDate, endDate, extendQfilter);
        if (null != dyo && VIEW.equals(operationStatus)) {
            String billstatus = dyo.getString("billstatus");
            if ("A".equals(billstatus)) {
                // 草稿状态
                getView().setVisible(true, EDIT_KEY, "viewdraft", SUBMIT_KEY, "close");
                getView().setVisible(false, AUDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE);
                getView().setEnable(true, SUBMIT_KEY);

            }
            if ("B".equals(billstatus)) {
                // 提交审批
                getView().setVisible(true, AUDIT_KEY, "viewdraft", SUBMIT_KEY, "close");
                getView().setVisible(false, EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, ONE_KEY_GENERATE);
                getView().setEnable(false, SUBMIT_KEY);
                getView().setEnable(true, AUDIT_KEY);

            }
            if ("C".equals(billstatus)) {
                // 审核
                getView().setVisible(true, AUDIT_KEY, "viewdraft", "close");
                getView().setVisible(false, EDIT_KEY, SAVE_KEY, CANCEL_KEY, RECALC_KEY, REGETDATA_KEY, SUBMIT_KEY, ONE_KEY_GENERATE);
                getView().setEnable(false, AUDIT_KEY);
            }
            // 从工作流待办进入时隐藏申报工具栏
            Object checkisopenbyworkflow = getView().getFormShowParameter().getCustomParam("checkisopenbyworkflow");
            if (Objects.equals(checkisopenbyworkflow, true) || Objects.equals(checkisopenbyworkflow, "true")|| Objects.equals(checkisopenbyworkflow,Boolean.TRUE)){
                getView().setVisible(false, TOOL_BAR_DECLARE);
            }
            setExtendsControlsByBillstatus( billstatus);
        } else {
            getView().setVisible(false, EDIT_KEY, CLOSE_KEY, SUBMIT_KEY, AUDIT_KEY);
            getView().setVisible(true, "viewdraft", RECALC_KEY, REGETDATA_KEY, SAVE_KEY, CANCEL_KEY, ONE_KEY_GENERATE);
            if (null != dyo && StringUtils.equals("2", getPageCache().get("datatype"))) {
                getView().setVisible(false, RECALC_KEY, REGETDATA_KEY);
            }
            setExtendsControlsByBillstatus( "new" );
        }
    }

    /**
     * 申报表页面根据单据状态设置扩展控件状态
     *
     * @param billstatus
     */
    protected void setExtendsControlsByBillstatus(String billstatus) {
    }

    /**
     * Returns the id of the record from getDeclareMain, so a memoized record's id is returned
     * whatever arguments are passed; returns null when no record exists.
     */
    protected Long getSbbid(OperationStatus operationStatus, String orgid, String startDate, String endDate) {
        DynamicObject declareMain = getDeclareMain(orgid, startDate, endDate);
        if (declareMain != null) {
            return declareMain.getLong("id");
        }
        return null;
    }

    protected String getMainTable() {
        return MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
    }

    /**
     * Returns the memoized record when one is set. Otherwise it queries the main table by org,
     * template type, period and the subclass filter, and stores the result.
     */
    protected DynamicObject getDeclareMain(String orgid, String skssqq, String skssqz) {
        if (declareMainObj != null)
            return declareMainObj;
        String templateType = getTemplateType();
        QFilter extendQfilter = getDeclareMainQueryParams();
        DynamicObject dyo = YbnsrService.queryMultiDeclareMain(MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable(), Long.parseLong(orgid), templateType, skssqq, skssqz, extendQfilter);
        declareMainObj = dyo;
        return dyo;
    }

    /**
     * Overridable; the engine receives this page's cache together with the org, period and
     * template type.
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        return new EngineModel(orgId, skssqq, skssqz, templateType,pageCache);
    }

    /**
     * Called after the page loads and after each property change that reaches the end of
     * propertyChanged.
     */
    public abstract void init();

    public abstract String getTaxType();

    /**
     * Template type used by every main-table query, handler factory and TemplateEnum lookup in
     * this class.
     */
    public abstract String getTemplateType();

    /**
     * Receives the map parsed from the cached "resultData" and the client callback name.
     */
    public abstract void clientCallBackMethod(Map<String, String> dataMap, String callbackName);

    /**
     * Menu launches call this right before beforeOpenInnerPage, which reads skssqq and skssqz from
     * the page cache.
     */
    public abstract void initPeriod(IDataModel model, IPageCache pageCache, String orgid, Map<String, Object> customParams);

    /**
     * Loads the id of the "tpo_model" record whose number is getModelNumber, or TSC001 when that
     * is empty. A missing record throws IllegalArgumentException. The lookup runs on each call,
     * and save, print, showInnerPage and others call it.
     */
    protected Long getModelId() {
        String modelNumber = getModelNumber();
        if (StringUtil.isEmpty(modelNumber)) {
            modelNumber = DEFAULT_MODEL_NUMBER;
        }

        QFilter qFilter = new QFilter("number", "=", modelNumber);
        DynamicObject d = BusinessDataServiceHelper.loadSingleFromCache("tpo_model", "id", qFilter.toArray());
        if (d == null) {
            throw new IllegalArgumentException("No Such Model!");
        }
        return d.getLong("id");
    }

    /**
     * 一个appid下可能有多个主表，各自主表关联对应appid和模板可确定模型
     * @return
     */
    protected abstract String getModelNumber();

    /**
     * Receives each request model before serialization in showInnerPage, rangeCalc and reGetData.
     */
    protected abstract DeclareRequestModel setRequestModel(DeclareRequestModel requestModel);

    /**
     * 组装下钻页面时拆分自定义参数
     * @param customParams
     * @return
     */
    protected abstract Map<String, Object> paraCustomParams(Map<String, Object> customParams);
    /**
     * 申报明细主表查询参数，各申报表明细可能有不同的查询条件
     * @return
     */
    protected abstract QFilter getDeclareMainQueryParams();

    /**
     * 请求模型的唯一键，默认为空
     * @return
     */
    @Deprecated
    protected String getUniKey(){
        // The default empty string becomes the request model's uniKey.
        return "";
    }

    /**
     * Releases this user's edit lock on the cached sbbid when the page is released, which covers
     * closes that go through neither save nor cancel.
     */
    @Override
    public void pageRelease(EventObject e){
        String sbbid = getPageCache().get(SBBID);
        if (StringUtils.isNotBlank(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT_KEY, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * Returns true by default, which lets openDeclarePage show the data dialog for datatype "2"
     * records in status "A". Returning false opens them read-only directly.
     */
    protected boolean viewDialog() {
        return Boolean.TRUE;
    }

    /**
     * Handles launches that carry createsbb along with the org and period. It does nothing by
     * default, so such a launch loads nothing.
     */
    protected void loadFromOtherPage(Map<String, Object> customParams){
    }

    /**
     * Returns true when the key splits on "#" into exactly three parts and the middle part parses
     * as an int. "A#3#B" is true. "A#x#B" and "A#3" are false. "A#3#" is also false, because split
     * drops the trailing empty part.
     */
    public boolean checkIsDynCell(String cellKey) {
        String[] splits = cellKey.split("#");
        if (splits.length == 3){
            try {
                Integer.parseInt(splits[1]);
                return true;
            } catch (Exception e){
                return false;
            }
        }
        return false;
    }
}
