package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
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
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.business.serviceImpl.mutex.MutexServiceImpl;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.constant.TaxConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.IDeclareHandler;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.declare.listener.impl.OrgListener;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.OperateCodeEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.DevprotalBizAppUtil;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Abstract base for concrete declaration pages; the subclass decides the template type, the
 * default field values and, through the control listener list, how the org is checked and how
 * input is validated.
 */
public abstract class AbstractDeclareReportPlugin extends AbstractFormPlugin implements IDeclareHandler {

    private static Log logger = LogFactory.getLog(AbstractDeclareReportPlugin.class);

    /**
     * Page cache key and custom parameter key for the selected organization, stored as a decimal
     * string; viewDraft, operationSbb, save and showInnerPage parse it back, so it must hold
     * digits before any of them runs.
     */
    private static final String ORGID_KEY = "orgid";
    /**
     * Container that showInnerPage fills with the child declaration form and refreshes with
     * updateView; operationSbb targets the same container through the literal "tabcontent".
     */
    private static final String CONTENT_TAB = "tabcontent";
    /**
     * Main toolbar; registerListener subscribes its clicks, so beforeItemClick and itemClick
     * receive them.
     */
    private static final String BAR_KEY = "toolbarap";
    /**
     * Second toolbar subscribed together with the main one, so its items go through the same lock
     * and validation handling.
     */
    private static final String TOOL_BAR_DECLARE = "toolbarapdeclare";
    /**
     * Serves as the operation key dispatched in afterDoOperation and as the confirm callback id
     * used when no draft exists, so both paths meet between viewDraft and confirmCallBack.
     */
    private static final String VIEW_DRAFT_KEY = "viewdraft";
    /**
     * One string shared by three roles: the operation key handled in afterDoOperation, an item key
     * blocked by another user's lock in beforeItemClick, and the confirm callback id used when a
     * draft already exists.
     */
    private static final String ONE_KEY_GENERATE = "onekeygenerate";
    /**
     * Callback id of the follow-up dialog shown when the existing draft is no longer in status A;
     * a Yes opens the draft query list filtered by org and period.
     */
    private static final String LINK_TO_DRAFT_LIST = "linktodraftlist";
    /**
     * Custom parameter whose presence, when there is no sbbid parameter, routes opening to
     * loadFromOtherPage.
     */
    private static final String CREATESBB = "createsbb";
    // 组织
    protected static final String ORG_SEL = "org";
    // 申报表编号
    protected static final String DECLARE_NUMBER = "declarenumber";
    // 申报日期
    protected static final String DECLARE_DATE = "declaredate";
    /**
     * Serves as both a model field key and a page cache key; the hyperlink loader fills both from
     * the stored record.
     */
    protected static final String TAXAUTHORITY = "taxauthority";
    // 本页编辑实体
    private static final String DECLARE_PAGE_ENTITY_NEW = "bdtaxr_declare";

    /**
     * Callback id of the three-button dialog (recalculate, modify, return) that openDeclarePage
     * shows for imported data still in status A.
     */
    private static final String CALLBACKID_MOD = "modifyOrDelete";
    /**
     * Callback id of the two-button dialog (modify, return) that openDeclarePage shows for the
     * yhs, szys_a, kjqysds and szys_b template types.
     */
    private static final String CALLBACKID_MODIFY = "callback_modify";

    // 编辑态
    protected static final String EDIT = "edit";
    // 查看态
    protected static final String VIEW = "read";

    /**
     * 本页面控件listener集合
     */
    private List<IControlListener> controlListeners = new ArrayList<>();

    /**
     * 子类可以根据不同的业务，设置不同的checkListener
     *
     * @param controlListeners
     */
    public void setControlListeners(List<IControlListener> controlListeners) {
        // Replaces the whole list; because checkOrg, propertyChanged and isInvalidInput iterate
        // it, listeners passed here decide org checks, property change handling and input
        // validation, in list order.
        this.controlListeners = controlListeners;
    }

    /**
     * Subscribes item clicks on both toolbars so beforeItemClick and itemClick are called for
     * their buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{BAR_KEY, TOOL_BAR_DECLARE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts with every bill-state button hidden; showInnerPage or operationSbb later shows
        // those that fit the record. If a loader stops early (failed org check, deleted record)
        // they stay hidden.
        getView().setVisible(false, new String[]{"bar_reset", "bar_edit", "bar_submit", "bar_audit", "bar_save", "bar_cancel", "bar_refresh"});
        // The custom parameters choose the loading path: a sbbid parameter wins over createsbb,
        // and with neither the menu path fills defaults.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //申报表超链接打开本界面
        if (customParams.get("sbbid") != null) {
            loadFromHyperLinkClick(customParams);
        } else if (customParams.get(CREATESBB) != null) {//从草稿生成申报表打开申报表界面
            // loadFromOtherPage is an empty hook in this class, so this path shows nothing unless
            // a subclass overrides it.
            loadFromOtherPage(customParams);
        } else { //首次或从菜单打开本界面，进行默认填充ORG、起始日期和结束日期数据
            loadFromMenuClick();
        }
    }

    /**
     * Menu path: takes the org from the orgid custom parameter or the current request org, narrows
     * it to orgs the user may access, checks it, stores it in model and cache, lets the subclass
     * fill defaults, then opens the declaration page if the subclass asks for it.
     */
    private void loadFromMenuClick() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String paramOrg = (String) customParams.get("orgid");
        // A non-blank orgid parameter must be numeric, or parseLong throws NumberFormatException
        // before anything is loaded.
        long org = StringUtil.isNotBlank(paramOrg) ? Long.parseLong(paramOrg) : RequestContext.get().getOrgId();

        //申报主体(多组织)
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        // Orgs the current user holds permission for; setDefaultOrg picks the default from this
        // list, and only when its result is not empty does the rest of the method run.
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Long orgid = OrgCheckUtil.setDefaultOrg(getView(), org, col);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyCheckUtils.isNotEmpty(orgid)) {
            // The category code comes from the app id alone; an app id with no TaxAppEnum entry
            // passes null as the category to checkOrg.
            TaxAppEnum licenseTaxEnum = TaxAppEnum.getEnumInstanceByAppid(appId);
            boolean checkResult = checkOrg(appId, orgid, licenseTaxEnum != null ? licenseTaxEnum.getCategoryCode() : null);
            // Every caller treats a true result from checkOrg as a stop, so the org is neither
            // stored nor shown when the check returns true.
            if (checkResult) {
                return;
            }
            this.getModel().setValue(ORG_SEL, orgid);

            // Cached as a string because later steps read the org id from the page cache, not from
            // the model field.
            this.getPageCache().put(ORGID_KEY, String.valueOf(orgid));

            // initModelValue is supplied by the subclass; its boolean result decides whether the
            // declaration page opens right away with refresh=false.
            boolean showSbbPage = initModelValue(false, String.valueOf(orgid));

            if (showSbbPage)
                this.openDeclarePage(false);
        }
    }

    /**
     * Returns the first OrgListener in the list, or null when none was registered, in which case
     * checkOrg falls back to OrgCheckUtil.
     */
    private OrgListener getOrgControlListeners() {
        for (IControlListener controlListener : controlListeners) {
            if (controlListener instanceof OrgListener) {
                return (OrgListener) controlListener;
            }
        }
        return null;
    }

    /**
     * 由"查看所属申报表"打开本界面，进行默认填充ORG、起始日期和结束日期数据
     *
     * @param customParams
     */
    private void loadFromHyperLinkClick(Map<String, Object> customParams) {
        // 从超链接进入，则当前的sheet页为查看，显示该申报表即可
        String sbbid = (String) customParams.get("sbbid");
        // Hyperlink path: loads the declaration record by the sbbid parameter; a null result means
        // it was deleted, so a tip is shown and no cache keys are written.
        DynamicObject nsrxx = YbnsrService.queryYbnsr(sbbid);
        if (nsrxx == null) {
            getView().showTipNotification(ResManager.loadKDString("申报数据已删除！", "AbstractDeclareReportPlugin_0", "taxc-bdtaxr", new Object[0]));
            return;
        }
        // The org id comes from the record, not from the caller, so the page follows the
        // declaration's own org.
        String orgid = nsrxx.getString(ORG_SEL);
        String appid = this.getView().getFormShowParameter().getAppId();
        String templatetype = (String) customParams.get("templatetype");
        // The category for the org check is derived from the app id together with the templatetype
        // parameter, unlike the menu path, which uses the app id alone.
        String categoryType = TaxAppEnum.getCategoryType(appid, templatetype);
        // 校验组织
        boolean checkResult = checkOrg(appid, Long.valueOf(orgid), categoryType);
        if (checkResult) {
            return;
        }
        // 缓存所需参数
        this.getPageCache().put(ORGID_KEY, orgid);
        // The period start and end are cached as strings from DateUtils.format; viewDraft,
        // operationSbb, showInnerPage and the engine calls read them back, and some of them parse
        // them with DateUtils.stringToDate.
        Date skssqq = nsrxx.getDate("skssqq");
        String skssqqstr = DateUtils.format(skssqq);
        this.getPageCache().put("skssqq", skssqqstr);
        Date skssqz = nsrxx.getDate("skssqz");
        String skssqzstr = DateUtils.format(skssqz);
        this.getPageCache().put("skssqz", skssqzstr);
        // sbbid, sbbbillno and templateid are the cache entries showInnerPage and operationSbb
        // copy into the request model sent to the child form.
        this.getPageCache().put("sbbid", sbbid);
        this.getPageCache().put("sbbbillno", nsrxx.getString("billno"));
        this.getPageCache().put("businessno", nsrxx.getString("businessno"));
        // The templatetype cache entry is filled from the record's type field.
        this.getPageCache().put("templatetype", nsrxx.getString("type"));
        this.getPageCache().put("templateid", nsrxx.getString("templateid"));
        this.getPageCache().put(TAXAUTHORITY, nsrxx.getString(TAXAUTHORITY));
        this.getPageCache().put(DECLARE_DATE, DateUtils.format(nsrxx.getDate(DECLARE_DATE)));
        // 设置值
        this.setModelValue(ORG_SEL, orgid);
        // Goes through setModelValue, so a field with no control on this form is skipped instead
        // of set.
        this.setModelValue("skssqq", skssqq);
        this.setModelValue("skssqz", skssqz);
        this.setModelValue(DECLARE_NUMBER, nsrxx.get("billno"));
        this.setModelValue(DECLARE_DATE, nsrxx.get(DECLARE_DATE));
        this.setModelValue(TAXAUTHORITY, nsrxx.get(TAXAUTHORITY));

        // Subclass hook that runs after the cache and fields are filled and before the page opens,
        // so it can add its own cache keys or field values.
        doInLoadFromHyperLinkClick(nsrxx);

        // With refresh=false, a stored record with a non-blank status other than imported data
        // opens in view mode (see openDeclarePage).
        this.openDeclarePage(false);
    }

    /**
     * 校验组织
     *
     * @param appid
     * @param orgId
     * @param categoryType
     * @return
     */
    private boolean checkOrg(String appid, Long orgId, String categoryType) {
        // Delegates the org check to a registered OrgListener, which also receives the cache and
        // model and may change them, or otherwise to OrgCheckUtil with the org id as a string;
        // callers stop on a true result.
        boolean checkResult;
        OrgListener orgControListensner = getOrgControlListeners();
        if (orgControListensner != null) {
            checkResult = orgControListensner.checkOrg(getView(), getPageCache(), getModel(), orgId, appid, categoryType);
        } else {
            checkResult = OrgCheckUtil.check(getView(), String.valueOf(orgId), appid, categoryType);
        }
        return checkResult;
    }

    /**
     * 设置字段值
     *
     * @param key
     * @param value
     */
    private void setModelValue(String key, Object value) {
        // A null control means the field is not on this form, and the value is then dropped rather
        // than written to the model.
        Control control = this.getControl(key);
        if (control != null)
            this.getModel().setValue(key, value);
    }

    /**
     * 由"选择所属申报表"修改所属组织时，校验组织，更新所属组织
     *
     * @param orgid
     */
    public void beforeOpenInnerPage(String orgid) {
        // Used when the org changes through choosing a declaration; the category code is read from
        // the TaxAppEnum entry for the app id, and a failed check leaves the org field unchanged.
        String appid = this.getView().getFormShowParameter().getAppId();
        // 校验组织
        boolean checkResult = checkOrg(appid, Long.valueOf(orgid), TaxAppEnum.getEnumInstanceByAppid(appid).getCategoryCode());
        if (checkResult) {
            return;
        }
        this.getModel().setValue(ORG_SEL, orgid);

        // Opens in view mode with refresh=false once the new org has passed the check.
        this.openDeclarePage(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Every listener receives every property change, in list order, together with this plugin,
        // the view, cache and model so it can update state or reload the page.
        controlListeners.forEach(iPropertyListener -> {
            iPropertyListener.propertyChanged(args, this, getView(), getPageCache(), getModel());
        });
    }

    /**
     * 设置起始日期和结束日期数据，重新加载表单
     *
     * @param skssqq 起始日期
     * @param skssqz 结束日期
     */
    public void loadData(Date skssqq, Date skssqz) {

        // Only a period that passes isValidDates is cached and reopened; an invalid one keeps the
        // previously cached period and only shows a tip.
        Boolean success = isValidDates(skssqq, skssqz);

        if (success) {
            // 缓存所需参数
            this.getPageCache().put("skssqq", DateUtils.format(skssqq));
            this.getPageCache().put("skssqz", DateUtils.format(skssqz));
            // 重新打开申报表页面
            this.openDeclarePage(false);
        }
    }

    /**
     * 判断输入的日期是否在允许的纳税周期内
     *
     * @return
     */
    protected Boolean isValidDates(Date skssqq, Date skssqz) {
        // The period counts as valid when it fits any one of the allowed tax limits: results are
        // OR-ed, so if validDateRange rejects the dates for month but accepts them for season,
        // isvalid ends true.
        boolean isvalid = Boolean.FALSE;
        String[] taxLimits = getTaxLimits();
        for (String taxLimit : taxLimits) {
            boolean temp = DateUtils.validDateRange(taxLimit, skssqq, skssqz);
            isvalid |= temp;
        }
        if (!isvalid) {
            // The tip lists every allowed limit, not only the one nearest to the entered dates.
            String errMsg = buildErrorMsg(taxLimits);
            this.getView().showTipNotification(errMsg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Maps each limit code to its display name and joins the names with 、; a code missing from the
     * name map adds the text null, because String.join writes null elements that way.
     */
    private String buildErrorMsg(String[] taxLimits) {
        String msgTmp = ResManager.loadKDString("所属税期不合法，必须为%s", "AbstractDeclareReportPlugin_1", "taxc-bdtaxr", new Object[0]);
        List<String> nameList = new ArrayList<>(4);
        for (String taxLimit : taxLimits) {
            nameList.add(TaxConstant.getTaxLimitNameMap().get(taxLimit));
        }
        return String.format(msgTmp, String.join("、", nameList));
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Reads the data result kept in the page cache and passes it with the event name to
        // clientCallBackMethod, which does nothing here unless a subclass overrides it.
        Map<String, String> dataMap = CacheUtils.getInstance().getDataResult(this.getPageCache());
        clientCallBackMethod(dataMap, e.getName());
    }

    /**
     * 工具栏按钮点击前，处理申报表的编辑锁
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Guards the edit lock on the declaration record (entity tcvat_nsrxx, group declare_edit)
        // before the toolbar action runs; setting cancel on the event blocks the click.
        String key = evt.getItemKey();
        String entity = this.getView().getFormShowParameter().getFormId();
        String sbbid = this.getPageCache().get("sbbid");
        MutexServiceImpl mutexService;
        Map<String, String> customparam = new HashMap<>();
        // Edit tries to take the lock for the current user; when another holder is found, that
        // user's name is shown and the click is cancelled.
        if ("bar_edit".equals(key)) {
            try {
                mutexService = new MutexServiceImpl();
                customparam.put("dataObjId", sbbid);
                customparam.put("entityKey", "tcvat_nsrxx");
                customparam.put("operationKey", EDIT);
                customparam.put("groupId", "declare_edit");

                mutexService.setMutexLockInfo(customparam);
                boolean isSuccessLock = mutexService.setMutexLock();
                logger.info("DynamicEntity:{},Entity:{} lock : {}", entity, entity, isSuccessLock);
                // When locking fails but no lock record is found, the click is not cancelled and
                // editing goes ahead.
                if (!isSuccessLock) {
                    DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
                    if (dynamicObject != null) {
                        String user = dynamicObject.getString("user.name");
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractDeclareReportPlugin_2", "taxc-bdtaxr", new Object[0]), user));
                        evt.setCancel(true);
                    }
                }
            } catch (Exception e) {
                // Any exception while locking is only logged; the click then proceeds as if the
                // lock had been taken.
                logger.error(e.getMessage());
            }
        } else if (Sets.newHashSet(ONE_KEY_GENERATE, "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit").contains(key)) {
            // 其他人编辑的情况下不允许提交
            DynamicObject dynamicObject = MutexServiceImpl.getMutexData(new QFilter("objectid", "=", sbbid));
            // One-key generate, submit, unsubmit, audit and unaudit are blocked only when a lock
            // record exists and its user id differs from the current user; the holder's own lock
            // does not block them.
            if (dynamicObject != null && !dynamicObject.get("user.id").equals(RequestContext.get().getCurrUserId())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "AbstractDeclareReportPlugin_2", "taxc-bdtaxr", new Object[0]), dynamicObject.get("user.name")));
                evt.setCancel(true);
            }

        } else if ("bar_save".equals(key) || "bar_cancel".equals(key)) {
            // 保存或取消操作时，释放锁
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT, RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Every key except bar_close first runs listener validation and stops on invalid input, so
        // closing works even when fields are invalid.
        String key = evt.getItemKey();
        // 纳税申报表页面输入校验
        if (!"bar_close".equals(key) && isInvalidInput()) {
            return;
        }
        switch (key) {
            case "bar_close":
                close(null);
                break;
            case "bar_refresh":
                /**
                 * 1、查询申报表是否存在。
                 * 2、如果不存在，刷新页面时，重新走同步数据的逻辑。
                 * 3、如果申报表存在，刷新按钮走正常的刷新逻辑。
                 */
                String sbbid = this.getPageCache().get("sbbid");
                // A missing record is shown again with refresh=true to rebuild its data; an
                // existing one is shown with refresh=false in the operation mode last cached by
                // showInnerPage or operationSbb.
                boolean exists = DeclareServiceHelper.exists(sbbid);
                this.showInnerPage(!exists, this.getPageCache().get("operation"));
                break;
            case "bar_reset":
                // reset only asks for confirmation; the recalculation itself runs in
                // confirmCallBack under the bar_reset id.
                reset();
                break;
            case "bar_cancel":
                cancel();
                break;
        }
    }

    /**
     * Leaves edit mode: the child page keeps changed cells under updata_cellid, and any entry
     * there raises a confirm whose Yes is handled by the bar_cancel case in confirmCallBack; with
     * no changes the same steps run at once.
     */
    private void cancel() {
        IFormView childPage = this.getView().getView(this.getPageCache().get("declarepageid"));
        IPageCache childPageCache = childPage.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        boolean dataChanged = updateMap != null && updateMap.size() > 0;
        if (dataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AbstractDeclareReportPlugin_3", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "AbstractDeclareReportPlugin_4", "taxc-bdtaxr", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出编辑？\r\n若不保存，将丢失这些更改",
                    "AbstractDeclareReportPlugin_5", "taxc-bdtaxr", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView()
                    .showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            // Without a stored record there is nothing to show in view mode, so the whole page
            // closes; otherwise pending formula edits are cancelled and the child page reopens
            // read-only.
            DynamicObject dyo = YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
            if (dyo == null) {
                closeView();
            } else {
                this.enableSubmitBtn();
                FormulaService.cancel(this.getPageCache());
                operationSbb(VIEW);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 页面已经被关闭了，不弹出窗
        String code_close = this.getPageCache().get("code_close");
        // closeView sets code_close to true, so a close started by the plugin itself skips the
        // unsaved-changes check and avoids a second prompt.
        if (!"true".equals(code_close)) {
            close(e);
        }
    }

    /**
     * e is null when the close button calls this and the real event when beforeClosed does; only
     * the latter can be cancelled, which keeps the page open while the prompt is shown.
     */
    private void close(BeforeClosedEvent e) {
        IFormView childPage = this.getView().getView(this.getPageCache().get("declarepageid"));
        // No child page means no edits can be pending, so the page closes directly.
        if (childPage == null) {
            closeView();
            return;
        }
        IPageCache childPageCache = childPage.getPageCache();
        Map updateMap = TreeUtils.getCache(childPageCache, "updata_cellid", Map.class);
        // Any entry in the child's updata_cellid map counts as unsaved data; a null or empty map
        // lets the close go through.
        boolean dataChanged = updateMap != null && updateMap.size() > 0;
        if (dataChanged) {
            if (e != null) {
                e.setCancel(true);
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回", "AbstractDeclareReportPlugin_6", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出", "AbstractDeclareReportPlugin_7", "taxc-bdtaxr", new Object[0]));
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改",
                    "AbstractDeclareReportPlugin_8", "taxc-bdtaxr", new Object[0]);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            this.getView()
                    .showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            closeView();
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 纳税申报表提交操作的输入校验（根据控制类型不同，可以在不同的界面进行各种控件的校验）
        if (args.getSource() instanceof Donothing) {
            // Only Donothing operations with these keys are checked; the cancel flag is set to
            // isInvalidInput's result, so invalid input stops the operation, while valid input
            // leaves it running.
            String key = ((Donothing) args.getSource()).getOperateKey();
            switch (key) {
                case "edit":
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                case "save":
                    args.setCancel(isInvalidInput());
                    break;
            }
        }
    }

    /**
     * 检验纳税申报表页面中的所有控件输入
     *
     * @return 输入是否有效
     */
    protected boolean isInvalidInput() {
        // Runs the full validation with no listener excluded.
        return isInvalidInput(null);
    }

    /**
     * excludeControl is compared with each listener's fully qualified class name to skip one
     * listener type. checkControlValue returns true for valid input, so the first false ends the
     * loop: with listeners A (valid), B (invalid), C, the method returns true after B and never
     * asks C.
     */
    protected boolean isInvalidInput(String excludeControl) {
        for (IControlListener listener : controlListeners) {
            if (listener.getClass().getName().equals(excludeControl)) {
                continue;
            }
            boolean invalidInput = listener.checkControlValue(getView(), getPageCache(), getModel());
            if (!invalidInput) {//输入校验：当输入无效时，取消此操作
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after the platform operation has succeeded; each key maps to one follow-up step on
        // this page.
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "edit":
                // Submit and audit are hidden at once; operationSbb then sets the remaining
                // edit-mode buttons.
                this.getView().setVisible(false, new String[]{"bar_submit", "bar_audit"});
                // 获取申报表id
                String sbbid = this.getPageCache().get("sbbid");
                // Saves temporary source data for the template type and record before the child
                // switches to edit mode.
                SourceOperateHelper.saveSourceTemporaryEntity(this.getTemplateType(), sbbid);
                //进入编辑态
                operationSbb(EDIT);
                break;
            case "save":
                LocaleString msg = new LocaleString(ResManager.loadKDString("数据保存中，请稍等（3S）", "AbstractDeclareReportPlugin_9", "taxc-bdtaxr", new Object[0]));
                // The loading mask is set to last 3000 ms and is shown before save runs.
                this.getView().showLoading(msg, 3000);
                save();
                break;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                // submit re-reads the record and hands this key to DeclareUtils.submit.
                submit(key);
                break;
            case VIEW_DRAFT_KEY:
                viewDraft();
                break;
            case ONE_KEY_GENERATE:
                onekeygenerate();
                break;
            case "print":
                print();
                break;
        }
    }

    /**
     * Opens the print form as a modal dialog with the cached template id and record id, then
     * writes an operation log entry.
     */
    protected void print() {
        Map<String, Object> params = new HashMap<>();
        FormShowParameter showParameter = new FormShowParameter();
        params.put("templateId", getPageCache().get("templateid"));
        params.put("sbbid", getPageCache().get("sbbid"));
        showParameter.setFormId("bdtaxr_declare_print");
        showParameter.setParentPageId(getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(params);
        // 打开模态页面
        this.getView().showForm(showParameter);
        String billno = this.getPageCache().get("billno");
        String orgId = getPageCache().get("orgid");
        // orgid stays 0 when the cached org id is empty, and 0 is then passed to the operation
        // log.
        long orgid = 0;
        if (EmptyCheckUtils.isNotEmpty(orgId)) {
            orgid = Long.parseLong(orgId);
        }
        String operate = OperateCodeEnum.getByCode("print");
        // operate is the display name for the print code and is used both as the action name and
        // inside the description text.
        String operateDescription = String.format(ResManager.loadKDString("编码为%1$s%2$s成功", "AbstractDeclareReportPlugin_10", "taxc-bdtaxr", new Object[0]),
                billno, operate);
        OperatorDialogUtils.operateDialog(getTemplateType(), getView().getFormShowParameter().getFormId(),
                operate, operateDescription, orgid);
    }

    /**
     * Looks up the draft header in tctb_draft_main for the cached org, period and the draft type
     * mapped from the template type. Without one it asks whether to create a draft, with Yes
     * handled under viewdraft in confirmCallBack; otherwise it opens the draft page in a new tab.
     */
    protected void viewDraft() {
        String orgid = this.getPageCache().get(ORGID_KEY);
        String skssqq = this.getPageCache().get("skssqq");
        String skssqz = this.getPageCache().get("skssqz");

        // Requires the org id and period to be cached; Long.valueOf on a missing org id throws
        // NumberFormatException.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter startFilter = new QFilter("startdate", "=", DateUtils.stringToDate(skssqq));
        QFilter endFilter = new QFilter("enddate", "=", DateUtils.stringToDate(skssqz));
        String templateType = getTemplateType();
        // The enum entry must exist, because its draft type and draft page are used without a null
        // check.
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
        QFilter templateFilter = new QFilter("templatetype", "=", templateEnum.getDraftType());
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", "id,type", new QFilter[]{orgFilter, templateFilter, startFilter, endFilter});
        if (dynamicObject == null) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(VIEW_DRAFT_KEY, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPlugin_11", "taxc-bdtaxr", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPlugin_12", "taxc-bdtaxr", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // An unset org field gives an empty name in the prompt.
            String orgName = org != null ? org.getString("name") : "";
            String msg = String.format(ResManager.loadKDString("【%s】尚未编制计税底稿，是否前往编制？", "AbstractDeclareReportPlugin_13", "taxc-bdtaxr", new Object[0]), orgName);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put(ORGID_KEY, orgid);
            customParams.put("skssqq", skssqq);
            customParams.put("skssqz", skssqz);
            // Passes the found draft's type; the no-draft path in confirmCallBack sends the same
            // keys without type.
            customParams.put("type", dynamicObject.getString("type"));
            customParams.put("templatetype", templateEnum.getDraftType());
            PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
        }
    }

    /**
     * Reopens the child declaration form in the given mode in the same container, reusing the old
     * child's custom parameters so template type and other values carry over, then switches
     * toolbar buttons for that mode.
     */
    public void operationSbb(String operationType) {
        String oldPageId = this.getPageCache().get("declarepageid");
        // The previous child page must still be reachable through declarepageid, as its parameters
        // are taken and extended for the new form.
        IFormView childView = this.getView().getView(oldPageId);
        Map<String, Object> customParams = childView.getFormShowParameter().getCustomParams();

        FormShowParameter param = new FormShowParameter();
        DeclareRequestModel requestModel = new DeclareRequestModel();
        String sbbid = getPageCache().get("sbbid");
        // A missing sbbid gives a null id, which stands for a declaration not yet stored.
        requestModel.setId(sbbid != null ? Long.valueOf(sbbid) : null);
        requestModel.setOrgId(Long.parseLong(getPageCache().get(ORGID_KEY)));
        requestModel.setTemplateType((String) customParams.get("templatetype"));
        requestModel.setOperation(operationType);
        requestModel.setSkssqq(getPageCache().get("skssqq"));
        requestModel.setSkssqz(getPageCache().get("skssqz"));
        // Switching modes sends refresh=false, while save builds its own model with refresh=true.
        requestModel.setRefresh(false);

        if (EmptyCheckUtils.isNotEmpty(getPageCache().get("templateid"))) {
            requestModel.setTemplateId(Long.parseLong(getPageCache().get("templateid")));
        }

        param.setFormId(DECLARE_PAGE_ENTITY_NEW);
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("tabcontent");
        String pageid = param.getPageId();
        // The new page id replaces declarepageid and the mode is cached, so close, cancel, save
        // and refresh find this child and mode afterwards.
        this.getPageCache().put("declarepageid", pageid);
        this.getPageCache().put("operation", operationType);
        customParams.put("declarepageid", pageid);
        // 序列化后传递
        setRequestModel(requestModel);
        // The subclass hook runs first, so any fields it sets are included in the JSON passed as
        // declareRequestData.
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));

        param.setCustomParams(customParams);
        this.getView().showForm(param);

        // isDeclared writes datatype into this page's cache; it uses 1 for automatic data and the
        // stored record's value otherwise.
        String datatype = this.getPageCache().get("datatype");

        if (EDIT.equals(operationType)) {
            this.getView().setVisible(false, new String[]{"bar_edit", "bar_submit", "bar_audit", "bar_selectsbb"});
            this.getView().setVisible(true, new String[]{VIEW_DRAFT_KEY, "bar_save", "bar_cancel"});
            // Reset is visible in edit mode only when datatype is 1.
            this.getView().setVisible("1".equals(datatype), new String[]{"bar_reset"});
        } else {
            this.getView().setVisible(true, new String[]{"bar_edit", VIEW_DRAFT_KEY, "bar_submit", "bar_selectsbb"});
            this.getView().setVisible(false, new String[]{"bar_audit", "bar_save", "bar_cancel", "bar_reset"});
            this.getView().setEnable(Boolean.valueOf(true), new String[]{"bar_submit"});
        }
        // The select button follows datatype alone and overrides what either branch above set for
        // it.
        this.getView().setVisible("1".equals(datatype), new String[]{"bar_selectsbb"});
    }

    /**
     * Refuses when the stored record is past status A, finds the child's plugin whose name ends
     * with TaxDeclarePlugin and calls its saveClick(IPageCache, DeclareRequestModel) by reflection
     * in a new transaction; on result code 200 it runs operationBill and logs, then reopens
     * read-only and sends a sync message.
     */
    public void save() {
        try {
            String sbbid = this.getPageCache().get("sbbid");
            DynamicObject sbbObj = YbnsrService.queryYbnsr(sbbid);
            // Any status other than A, blank included, blocks the save; a missing record lets it
            // go on.
            if (sbbObj != null && !"A".equals(sbbObj.getString("billstatus"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，申报表已提交或者已审核", "AbstractDeclareReportPlugin_14", "taxc-bdtaxr", new Object[0]));
                return;
            }
        } catch (Exception ignored) {
        }


        IFormView childView = this.getView().getView(this.getPageCache().get("declarepageid"));
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childView.getService(FormViewPluginProxy.class);
        IPageCache childPageCache = childView.getService(IPageCache.class);
        List<IFormPlugin> pluginList = pluginProxy.getPlugIns();
        IFormPlugin taxDeclarePlugin = null;
        for (IFormPlugin plugin : pluginList) {

            String name = plugin.getPluginName();
            // The first plugin whose name ends with TaxDeclarePlugin is used; with none, save
            // returns with no message and the page stays as it is.
            if (name.endsWith("TaxDeclarePlugin")) {
                taxDeclarePlugin = plugin;
                break;
            }
        }
        if (taxDeclarePlugin == null) {
            return;
        }
        Class pluginClass = taxDeclarePlugin.getClass();

        DeclareRequestModel declareRequestModel = new DeclareRequestModel();
        // TX.requiresNew runs saveClick in its own transaction; markRollback in the catch undoes
        // what it wrote when an exception occurs.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // getMethod needs a public saveClick with exactly these parameter types; otherwise
                // NoSuchMethodException falls into the catch and is shown as a failed save.
                Method saveClick = pluginClass.getMethod("saveClick", IPageCache.class, DeclareRequestModel.class);
                // A missing cached sbbid makes Long.valueOf throw, which the catch reports as a
                // failed save.
                declareRequestModel.setId(Long.valueOf(getPageCache().get("sbbid")));
                declareRequestModel.setOrgId(Long.parseLong(getPageCache().get("orgid")));
                declareRequestModel.setTemplateType(getTemplateType());
                declareRequestModel.setRefresh(true);
                declareRequestModel.setOperation(EDIT);
                declareRequestModel.setSkssqq(getPageCache().get("skssqq"));
                declareRequestModel.setSkssqz(getPageCache().get("skssqz"));

                BaseResult baseResult = (BaseResult) saveClick.invoke(taxDeclarePlugin, childPageCache, declareRequestModel);
                // A code other than 200 shows the returned message and leaves the method, so the
                // page stays in edit mode and no sync message is sent.
                if (baseResult.getCode() != 200) {
                    this.getView().showErrorNotification(baseResult.getMessage());
                    return;
                }
                operationBill("save");
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractDeclareReportPlugin_15", "taxc-bdtaxr", new Object[0]));
                String billno = this.getPageCache().get("sbbbillno");
                String templatetype = this.getTemplateType();
                // The operation log is written only for template types starting with qtsf or szys,
                // or equal to latqs, latyj or latwp; the last three are logged under the szys key.
                if (StringUtils.trimToEmpty(templatetype).startsWith("qtsf")) {
                    OperatorDialogUtils.operateDialog("qtsf",
                            TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),
                            ResManager.loadKDString("保存", "AbstractDeclareReportPlugin_16", "taxc-bdtaxr", new Object[0]),
                            String.format(ResManager.loadKDString("编码为%s的申报表保存成功", "AbstractDeclareReportPlugin_17", "taxc-bdtaxr", new Object[0]),
                                    billno));
                } else if (StringUtils.trimToEmpty(templatetype).startsWith("szys")) {
                    OperatorDialogUtils.operateDialog("szys",
                            TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),
                            ResManager.loadKDString("保存", "AbstractDeclareReportPlugin_16", "taxc-bdtaxr", new Object[0]),
                            String.format(ResManager.loadKDString("编码为%s的申报表保存成功", "AbstractDeclareReportPlugin_17", "taxc-bdtaxr", new Object[0]),
                                    billno));
                }  else if (Arrays.asList("latqs", "latyj", "latwp").contains(templatetype)) {
                    OperatorDialogUtils.operateDialog("szys",
                            TemplateEnum.getEnumByDeclareType(templatetype).getDeclarePage(),
                            ResManager.loadKDString("保存", "AbstractDeclareReportPlugin_16", "taxc-bdtaxr", new Object[0]),
                            String.format(ResManager.loadKDString("编码为%s的申报表保存成功", "AbstractDeclareReportPlugin_17", "taxc-bdtaxr", new Object[0]),
                                    billno));
                }

            } catch (Exception e) {
                logger.error("保存失败", e);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "AbstractDeclareReportPlugin_18", "taxc-bdtaxr", new Object[0]));
                h.markRollback();
                return;
            }
        }
        // Reached only after a successful save, since every failure returns earlier; the child
        // reopens read-only before the sync message for the saved record goes out.
        this.operationSbb(VIEW);

        // 产生一条MQ消息
        DataSynchronizeMQSender.sendMessage(new SynchronizeParam(declareRequestModel.getId(), getTemplateType(), declareRequestModel.getOrgId()));
    }

    public void enableSubmitBtn() {
        // Only makes submit visible; its enabled state is left as it is.
        this.getView().setVisible(Boolean.TRUE, new String[]{"bar_submit"});
    }

    public void submit(String key) {
        DynamicObject declare = YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
        if (declare != null) {
            // Unaudit is refused when the record's sbbid field holds a non-zero value.
            if ("unaudit".equals(key) && declare.getLong("sbbid") != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("数据被锁定，不能进行反审核。", "AbstractDeclareReportPlugin_19", "taxc-bdtaxr", new Object[0]));
                return;
            }
            String sbbid = declare.getString("id");
            // flag holds DeclareUtils.submit's outcome; operationBill runs either way, but the
            // buttons are refreshed for view mode only when flag is true.
            boolean flag = DeclareUtils.submit(this.getView(), Collections.singletonList(sbbid), key, "tcvat_nsrxx", false);

            this.operationBill(key);
            if (flag) {
                this.setBtnStatus(VIEW);
            }
        } else {
            // Without a stored record nothing is submitted and the user is told to generate the
            // declaration again.
            this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成", "AbstractDeclareReportPlugin_20", "taxc-bdtaxr", new Object[0]));
        }
    }

    public void reset() {
        // Only asks; confirmCallBack's bar_reset case validates input and recalculates on Yes.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_reset", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractDeclareReportPlugin_11", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "AbstractDeclareReportPlugin_12", "taxc-bdtaxr", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("重新计算将导致原有纳税申报数据被清空且重新计算，是否要执行此操作？", "AbstractDeclareReportPlugin_21", "taxc-bdtaxr", new Object[0]);
        this.getView()
                .showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    private void onekeygenerate() {
        // 增加许可校验
        String orgid = this.getPageCache().get(ORGID_KEY);
        // A true result from the license check stops generation before any draft is looked up.
        if (LicenseCheckServiceHelper.check(orgid, getView(), "tcdrs")) {
            return;
        }
        String skssqq = this.getPageCache().get("skssqq");
        String skssqz = this.getPageCache().get("skssqz");

        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(getTemplateType());
        String draftType = templateEnum.getDraftType();
        // Looks for an existing draft for the same org and period with the nssb marker; if one
        // exists the user must confirm first.
        DynamicObject draft = StatusUtils.queryOne(draftType, orgid, skssqq, skssqz, "nssb");
        if (draft != null) {
            // 该组织该期间内已存在草稿数据，是否重新生成
            DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgid), "bos_org");
            String msg = String.format(ResManager.loadKDString("【%1$s】在【%2$s】至【%3$s】已存在底稿数据，重新生成将导致原有的底稿和申报表数据被清除，是否要执行此操作？", "AbstractDeclareReportPlugin_22", "taxc-bdtaxr", new Object[0]), orgObj.getString("name"), skssqq, skssqz);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(ONE_KEY_GENERATE, this);
            // The draft is serialized as the dialog's custom value, so confirmCallBack can read
            // its billstatus and billno without querying again.
            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBacks, null, SerializationUtils.toJsonString(draft));
        } else {
            // With no draft, generation runs at once.
            executeEngineHandler(orgid, skssqq, skssqz, getTemplateType());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Single entry for every confirm dialog of this page; the callback id picks the branch,
        // and org and period are read from the cache once before the switch.
        String callBackId = e.getCallBackId();
        String orgId = this.getPageCache().get(ORGID_KEY);
        String skssqq = this.getPageCache().get("skssqq");
        String skssqz = this.getPageCache().get("skssqz");
        String templateType = getTemplateType();

        switch (callBackId) {
            // 重新计算
            case "bar_reset":
                // Input is validated again after the dialog closes, and on invalid input nothing
                // happens whatever button was pressed.
                if (isInvalidInput()) {
                    return;
                }
                if (e.getResult() == MessageBoxResult.Yes) {
                    // 重新计算操作日志
                    String appId = this.getView().getFormShowParameter().getAppId();
                    String entityId = this.getView().getEntityId();
                    Object declarenumber = this.getModel().getValue("declarenumber");
                    String operateName = ResManager.loadKDString("重新计算", "AbstractDeclareReportPlugin_23", "taxc-bdtaxr", new Object[0]);
                    String operateDescription = String.format(ResManager.loadKDString("申报编号%s，重新计算成功", "AbstractDeclareReportPlugin_24", "taxc-bdtaxr", new Object[0]), declarenumber);
                    // The log entry records the recalculation with the declaration number shown on
                    // the form.
                    OperatorDialogUtils.operateDialogByAppid(DevprotalBizAppUtil.getTaxcAppByNumber(appId), entityId, operateName, operateDescription);

                    String sbbid = this.getPageCache().get("sbbid");
                    // Deletes the source data for the template type and record, passing null when
                    // no record id is cached, then reopens the page with refresh=true.
                    SourceOperateHelper.deleteSourceTpEntity(getTemplateType(), EmptyCheckUtils.isEmpty(sbbid) ? null : Long.parseLong(sbbid));
                    openDeclarePage(true);
                }
                break;
            // 底稿查看
            case VIEW_DRAFT_KEY:
                // Yes opens the draft page in a new tab to create a draft for the cached org and
                // period.
                if (e.getResult() == MessageBoxResult.Yes) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    customParams.put("templatetype", templateEnum.getDraftType());
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDraftPage(), getView(), customParams, this);
                }
                break;
            // 修改引入的申报数据
            case CALLBACKID_MODIFY:
                // Yes on the two-button dialog opens the record read-only with select and
                // view-source hidden; any other answer closes the whole page.
                if (e.getResult() == MessageBoxResult.Yes) {
                    this.showInnerPage(false, VIEW);
                    this.getView().setVisible(false, new String[]{"bar_selectsbb", "bar_viewsource"});
                } else {
                    this.getView().close();
                }
                break;
            // 修改数据或重新计税
            case CALLBACKID_MOD:
                // Yes (recalculate) deletes the draft state for the period, opens a fresh
                // declaration page in a new tab and closes this one; No (modify) opens edit mode
                // without the reset button; any other result closes this page.
                if (e.getResult() == MessageBoxResult.Yes) {
                    TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(templateType);
                    StatusUtils.delete(templateEnum.getDraftType(), orgId, skssqq, skssqz, "nssb");
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, templateEnum.getDeclarePage(), getView(), customParams, this);
                    this.getView().close();
                } else if (e.getResult() == MessageBoxResult.No) {
                    this.showInnerPage(false, EDIT);
                    this.getView().setVisible(Boolean.FALSE, new String[]{"bar_reset"});
                } else {
                    this.getView().close();
                }
                break;
            // 存在草稿数据，是否重新生成->【确认】
            case ONE_KEY_GENERATE:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String customVaule = e.getCustomVaule();
                    // customVaule is the draft JSON stored by onekeygenerate; status A means the
                    // draft is unsubmitted, so generation runs directly, otherwise a second dialog
                    // offers the draft query list and carries the draft bill number.
                    JSONObject object = JSONObject.parseObject(customVaule);
                    if ("A".equals(object.getString("billstatus"))) {
                        // 底稿未提交，直接重新生成
                        executeEngineHandler(orgId, skssqq, skssqz, templateType);
                    } else {
                        String msg = String.format(ResManager.loadKDString("【%s】已提交审核，无法删除，是否需要前往底稿查询界面修改？", "AbstractDeclareReportPlugin_25", "taxc-bdtaxr", new Object[0]), object.getString("billno"));
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(LINK_TO_DRAFT_LIST, this);
                        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null, object.getString("billno"));
                    }
                }
                break;
            // 存在草稿数据，是否重新生成->【确定】，不可删除->【确认】，跳转底稿查询界面
            case LINK_TO_DRAFT_LIST:
                if (e.getResult() == MessageBoxResult.Yes) {
                    String draftQueryPage = TemplateEnum.getEnumByDeclareType(getTemplateType()).getDraftQueryPage();
                    Map<String, Object> customParams = new HashMap<>();
                    // This branch passes the org id as a Long and the dates as Date objects,
                    // whereas the other branches pass the cached strings.
                    customParams.put(ORGID_KEY, Long.parseLong(orgId));
                    customParams.put("startdate", DateUtils.stringToDate(skssqq));
                    customParams.put("enddate", DateUtils.stringToDate(skssqz));
                    PageShowCommon.showBillList(ShowType.MainNewTabPage, draftQueryPage, getView(), customParams);
                }
                break;
            case "handle_onekey_generate_exception":
                // Yes opens the draft page for the template type with the cached org and period.
                if (e.getResult() == MessageBoxResult.Yes) {
                    String declareType = getTemplateType();
                    String draftPage = TemplateEnum.getEnumByDeclareType(declareType).getDraftPage();
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put(ORGID_KEY, orgId);
                    customParams.put("skssqq", skssqq);
                    customParams.put("skssqz", skssqz);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, draftPage, getView(), customParams, this);
                }
                break;
            case "bar_close":
                // Yes closes through closeView, so beforeClosed does not prompt a second time.
                if (e.getResult() == MessageBoxResult.Yes) {
                    closeView();
                }
                break;
            case "bar_cancel":
                // The record is queried before the answer is checked; Yes then repeats the
                // no-change path of cancel.
                DynamicObject dyo = YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
                if (e.getResult() == MessageBoxResult.Yes) {
                    if (dyo == null) {
                        closeView();
                    } else {
                        this.enableSubmitBtn();
                        FormulaService.cancel(this.getPageCache());
                        operationSbb(VIEW);
                    }
                }
                break;
        }
    }

    /**
     * Validates and then runs the generation engine for the template type; a KDBizException from
     * either step goes to the handler together with the view and this plugin, and the page is not
     * reopened. Other exceptions propagate.
     */
    private void executeEngineHandler(String orgId, String skssqq, String skssqz, String templateType) {
        //可以直接重新生成
        EngineHandler handler = EngineHandlerFactory.createHandler(templateType);
        EngineModel engineModel = buildEngineModel(orgId, skssqq, skssqz, templateType, this.getPageCache());
        try {
            handler.validate(engineModel);
            handler.execute(engineModel);
        } catch (KDBizException exception) {
            handler.handleException(exception, this.getView(), this);
            return;
        }
        // Only after a successful run is the page reopened, with refresh=true.
        this.openDeclarePage(true);
    }

    /**
     * Subclasses can override this to give the engine a richer model; the default carries org,
     * period, template type and this page's cache.
     */
    protected EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String templateType, IPageCache pageCache) {
        return new EngineModel(orgId, skssqq, skssqz, templateType, pageCache);
    }

    /**
     * 设置RequestModel
     *
     * @param requestModel
     */
    protected void setRequestModel(DeclareRequestModel requestModel) {
    }

    /**
     * Resets billstatus to A and datatype to 1 in the root page cache and drops templateid, then
     * overwrites them and sbbid from the stored record if one exists. Returns true only for a
     * record whose status is non-blank and not A, which showInnerPage uses to make the child
     * read-only.
     */
    private boolean isDeclared(String rootPageId, String orgId, String startdate, String enddate) {
        DynamicObject declare = queryNsrxx(orgId, getTemplateType(), startdate, enddate);
        IFormView rootView = this.getView().getView(rootPageId);
        // From showInnerPage, rootPageId is this page's own id, so rootCache is this page's cache.
        IPageCache rootCache = (IPageCache) rootView.getService(IPageCache.class);
        rootCache.put("billstatus", "A");
        rootCache.put("datatype", "1");  // 1自动 ２引入
        // Removing templateid first keeps a template id from an earlier org or period out of the
        // next request.
        this.getPageCache().remove("templateid");
        if (declare != null) {
            if (StringUtil.isNotEmpty(declare.getString("templateid"))) {
                this.getPageCache().put("templateid", declare.getString("templateid"));
            }
            String status = declare.getString("declarestatus");
            String billstatus = declare.getString("billstatus");
            String datatype = declare.getString("datatype");
            String id = declare.getString("id");
            rootCache.put("billstatus", billstatus);
            rootCache.put("sbbid", id);
            rootCache.put("datatype", datatype);
            // Example: a record in status B returns true with the text for submitted; status C
            // gives the approved text, and a declarestatus of declared gives the declared text.
            if (StringUtils.isNotBlank(billstatus) && !"A".equals(billstatus)) {
                DynamicObject org = (DynamicObject) rootView.getModel().getValue(ORG_SEL);
                String orgName = null != org ? org.getString("name") : "";
                String statusName = getStatusLocaleName(status, billstatus);
                String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
                // The tip is shown only when getTaxLimitTips returns non-empty text, but true is
                // returned either way.
                if (!taxlimitStr.equals("")) {
                    String msg = String.format(ResManager.loadKDString("%1$s组织%2$s属期数据已%3$s，不支持修改。", "AbstractDeclareReportPlugin_26", "taxc-bdtaxr", new Object[0]), orgName, taxlimitStr, statusName);
                    rootView.showTipNotification(msg, 5000);
                    this.getView().sendFormAction(rootView);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Later checks override earlier ones: a declarestatus of declared wins over billstatus C,
     * which wins over the default submitted text.
     */
    private String getStatusLocaleName(String status, String billstatus) {
        // 初始化缺省的状态值
        String statusName = ResManager.loadKDString("提交审批", "AbstractDeclareReportPlugin_27", "taxc-bdtaxr", new Object[0]);
        if ("C".equals(billstatus)) {
            statusName = ResManager.loadKDString("审批", "AbstractDeclareReportPlugin_28", "taxc-bdtaxr", new Object[0]);
        }
        if ("declared".equals(status)) {
            statusName = ResManager.loadKDString("申报", "AbstractDeclareReportPlugin_29", "taxc-bdtaxr", new Object[0]);
        }
        return statusName;
    }

    /**
     * 由超链接加载申报表数据后的扩展处理
     *
     * @param nsrxx
     */
    protected void doInLoadFromHyperLinkClick(DynamicObject nsrxx) {
        // do nothing
    }

    /**
     * Template type code; it selects the draft and declare pages through TemplateEnum, the
     * generation engine, and the special cases in showInnerPage, openDeclarePage and save.
     */
    public abstract String getTemplateType();

    /**
     * 申报周期
     */
    protected String[] getTaxLimits() {
        // Default is monthly; initStartAndEndDate uses only the first element, while isValidDates
        // accepts any element.
        return new String[]{"month"};
    }

    /**
     * Fills the period from today moved back by one period of the first tax limit (a year, six
     * months, three months or one month), taking the first and last date of that period; an
     * unknown limit falls to the month case.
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
            case "month":
            default:
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
                break;
        }
        // When the org changed and the computed start differs from the model's, code_change_skssqq
        // is set before setValue, so the flag already exists when the field changes.
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqq), DateUtils.format((Date) this.getModel().getValue("skssqq")))) {
            this.getPageCache().put("code_change_skssqq", "true");
        }
        this.getModel().setValue("skssqq", skssqq);
        this.getPageCache().put("skssqq", DateUtils.format(skssqq));
        // Same rule for the end date, flagged under code_change_skssqz.
        if (orgChange && !StringUtil.equals(DateUtils.format(skssqz), DateUtils.format((Date) this.getModel().getValue("skssqz")))) {
            this.getPageCache().put("code_change_skssqz", "true");
        }
        this.getModel().setValue("skssqz", skssqz);
        this.getPageCache().put("skssqz", DateUtils.format(skssqz));
    }

    //初始化表单值，申报表编号、所属日期（自动获取开始日期和结束日期）
    public abstract boolean initModelValue(boolean refresh, String orgid);


    /**
     * 打开本界面的"申报表编辑"页签，进入申报表编辑页面，根据申报表状态，加载不同的"申报表编辑"界面
     */
    protected void openDeclarePage(boolean refresh) {
        //根据申报表数据类型和单据状态，显示申报表查看或编辑页面
        String skssqq = this.getPageCache().get("skssqq");
        // Picks what to show from the stored record: imported data (datatype 2) in status A asks
        // the user, imported data in any other status opens read-only, a blank status (no record)
        // opens in edit mode with refresh=true, and any other status opens in edit mode with
        // refresh or in view mode without.
        String skssqz = this.getPageCache().get("skssqz");
        Map<String, Object> map = this.chooseDeclareFormByDataType();
        if (StringUtils.equals("2", (String) map.get("datatype"))) {
            if (StringUtils.equals("A", (String) map.get("billstatus"))) {
                Map<Integer, String> btnNameMaps = new HashMap<>();
                String taxLimitTips = DateUtils.getTaxLimitTips(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
                String orgname = this.getModel().getValue("org") == null ? "" : ((DynamicObject) this.getModel().getValue("org")).getString("name");
                String msg = ResManager.loadKDString("%1$s组织%2$s属期申报表已存在引入的申报数据，可选择以下操作", "AbstractDeclareReportPlugin_30", "taxc-bdtaxr", new Object[0]);
                String templateType = this.getTemplateType();
                // These four template types get two buttons (modify, return) under
                // CALLBACKID_MODIFY; every other type gets three buttons, with recalculate, under
                // CALLBACKID_MOD.
                if ("yhs".equals(templateType) || "szys_a".equals(templateType) || "kjqysds".equals(templateType) || "szys_b".equals(templateType)) {
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPlugin_31", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPlugin_32", "taxc-bdtaxr", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据", "AbstractDeclareReportPlugin_33", "taxc-bdtaxr", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Save,
                            new ConfirmCallBackListener(CALLBACKID_MODIFY, this), btnNameMaps);
                } else {
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回页面", "AbstractDeclareReportPlugin_31", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("修改数据", "AbstractDeclareReportPlugin_32", "taxc-bdtaxr", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("重新计税", "AbstractDeclareReportPlugin_34", "taxc-bdtaxr", new Object[0]));
                    this.getView().showConfirm(String.format(msg, orgname, taxLimitTips),
                            ResManager.loadKDString("修改数据：手动修改引入的申报数据\n重新计税：清空引入的申报数据，并使用自动计税",
                                    "AbstractDeclareReportPlugin_35", "taxc-bdtaxr", new Object[0]),
                            MessageBoxOptions.YesNoCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener(CALLBACKID_MOD, this), btnNameMaps);
                }
            } else {
                this.showInnerPage(refresh, VIEW);
            }
            // Select is hidden for imported data in both branches; in the prompt branch the child
            // page is shown only later, from confirmCallBack.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_selectsbb"});
        } else if (StringUtil.isBlank((String) map.get("billstatus"))) {
            this.showInnerPage(true, EDIT);
        } else {
            this.showInnerPage(refresh, refresh ? EDIT : VIEW);
        }
    }

    protected void operationBill(String operationKey) {

    }

    protected void loadFromOtherPage(Map<String, Object> customParams) {

    }

    /**
     * Returns empty strings for a missing record, so the comparisons in openDeclarePage receive
     * empty text rather than a missing key.
     */
    private Map<String, Object> chooseDeclareFormByDataType() {
        Map<String, Object> map = new HashMap(16);
        String sbbid = this.getPageCache().get("sbbid");
        DynamicObject dyo = YbnsrService.queryYbnsr(sbbid);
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
     * 在纳税申报标签页中显示申报表，已经申报就显示申报表已经填写的内容，未申报就显示初始化的数据
     *
     * @param operationStatus
     */
    protected void showInnerPage(boolean refresh, String operationStatus) {
        // Caches the mode first, so the refresh button later reopens in the same mode.
        this.getPageCache().put("operation", operationStatus);
        Map<String, Object> customParams = new HashMap(16);
        customParams.put("rootPageId", this.getView().getPageId());
        customParams.put("templatetype", this.getTemplateType());
        // Two groups of template types are refused with a message and get no child page.
        if ("zzsybnsr_ybfz".equals(customParams.get("templatetype"))) {
            this.getView().showConfirm(ResManager.loadKDString("被汇总组织无须申报", "AbstractDeclareReportPlugin_36", "taxc-bdtaxr", new Object[0]), null);
            return;
        } else if ("zzsybnsr_fzjg".equals(customParams.get("templatetype")) || "zzsybnsr_zjg".equals(customParams.get("templatetype"))) {
            this.getView().showConfirm(ResManager.loadKDString("汇总航空暂不支持纳税申报", "AbstractDeclareReportPlugin_37", "taxc-bdtaxr", new Object[0]), null);
            return;
        }
        boolean readonly = false;
        // isDeclared also writes billstatus, datatype, sbbid and templateid into this cache from
        // the stored record, so the request model built below already sees them.
        boolean isDeclare = isDeclared(this.getView().getPageId(), this.getPageCache().get(ORGID_KEY), this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"));
        if (isDeclare) {
            readonly = true;
        }
        customParams.put("readonly", readonly);

        FormShowParameter param = new FormShowParameter();
        DeclareRequestModel requestModel = new DeclareRequestModel();
        String sbbid = getPageCache().get("sbbid");
        // No cached sbbid, meaning no stored record, sends a null id.
        requestModel.setId(sbbid != null ? Long.valueOf(sbbid) : null);
        requestModel.setBillNo(getPageCache().get("sbbbillno"));
        // The cached org id must be numeric, or parseLong throws before the child opens.
        requestModel.setOrgId(Long.parseLong(getPageCache().get(ORGID_KEY)));
        requestModel.setTemplateType((String) customParams.get("templatetype"));
        requestModel.setOperation(operationStatus);
        requestModel.setSkssqq(getPageCache().get("skssqq"));
        requestModel.setSkssqz(getPageCache().get("skssqz"));
        requestModel.setRefresh(refresh);
        // 序列化后传递
        setRequestModel(requestModel);

        // templateid is set after the subclass hook, from the value isDeclared left in the cache.
        if (EmptyCheckUtils.isNotEmpty(getPageCache().get("templateid"))) {
            requestModel.setTemplateId(Long.parseLong(getPageCache().get("templateid")));
        }
        customParams.put("declareRequestData", SerializationUtils.toJsonString(requestModel));
        // 设置form id为申报章节
        param.setFormId(DECLARE_PAGE_ENTITY_NEW);
        // 设置在本页面显示
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置容器id,本父页面容器
        param.getOpenStyle().setTargetKey(CONTENT_TAB);
        String pageid = param.getPageId();
        // The new child page id replaces the old one; close, cancel, operationSbb and save find
        // the child through it.
        this.getPageCache().put("declarepageid", pageid);
        // 额外参数都放到custom中
        param.setCustomParams(customParams);
        this.getView().showForm(param);
        // Refreshes the container so the newly embedded form is drawn.
        this.getView().updateView(CONTENT_TAB);

        // Button states are set last, from the stored record and the mode just used.
        this.setBtnStatus(operationStatus);
    }

    /**
     * 关闭页面，关闭前不再弹出确认框
     */
    protected void closeView() {
        // Set before close, so beforeClosed, which runs during the close, skips the
        // unsaved-changes prompt.
        this.getPageCache().put("code_close", "true");
        this.getView().close();

    }

    /**
     * 根据申报表状态，决定是否显示页面中控件、按钮
     */
    private void setBtnStatus(String operationStatus) {
        // Without a record or outside view mode, the edit-mode buttons show. In view mode
        // billstatus decides: A is editable and submittable, B has submit disabled and audit
        // enabled, C has audit disabled and submit hidden, and any other status keeps the previous
        // layout.
        this.getView().setVisible(true, new String[]{"bar_refresh"});
        DynamicObject dyo = YbnsrService.queryYbnsr(this.getPageCache().get("sbbid"));
        if (dyo == null || !VIEW.equals(operationStatus)) {
            this.getView().setVisible(false, new String[]{"bar_edit", "bar_submit", "bar_audit", "bar_selectsbb"});
            this.getView().setVisible(true, new String[]{VIEW_DRAFT_KEY, "bar_reset", "bar_save", "bar_cancel"});
        } else {
            String billstatus = dyo.getString("billstatus");
            if ("A".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{"bar_edit", VIEW_DRAFT_KEY, "bar_submit", "bar_selectsbb"});
                this.getView().setVisible(false, new String[]{"bar_audit", "bar_save", "bar_cancel", "bar_reset"});
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"bar_submit"});
            }
            if ("B".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{"bar_audit", VIEW_DRAFT_KEY, "bar_submit", "bar_selectsbb"});
                this.getView().setVisible(false, new String[]{"bar_edit", "bar_save", "bar_cancel", "bar_reset"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_submit"});
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"bar_audit"});
            }
            if ("C".equals(billstatus)) {
                this.getView().setVisible(true, new String[]{"bar_audit", VIEW_DRAFT_KEY, "bar_selectsbb"});
                this.getView().setVisible(false, new String[]{"bar_edit", "bar_save", "bar_cancel", "bar_reset", "bar_submit"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"bar_audit"});
            }
        }
        if (dyo != null) {
            // For dkdj and kjqysds records, bar_viewdraft is enabled only when datatype is 1.
            if ("dkdj".equals(dyo.getString("type")) || "kjqysds".equals(dyo.getString("type"))) {
                this.getView().setEnable(Boolean.valueOf("1".equals(dyo.getString("datatype"))), new String[]{"bar_viewdraft"});
            }
        }
    }

    /**
     * 从数据库查询申报表
     *
     * @param orgId   组织ID
     * @param declare 申报表类型
     */
    protected DynamicObject queryNsrxx(String orgId, String declare, String startdate, String enddate) {
        // Default lookup of the stored declaration by org, template type and period with no extra
        // conditions; subclasses may override it to narrow the query.
        return YbnsrService.queryYbnsr(orgId, declare, startdate, enddate, Collections.emptyMap());
    }

    /**
     * Empty hook that receives the cached data result and the event name from clientCallBack.
     */
    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    /**
     * When the page is released, drops the current user's edit lock on the cached record, if one
     * is cached.
     */
    public void pageRelease(EventObject e) {
        // 释放锁
        String sbbid = getPageCache().get("sbbid");
        if (StringUtils.isNotBlank(sbbid)) {
            MutexServiceImpl.releaseMutexLock(sbbid, EDIT, RequestContext.get().getCurrUserId());
        }
    }

    /**
     * 判断用户是否有指定权限
     *
     * @param orgId      组织ID
     * @param permItemId 权限项ID
     * @param entityNum  实体编码
     * @return
     */
    public static boolean checkPermission(Long orgId, String permItemId, String entityNum) {
        // Uses the app id recorded in the entity's metadata; a failed permission query counts as
        // no permission.
        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
        TaxResult<Boolean> result = PermDataServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId,
                appId, entityNum, permItemId);
        return result.isSuccess() ? result.getData() : false;
    }
}
