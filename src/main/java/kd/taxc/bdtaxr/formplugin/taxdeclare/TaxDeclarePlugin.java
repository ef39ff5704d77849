/*
 * Drives an editable tax declaration report rendered in a custom control inside a parent view. On
 * open, it either renders results already passed in as parameters, or dispatches a realtime
 * background job and polls it until the job's data can be rendered. Cell edits, row inserts and
 * deletes, base data picks, remarks and popups come back as custom events or close callbacks. Each
 * one updates shared page cache entries (updata_cellid for changed cells, updata_cellid_save for
 * the full current data, declareData for the response model), recalculates through the change data
 * service, reruns formula checks and reloads the control. saveClick persists those cached maps and
 * then resets them from a fresh query.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.business.constant.TaxDeclareConstant;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareTemplateService;
import kd.taxc.bdtaxr.business.service.taxdeclare.SavetaxDeclareService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.BaseDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.BizChangeDataHandler;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.ChangeDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareRequestServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.SavetaxDeclareServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.business.subplugin.declare.DeclareBizExtendHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.DeclareReportSaveFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.DeclareReportTreeFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.declare.savecheck.TaxDeclareCheckFactory;
import kd.taxc.bdtaxr.common.refactor.declare.savecheck.TaxDeclareCheckHandler;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractTaxDeclarePluginNew;
import kd.taxc.bdtaxr.common.taxdeclare.NsrxxValidatorUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.UUID;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.LoadDeclareDataVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.TctrcwarningVo;

/**
 * Form plugin for the declaration report page; almost every handler reads its state back from the
 * page cache rather than from fields, so each server round trip starts from what the previous one
 * cached.
 */
public class TaxDeclarePlugin extends AbstractTaxDeclarePluginNew {
    /**
     * Page cache key for the formula check results that cacheRiskItem writes and saveClick passes
     * to saveRiskItem.
     */
    private static final String CHECK_RESULT_LIST = "checkResultList";
    /**
     * Page cache key for the risk warning result; saveClick dereferences the cached value, so it
     * must have been written before a save.
     */
    private static final String RISK_RESULT_LIST = "riskResultMap";
    private static final String ATTACHMENTPANELAP = "attachmentpanelap";
    /**
     * Page cache key for the per-cell display data built by parseShowData; afterCreateNewData also
     * reads it as a custom parameter to decide whether results can be rendered without running the
     * job.
     */
    private static final String ARSEDATAFORSHOW = "parseDataForShow";

    private static Log LOGGER = LogFactory.getLog(TaxDeclarePlugin.class);
    /**
     * Assigned in initialize and used by nearly every method, so handlers that run before
     * initialize would see null.
     */
    private IPageCache pageCache;
    /**
     * The custom control every LoadDeclareDataVo carries so that loadPage can push the rendered
     * report to it.
     */
    private CustomControl control;
    /**
     * Set in closedCallBack right before duplicatCheck, which calls dynCheck on it; duplicatCheck
     * has no other path that assigns it.
     */
    private TaxDeclareCheckHandler check_handler;
    /**
     * The extension services below are recreated from their factories on each use and are null
     * when a template type has no handler, so each caller checks for null first.
     */
    private DeclareReportTreeService declareReportTreeService;
    private DeclareReportSaveService declareReportSaveService;
    private DeclareReportCalculateService declareReportCalculateService;
    // 申报请求服务
    private DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();
    // 申报数据服务
    private TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
    // 申报模板服务
    private DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();
    // 公式编辑服务
    private FormulaService formulaService = new FormulaServiceImpl();
    // 基础资料服务
    private BaseDataService baseDataService = new BaseDataServiceImpl();
    // 保存申报表服务
    private SavetaxDeclareService savetaxDeclareService = new SavetaxDeclareServiceImpl();
    // 修改数据服务
    private ChangeDataService changeDataService = new ChangeDataServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks are registered before the base class adds its own listeners.
        addItemClickListeners("toolbarap");
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        // Caches the page cache and the report control once per request; later handlers assume
        // both are set.
        pageCache = this.getPageCache();
        control = this.getControl(TaxDeclareConstant.CUSTOM_CONTROL);
    }

    @Override

    public void afterCreateNewData(EventObject e) {

        // 获取参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // "reFetchData" and "edit" are the only values that can take the direct render path below.
        String operateType = (String) customParams.getOrDefault("customEvent", "");

        // Parameters may carry the request under either key; the fallback is written back under
        // "declareRequest" so that the job parameters and loadDeclarePage both find it there.
        String declareRequest = (String) customParams.getOrDefault("declareRequest", "");
        if (StringUtil.isBlank(declareRequest)) {
            declareRequest = (String) customParams.getOrDefault("declareRequestData", "");
            customParams.put("declareRequest", declareRequest);
        }

        String showData = (String) customParams.getOrDefault(ARSEDATAFORSHOW, "");
        IFormView parentView = getView().getParentView();
        // The parent's edit and save buttons stay disabled while the report loads; loadDeclarePage
        // enables them again once rendering succeeds.
        if (parentView != null) {
            parentView.setEnable(false, "edit", "save", "bar_save");
            getView().sendFormAction(parentView);
        }

        // 发起申报操作，重新读取数据/编辑报表
        if (Arrays.asList("reFetchData", "edit").contains(operateType) && StringUtil.isNotBlank(showData)) {
            loadDeclarePage(customParams);
        } else {
            // getOrgId is dereferenced through toString below, so the request JSON must carry an
            // org id.
            DeclareRequestModel requestModel = SerializationUtils.fromJsonString(declareRequest, DeclareRequestModel.class);
            // 校验纳税人信息
            NsrxxValidatorUtils.nsrxxReviewed(requestModel.getOrgId());
            // 校验纳税主体必填信息
            allRequiredFieldValidator(requestModel.getOrgId().toString());
            // These render payloads are dropped so they are not serialized into the job
            // parameters, whose full JSON and length dispatch logs.
            customParams.remove("htmlTemplate");
            customParams.remove("showData");
            customParams.remove("resultData");
            dispatch(customParams);
            // The loading mask stays up until clientCallBack sees the task end; the first poll
            // fires after 200 ms.
            getView().showLoading(new LocaleString(ResManager.loadKDString("请稍等......", "TaxDeclarePlugin_31", "taxc-bdtaxr", new Object[0])));
            getView().addClientCallBack("taskcloseback", 200);
        }
    }

    /**
     * Copies every parameter into the page cache as a string, then reads each typed object back
     * through TreeUtils.getCache and hands them all to loadPage; declareRequest and declareData
     * must both be present because both models are dereferenced.
     */
    private void loadDeclarePage(Map<String, Object> data) {
        try {
            //page cache set param
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Null values are skipped, so cache entries for those keys keep whatever an
                // earlier round trip stored.
                if (entry.getValue() != null) {
                    pageCache.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }

            // 本次申报结果数据
            DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
            DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            // resultData goes to getCache, which is the root page's cache when the ParentCache
            // parameter is "true", not necessarily this page's cache.
            getCache().put("resultData", SerializationUtils.toJsonString(responseModel.getData()));
            TemplateVo template = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
            List<Map<String, String>> checkFormulaList = TreeUtils.getCache(pageCache, CHECK_RESULT_LIST, List.class);
            Map<String, Object> treeData = TreeUtils.getCache(pageCache, "treeData", Map.class);
            Map<String, String> showData = TreeUtils.getCache(pageCache, "showData", Map.class);
            TctrcwarningVo riskResultMap = TreeUtils.getCache(pageCache, RISK_RESULT_LIST, TctrcwarningVo.class);
            pageCache.get("sheetid");
            Map<String, String> baseTypeMap = TreeUtils.getCache(pageCache, "baseTypeMap", Map.class);
            Map<String, Map<String, String>> parseDataForShow = TreeUtils.getCache(pageCache, ARSEDATAFORSHOW, Map.class);

            LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(showData, checkFormulaList, riskResultMap, requestModel,
                    responseModel, template, control, treeData, null);
            loadDeclareDataVo.setBaseTypeMap(baseTypeMap);
            loadDeclareDataVo.setParseDataForShow(parseDataForShow);
            // History cells are loaded only for the "read" operation; in every other case loadPage
            // receives null.
            List<String> hisCellList = null;
            if ("read".equals(requestModel.getOperation())) {
                hisCellList = TreeUtils.getCache(pageCache, "hisCellList", List.class);
            }
            loadDeclareDataVo.setHisCellList(hisCellList);
            //加载自定义控件
            TaxDeclarePluginService.loadPage(loadDeclareDataVo);

            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.setEnable(true, "edit", "save", "bar_save");
                getView().sendFormAction(parentView);
            }
            // The declaration id doubles as the attachment owner id and as the cache_sbbid handed
            // to the parent.
            String sbbid = String.valueOf(requestModel.getId());
            if (null != this.getView().getParentView()) {

                // The parent receives the show data, dynamic rows, declaration id and template id
                // so its own save and refresh logic can work without this view; the client
                // callback is named after the current sheet id, or "0" when none is cached.
                this.getView().getParentView().getPageCache().put("showData", SerializationUtils.toJsonString(showData));
                this.getView().getParentView().getPageCache().put("dynRowList", SerializationUtils.toJsonString(responseModel.getDynRowList()));
                this.getView().getParentView().getPageCache().put("cache_sbbid", sbbid);
                this.getView().getParentView().getPageCache().put("templateid", responseModel.getTemplateId().toString());
                this.getView().getParentView().addClientCallBack(null == this.getPageCache().get("sheetid") ? "0" : this.getPageCache().get("sheetid") + "", 0);
                this.getView().sendFormAction(this.getView().getParentView());
            }
            // Attachments are shown for the same declaration id, with operation and template type
            // deciding how the panel behaves.
            showAttachment(sbbid, requestModel.getOperation(), requestModel.getTemplateType());
        } catch (KDBizException ex) {
            LOGGER.error(ex);
            getView().getParentView().showErrorNotification(ex.getMessage());
            getView().sendFormAction(getView().getParentView());
        }
    }

    /**
     * Builds a realtime, non-concurrent job that runs TaxDeclareCalTask with the form parameters
     * as its params, under the current user and language, and records the returned task id under
     * "taskId" so that the taskcloseback poll can query it.
     */
    protected void dispatch(Map<String, Object> customParams) {
        String appId = getView().getFormShowParameter().getServiceAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        // The job name is the localized report title; String.format has no arguments to insert
        // here.
        jobInfo.setName(String.format(ResManager.loadKDString("申报表", "AbstractDeclareReportPluginNew_51",
                "taxc-bdtaxr", new Object[0]))); // 任务名称
        jobInfo.setId(UUID.randomUUID());// 任务id
        jobInfo.setTaskClassname(TaxDeclareCalTask.class.getName());
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId()); // 任务执行人
        jobInfo.setRunConcurrently(false);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setParams(customParams);
        String msg = SerializationUtils.toJsonString(customParams);
        // Logs the serialized parameter size and content, which shows how large the job message
        // is.
        LOGGER.info("消息大小：{}，消息内容：{}", msg.length(), msg);

        String taskId = JobClient.dispatch(jobInfo);
        this.getPageCache().put("taskId", taskId);
    }

    /**
     * Serializes the check results under checkResultList, replacing any earlier list.
     */
    private void cacheRiskItem(List<Map<String, String>> checkFormulaList) {
        pageCache.put(CHECK_RESULT_LIST, SerializationUtils.toJsonString(checkFormulaList));
    }

    /**
     * Returns null when the view has no parent, so callers must accept a missing value.
     */
    private Object getParentViewCustomParam(String key) {
        if (this.getView().getParentView() != null) {
            return this.getView().getParentView().getFormShowParameter().getCustomParam(key);
        }
        return null;
    }

    /**
     * 自定义事件
     *
     * @param e
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        // Event arguments arrive as JSON and are parsed into a plain map; each branch reads its
        // own keys from it.
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        Map<String, Object> argsMap = SerializationUtils.fromJsonString(args, Map.class);
        DeclareRequestModel requestModel = this.getRequestModel();
        // Without a request model none of the branches can work, so the event is ignored.
        if (null == requestModel) {
            return;
        }
        // The response model and current data are read once here and shared by every branch;
        // getCurrentMap queries and caches data when none is cached yet.
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, String> currentMap = this.getCurrentMap();
        // 表格数据修改
        if ("changeData".equals(eventName)) {
            // cellKey,value
            String cellKey = (String) argsMap.getOrDefault("cellKey", "");
            // An empty cell key means the client edited a cell that has no binding.
            if (StringUtils.isEmpty(cellKey)) {
                getView().showErrorNotification("the cell cannot be edit!");
                return;
            }
            if (argsMap.get("value") == null) {
                getView().showErrorNotification("edit params error!");
                return;
            }
            // Percentage cells arrive with a trailing "%" on both key and value. Example: key
            // "t#3#rate%" with value "75%" becomes key "t#3#rate" and value "75". The value must
            // be a string here.
            if (cellKey.endsWith("%")) {
                cellKey = cellKey.replace("%", "");
                argsMap.put("cellKey", cellKey);
                String value = (String) argsMap.get("value");
                argsMap.put("value", value.replace("%", ""));
            }
            // 校验格式
            if (!checkData(argsMap)) {
                LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo();
                loadDeclareDataVo.setControl(control);
                TaxDeclarePluginService.loadPage(loadDeclareDataVo);
                return;
            }
            // 与原有数字一样的时候，重新加载页面
            if (isSame(requestModel, responseModel.getDynRowList(), cellKey, currentMap.get(cellKey),
                    (String) argsMap.get("value"))) {
                LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo();
                loadDeclareDataVo.setControl(control);
                TaxDeclarePluginService.loadPage(loadDeclareDataVo);
            }
            IFormView parentView = this.getView().getParentView();
            // Save stays disabled until changeDataBusiness finishes and enables it again, so the
            // parent cannot save half-applied data.
            if (parentView != null) {
                parentView.setEnable(false, "save");
                getView().sendFormAction(parentView);
            }
            // The arguments are cached under "changeDataFunc" plus the cell key, and a client
            // callback of the same name is queued; clientCallBack strips that prefix, reads the
            // same entry and runs changeDataBusiness in the next round trip.
            TreeUtils.putCache(pageCache, "changeDataFunc" + cellKey, argsMap);
            // 前置校验，异步进行后面操作
            this.getView().addClientCallBack("changeDataFunc" + cellKey);
        } // 增加备注
        else if ("showAddRemark".equals(eventName)) {
            // Opens the modal remark editor for this cell.
            showAddRemark(argsMap.get("cellKey").toString());
        } // 明细
        else if ("detail".equals(eventName)) {
            showDetail(requestModel, argsMap);
        } // 选中sheet
        else if ("selectSheet".equals(eventName)) {
            // "data" carries the sheet id; without it nothing changes.
            if (argsMap.get("data") == null) {
                return;
            }
            // The selected sheet is remembered so that later reloads and saves render and report
            // the same sheet.
            pageCache.put("sheetid", argsMap.get("data").toString());
            TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
            // 重新加载风险提示
            List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, currentMap,
                    responseModel.getParamMap(), responseModel.getDynRowList());
            cacheRiskItem(checkFormulaList);
            DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, responseModel.getDynRowList());
            TaxDeclarePluginService.getRiskResultMap(requestModel);
            LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(getCurrentMap(), null, null,
                    requestModel, responseModel, templateMap, control, null, null);

            Map<String, Map<String, String>> parseDataForShow = TreeUtils.getCache(pageCache, ARSEDATAFORSHOW, Map.class);
            loadDeclareDataVo.setParseDataForShow(parseDataForShow);
            loadDeclareDataVo.setCurrentSheetId(argsMap.get("data").toString());

            TaxDeclarePluginService.loadPage(loadDeclareDataVo);
            if (null != this.getView().getParentView()) {
                // The parent is told about the sheet switch through a client callback named after
                // the sheet id.
                this.getView().getParentView().addClientCallBack(argsMap.get("data").toString());
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } //弹出基础资料列表
        else if ("showBaseData".equals(eventName)) {
            // formulaVo carries formulaKey, which is the cell id, and formulaName, a JSON array
            // whose first element's "val" is the base data entity id. Example: formulaName
            // [{"val":"e1"}] gives entityId "e1".
            Map<String, String> map = (Map<String, String>) argsMap.get("formulaVo");
            String cellId = map.get("formulaKey");
            String value = null == (argsMap.get("value")) ? "" : argsMap.get("value").toString();
            String formulaName = map.get("formulaName");
            // Records the cell's current value in the updata_cellid map before the picker opens.
            changCellMap(cellId, value, requestModel, responseModel.getDynRowList());
            // 解析基础资料配置，取实体标识
            JSONArray jsonArray = JSONArray.parseArray(formulaName);
            JSONObject o = (JSONObject) jsonArray.get(0);
            // Exactly one cell-to-value entry is cached; closedCallBack reads it back to learn
            // which cell the pick belongs to and what the value was before.
            Map<String, String> baseDataCache = new HashMap<>(1);
            baseDataCache.put(cellId, value);
            TreeUtils.putCache(pageCache, "baseDataCache", baseDataCache);
            String entityId = o.getString("val");
            // Both fixed cells are read from the current data and forwarded to the picker as
            // filter inputs.
            String minCompany = currentMap.get("tccit_qysds_zb#1#xxwlqy");// 微利企业
            String rjjcdlqyyhzc = currentMap.get("tccit_qysds_ext#18#itemname");// 软件集成电路企业优惠
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            // 软件企业优惠 #########################################################
            if (cellId.startsWith("tccit_qysds_ext_dyn")) {
                String beforeValue = currentMap.get(cellId);
                String amountCellId = cellId + "amount";
                String beforeAmountValue = currentMap.get(amountCellId);
                // 新建时,允许直接修改
                if (!TaxDeclarePluginService.StringValueExist(beforeValue) && !TaxDeclarePluginService.StringValueExist(beforeAmountValue)) {
                    customParams.put("rjjcdlqyyhzc", rjjcdlqyyhzc);
                    showBaseData(cellId, entityId, minCompany, formulaName);
                } else {
                    Map<String, String> baseParamMap = new HashMap<>();
                    baseParamMap.put("cellId", cellId);
                    baseParamMap.put("entityId", entityId);
                    baseParamMap.put("minCompany", minCompany);
                    remindChange(baseParamMap);
                }

            } //社保附表3#########################################################
            else if (cellId.matches("totf_sjfzsf_dtb#(\\d+)#deductioncode")) {
                String s = responseModel.getData().get(cellId.substring(0, cellId.lastIndexOf('#')) + "#zsxm");
                customParams.put("currentZsxm", s);
                showBaseData(cellId, entityId, minCompany, formulaName);
            }
            else {
                showBaseData(cellId, entityId, minCompany, formulaName);
            }
        } // 超链接
        else if ("datahref".equals(eventName)) {
            // Hyperlink cells run a handler named in the cell's link data; see hyperLinkClick.
            hyperLinkClick(argsMap, requestModel);
        } // 新增行
        else if ("addRow".equals(eventName)) {
            // "data" is the dynamic row number, in the form table#row#field.
            String dynamicRowNo = (String) argsMap.get("data");
            TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
            boolean addTemplate = false;
            DynamicRowModel dynamicRow = null;
            // When the dynamic row already has rows, the template gets a new row modelled on the
            // last matching model; a dynamic row with no rows keeps the template unchanged.
            for (DynamicRowModel m : responseModel.getDynRowList()) {
                if (dynamicRowNo.equals(m.getDynRowNo()) && m.getRowList() != null && m.getRowList().size() > 0) {
                    dynamicRow = m;
                    addTemplate = true;
                }
            }
            if (addTemplate) {
                templateMap = changeDataService.addTemplateRow(templateMap, dynamicRow);
            }
            // The last template row of this dynamic row is the pattern for the new row's cells;
            // list.get(0) below requires that row to exist and be non-empty.
            Map<String, List<List<Cell>>> dynRow = templateMap.getDynamicRow();
            List<List<Cell>> listRow = dynRow != null ? dynRow.get(dynamicRowNo) : new ArrayList<>(0);
            List<Cell> list = listRow.size() > 0 ? listRow.get(listRow.size() - 1) : new ArrayList<>(0);
            Map<String, String> changCellMap = new HashMap<>(list.size());
            List<String> cellKeyList = new ArrayList<>(list.size());
            List<Map<String, Object>> listKeyValue = new ArrayList<>(list.size());
            // The table id is the part of the row number before the first '#', and its metadata
            // gives the field types.
            EntityInfo entityInfo = MetadataUtil.getEntityById(dynamicRowNo.split("#")[0]);
            List<EntityField> filedLiust = entityInfo.getFieldList();
            for (Cell el : list) {
                if (el != null && el.getCellKey() != null) {
                    // The field id is the third segment of each cell key. Text and Date fields
                    // start blank and others start at "0"; for example "t#5#amount" on a numeric
                    // field starts as "0".
                    EntityField filed = filedLiust.stream().filter(l -> l.getFieldId().equals(el.getCellKey().split("#")[2])).findFirst()
                            .orElse(null);
                    String cellKey = el.getCellKey();
                    String value = filed != null && (filed.getFieldType().equals("Text") || filed.getFieldType().equals("Date")) ? ""
                            : "0";
                    Map<String, Object> keyValue = new HashMap<>(1);
                    keyValue.put("cellKey", cellKey);
                    keyValue.put("value", value);
                    listKeyValue.add(keyValue);
                    changCellMap.put(cellKey, value);
                    cellKeyList.add(cellKey);
                }
            }
            // The first cell key of the pattern row tells addDataRow where to insert the new data
            // row.
            String matchKey = list.get(0).getCellKey();
            changeDataService.addDataRow(responseModel, currentMap, listKeyValue, matchKey);
            // All new cells go through one changeData call so dependent formulas are recalculated
            // once for the whole row.
            currentMap = changeData(currentMap, responseModel, requestModel, "0", changCellMap, listKeyValue,
                    cellKeyList.toArray(new String[cellKeyList.size()]));
            // The remaining steps match changeDataBusiness: rerun checks, cache template, sheet
            // cells, data and response model, look up base data, convert to display values,
            // refresh risk, build display data and reload the current sheet.
            List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, currentMap,
                    responseModel.getParamMap(), responseModel.getDynRowList());
            cacheRiskItem(checkFormulaList);
            TreeUtils.putCache(pageCache, "htmlTemplate", templateMap);
            TreeUtils.putCache(pageCache, "sheetCellMap", templateMap.getSheetCellMap());
            // Page cache stores strings, so the data is serialized here, before changeToShow
            // converts it for display; later edits and saves therefore start from stored values,
            // not display text.
            TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);
            TreeUtils.putCache(pageCache, "declareData", responseModel);
            baseDataService.queryBaseData(currentMap, responseModel.getDynRowList(), requestModel);
            Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel,
                    responseModel.getDynRowList());
            currentMap = changeDataService.changeToShow(currentMap, responseModel, typeMap,
                    requestModel.getOperation());
            TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
            TreeUtils.putCache(pageCache, RISK_RESULT_LIST, riskResultMap);
            String currentSheetId = pageCache.get("sheetid");
            // parseTypeMap fills both maps from the metadata types; only newTypeMap is used to
            // shape the display data.
            Map<String, String> newTypeMap = new HashMap<>(typeMap.size());
            Map<String, String> baseTypeMap = new HashMap<>(50);
            TaxDeclarePluginService.parseTypeMap(typeMap, newTypeMap, baseTypeMap);
            Map<String, Map<String, String>> parseDataForShow = TaxDeclarePluginService.parseShowData(currentMap, newTypeMap);

            TreeUtils.putCache(pageCache, ARSEDATAFORSHOW, parseDataForShow);
            LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(currentMap, checkFormulaList,
                    riskResultMap, requestModel, responseModel, templateMap, control, null, typeMap);
            loadDeclareDataVo.setParseDataForShow(parseDataForShow);
            loadDeclareDataVo.setCurrentSheetId(currentSheetId);

            TaxDeclarePluginService.loadPage(loadDeclareDataVo);
        } // 删除行
        else if ("delRow".equals(eventName)) {
            //{"data":[{"cellKey":"tccit_qysds_ext_dyn#4#item","dynRowNo":"tccit_qysds_ext_dyn#1#item"},{"cellKey":"tccit_qysds_ext_dyn#4#amount","dynRowNo":"tccit_qysds_ext_dyn#1#item"}]}
            ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) argsMap.get("data");
            // The first cell of the deleted row supplies both the dynamic row number and the row
            // being deleted.
            Map<String, String> map = list.get(0);
            String dynamicRowNo = map.get("dynRowNo");
            String cellKey = map.get("cellKey");
            List<String> cellKeyList = new ArrayList<>();
            TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
            Map<String, List<List<Cell>>> dynamicRowMap = templateMap.getDynamicRow();
            Map<String, String> changCellMap = new HashMap<>();
            boolean deleteTemplate = false;
            int dyrowListSize = 0;
            // Finds the dynamic row for the cell's table by comparing the part before the first
            // '#'. A table with no rows ends the event; with more than one row, the template row
            // is removed as well.
            for (DynamicRowModel m : responseModel.getDynRowList()) {
                if (cellKey.split("#")[0].equals(m.getDynRowNo().split("#")[0])) {
                    dyrowListSize = m.getRowList().size();
                    if (m.getRowList() == null || m.getRowList().size() == 0) {
                        return;
                    } else if (m.getRowList().size() > 1) {
                        deleteTemplate = true;
                    }
                    continue;
                }
            }
            // Row numbers are the middle key segment. When the deleted row is below the start row,
            // every cleared key is shifted up one; example: deleting "t#4#item" with start
            // "t#1#item" clears "t#3#item".
            int deleteRowNo = Integer.parseInt(cellKey.split("#")[1]);
            int startRow = Integer.parseInt(dynamicRowNo.split("#")[1]);
            list.forEach(el -> {
                if (deleteRowNo > startRow) {
                    String[] str = el.get("cellKey").split("#");
                    String newCellKey = str[0] + "#" + (Integer.parseInt(str[1]) - 1) + "#" + str[2];
                    cellKeyList.add(newCellKey);
                    changCellMap.put(newCellKey, "");
                } else {
                    cellKeyList.add(el.get("cellKey"));
                    changCellMap.put(el.get("cellKey"), "");
                }
            });

            // When only one row exists, the template keeps it so the dynamic area still has a row
            // to render.
            if (deleteTemplate) {
                dynamicRowMap = changeDataService.deleteTemplateRow(dynamicRowMap, dynamicRowNo, cellKey);
                templateMap.setDynamicRow(dynamicRowMap);
            }
            changeDataService.deleteDataRow(responseModel, currentMap, startRow, cellKey, list);
            // Passing a null value makes changeData rely only on the cleared cells in
            // changCellMap.
            currentMap = changeData(currentMap, responseModel, requestModel, null, changCellMap, null,
                    cellKeyList.toArray(new String[cellKeyList.size()]));

            // 只剩最后一行时，移除被删行的单元格数据
            if (dyrowListSize == 1) {
                for (int j = 0; j < list.size(); j++) {
                    if (currentMap.containsKey(list.get(j).get("cellKey"))) {
                        currentMap.remove(list.get(j).get("cellKey"));
                    }
                }
            }

            // 程序校验
            List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, currentMap,
                    responseModel.getParamMap(), responseModel.getDynRowList());
            // 数据缓存
            cacheRiskItem(checkFormulaList);
            TreeUtils.putCache(pageCache, "htmlTemplate", templateMap);
            TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);
            TreeUtils.putCache(pageCache, "declareData", responseModel);
            baseDataService.queryBaseData(currentMap, responseModel.getDynRowList(), requestModel);
            Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel,
                    responseModel.getDynRowList());
            currentMap = changeDataService.changeToShow(currentMap, responseModel, typeMap,
                    requestModel.getOperation());
            TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
            TreeUtils.putCache(pageCache, RISK_RESULT_LIST, riskResultMap);
            String currentSheetId = pageCache.get("sheetid");
            Map<String, String> newTypeMap = new HashMap<>(typeMap.size());
            Map<String, String> baseTypeMap = new HashMap<>(50);
            TaxDeclarePluginService.parseTypeMap(typeMap, newTypeMap, baseTypeMap);
            Map<String, Map<String, String>> parseDataForShow = TaxDeclarePluginService.parseShowData(currentMap, newTypeMap);

            TreeUtils.putCache(pageCache, ARSEDATAFORSHOW, parseDataForShow);
            LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(currentMap, checkFormulaList,
                    riskResultMap, requestModel, responseModel, templateMap, control, null, typeMap);
            loadDeclareDataVo.setParseDataForShow(parseDataForShow);
            loadDeclareDataVo.setCurrentSheetId(currentSheetId);
            TaxDeclarePluginService.loadPage(loadDeclareDataVo);
        } //风险自查超链接
        else if ("jumptotctrcrisk".equals(eventName)) {
            // "data" is the risk result id; jumpToTctrcRisk opens nothing when no form parameter
            // can be built for it.
            String tctrcResultId = (String) argsMap.get("data");
            jumpToTctrcRisk(tctrcResultId);
        }

    }

    /**
     * Returns true for two nulls or equal strings, and false when exactly one side is null.
     * Otherwise keys shaped entity#row#field have both values normalized with dataFormatPreSave
     * for the field's metadata and compared again, so values that differ only in formatting count
     * as equal. Any exception is logged and the result stays false.
     */
    private boolean isSame(DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList, String cellKey, String lastValue,
                           String newValue) {
        boolean result = false;
        if (lastValue == null && newValue == null) {
            result = true;
        } else if (lastValue != null && newValue != null) {
            if (Objects.equals(lastValue, newValue)) {
                result = true;
            } else {
                // 按照字段类型格式化一下在判断
                String[] split = cellKey.split("#");
                if (split.length == 3) {
                    try {
                        Map<String, String> listTab = new HashMap<>();
                        listTab.put(split[0], split[0]);
                        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, dynRowList);
                        //格式化表格的数据,用于校验
                        EntityField entityField = typeMap.get(cellKey);
                        lastValue = TemplateUtils.dataFormatPreSave(lastValue, entityField);
                        newValue = TemplateUtils.dataFormatPreSave(newValue, entityField);
                        result = Objects.equals(lastValue, newValue);
                    } catch (Exception e) {
                        LOGGER.error("isSame error:" + cellKey, e);
                    }
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Validates one edited cell before it is applied. Only keys with three segments whose field
     * exists in the entity metadata are checked; any other key passes.
     */
    private boolean checkData(Map<String, Object> argsMap) {
        String cell = (String) argsMap.get("cellKey");
        // Ensures the AllFieldToSave cache for the current template type is built; this reads
        // declareData from the page cache.
        getAllFieldToSave();
        String[] array = null;
        if (null != cell) {
            array = cell.split("#");
        }
        if (null != array && array.length == 3) {
            String matedata = array[0];
            String key = array[2];
            EntityInfo entity = MetadataUtil.getEntityById(matedata);
            Optional<EntityField> object = entity.getFieldList().stream().filter(e -> key.equals(e.getFieldId())).findFirst();
            if (object.isPresent()) {
                EntityField entityField = object.get();
                String fieldType = entityField.getFieldType();
                if ("Text".equals(fieldType)) {
                    boolean result = true;
                    // 校验内容长度
                    if (entityField.getMaxLength() > 0) {
                        result = checkLength(argsMap, entityField);
                        // 扩展表的主营业务收入占比加个校验
                        if ("tccit_qysds_ext_dyn3".equals(matedata) && "sprate".equals(key)) {
                            String value = (String) argsMap.get("value");
                            // 校验规则为：数值，0.6~1.0，小数不超过4位
                            if (value != null) {
                                if (!StringUtil.isNumeric(value)) {
                                    getView().showErrorNotification(ResManager.loadKDString("录入的占比必须为数值", "TaxDeclarePlugin_0", "taxc-bdtaxr", new Object[0]));
                                    return false;
                                }
                                // Bounds compare as strings against "0.6" and "1.0", and more than
                                // four digits after the point is rejected. Example: "0.75" passes,
                                // "0.5" fails the lower bound, and "0.98765" fails on its five
                                // decimals.
                                if (value.compareTo("0.6") < 0 || value.compareTo("1.0") > 0 || (value.split("\\.").length == 2 && value.split("\\.")[1].length() > 4)) {
                                    getView().showErrorNotification(ResManager.loadKDString(
                                            "“主营业务收入占比（%）”须满足条件：60.00%~100.00%。",
                                            "TaxDeclarePlugin_1", "taxc-bdtaxr", new Object[0]));
                                    return false;
                                }
                            }
                        }
                    }
                    return result;
                } //校验日期
                else if ("Date".equals(fieldType)) {
                    // Date fields are validated by checkDateFormat; any other field type passes.
                    return checkDateFormat(argsMap, entityField);
                }

            }
        }
        return true;
    }

    /**
     * 检查内容长度
     *
     * @param argsMap     参数
     * @param entityField 参数
     * @return 是否通过
     */
    private boolean checkLength(Map<String, Object> argsMap, EntityField entityField) {
        // Counts Java chars; with a maximum length of 10, an 11-character value fails and the
        // message shows the field name and the limit.
        String value = (String) argsMap.get("value");
        int maxLength = entityField.getMaxLength();
        int currentLength = value.length();
        if (currentLength > maxLength) {
            String msg = String.format(ResManager.loadKDString("“%1$s”不得超过%2$s字符", "TaxDeclarePlugin_2",
                    "taxc-bdtaxr", new Object[0]), entityField.getFieldName(), maxLength);
            getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 检查日期数据格式
     *
     * @param argsMap     参数
     * @param entityField 参数
     * @return Boolean
     */
    private boolean checkDateFormat(Map<String, Object> argsMap, EntityField entityField) {
        String value = (String) argsMap.get("value");
        // An empty value clears a date cell and is accepted without parsing.
        if ("".equals(value)) {
            return true;
        }
        // The pattern comes from the field's format string, then from its SimpleDateFormat, and
        // falls back to yyyy-MM-dd.
        String barDfStr = entityField.getFormatStr();
        if (StringUtil.isBlank(barDfStr)) {
            barDfStr = "yyyy-MM-dd";
            Format format = entityField.getFormat();
            if (format != null) {
                barDfStr = ((SimpleDateFormat) format).toPattern();
            }
        }
        SimpleDateFormat barDf = new SimpleDateFormat(barDfStr);
        SimpleDateFormat chinessDf = new SimpleDateFormat(DateUtils.YYYYMMDD_CHINESE);
        try {
            // Values containing '-' are parsed with the field pattern, and all others with the
            // Chinese date pattern constant.
            if (value.contains("-")) {
                barDf.parse(value);
            } else {
                chinessDf.parse(value);
            }
            return true;
        } catch (ParseException e) {
            String msg = String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:yyyy-MM-dd", "TaxDeclarePlugin_3",
                    "taxc-bdtaxr", new Object[0]), value);
            getView().showErrorNotification(msg);
            return false;
        }
    }

    /**
     * Handles two callback families: deferred cell changes queued by customEvent, and the polling
     * loop for the background job started in afterCreateNewData.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        if (name != null && name.startsWith("changeDataFunc")) {
            // Splitting on the prefix leaves the cell key in the second element. Example:
            // "changeDataFunct#3#amount" gives "t#3#amount".
            String[] split = name.split("changeDataFunc");
            Map<String, Object> argsMap = TreeUtils.getCache(pageCache, "changeDataFunc" + split[1], Map.class);
            if (argsMap == null) {
                getView().showErrorNotification("change data cache is null!");
                return;
            }
            String cellId = argsMap.get("cellKey").toString();
            String value = argsMap.get("value").toString();
            LOGGER.error("cellKey:" + cellId);
            changeDataBusiness(cellId, value);
        }

        // Polls the dispatched task. A failed task hides the mask and throws its reason; a task
        // whose data says resultStatus "false" throws failureReason or a generic message;
        // otherwise the data is rendered. A task that has not ended is polled again after 100 ms.
        if (StringUtil.equals(e.getName(), "taskcloseback")) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.getPageCache().get("taskId"));
            if (taskInfo != null && taskInfo.isTaskEnd()) {
                if (taskInfo.isFailure()) {
                    getView().hideLoading(true);
                    throw new KDBizException(taskInfo.getFailureReason());
                } else {
                    if (StringUtil.isNotBlank(taskInfo.getData())) {
                        Map<String, String> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                        // Non-blank task data that parses to nothing is treated as an error, not
                        // as an empty report.
                        if (data == null || data.isEmpty()) {
                            getView().hideLoading(true);
                            throw new KDBizException("Data Error!");
                        } else {
                            String resultStatus = data.getOrDefault("resultStatus", "");
                            if ("false".equals(resultStatus)) {
                                String failureReason = data.get("failureReason");
                                getView().hideLoading(true);
                                if (StringUtil.isBlank(failureReason)) {
                                    throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员查日志分析。", "DeclarePayHelper_0", "taxc-bdtaxr",
                                            new Object[0]));
                                } else {
                                    throw new KDBizException(failureReason);
                                }
                            } else {
                                // The task's string map becomes the parameter map for
                                // loadDeclarePage, which puts it in the page cache and renders it.
                                loadDeclarePage(new HashMap<String, Object>(data));
                            }
                        }
                    }
                    // A finished task with blank data only hides the mask and renders nothing.
                    getView().hideLoading(true);
                }
            } else {
                getView().addClientCallBack("taskcloseback", 100);
            }
        }
    }

    /**
     * Closes the parent view, pushes that action to the client, and then closes this view; a
     * parent view is required.
     */
    private void close() {
        IFormView parentView = this.getView().getParentView();
        parentView.close();
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * Asks the view two levels up to run its "refresh" operation; both ancestors must exist.
     */
    private void refresh() {
        IFormView parentView = this.getView().getParentView();
        IFormView grandparentView = parentView.getParentView();
        grandparentView.invokeOperation("refresh");
        this.getView().sendFormAction(grandparentView);
    }

    /**
     * Applies one cell change end to end: custom pre-check, record the change, recalculate,
     * template and custom post-processing, tree rebuild, checks, caching, display conversion and
     * reload, then sync the parent. The l variables time each stage for the "logflag" log lines.
     */
    private void changeDataBusiness(String cellId, String value) {
        long l = System.currentTimeMillis();
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
        if (requestModel == null) {
            return;
        }
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, responseModel.getDynRowList());
        TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        IFormView parentView = this.getView().getParentView();

        Map<String, String> currentMap = this.getCurrentMap();
        // The same VO is passed to the custom pre-change check and, with updated data, to the
        // post-change hook below.
        DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo = new DeclareChangeDataCheckCustomVo(cellId, value, currentMap, requestModel, responseModel, typeMap, templateMap.getSheetCellMap(), templateMap.getSheetIdNames());
        CheckResult result = DeclareReportHelpService.checkDataCustomBeforeChange(declareChangeDataCheckCustomVo);
        // On rejection the control is reloaded so the client drops the edit, and the save disabled
        // in customEvent is enabled again.
        if (!result.isSuccess()) {
            getView().showErrorNotification(result.getReason());
            LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo();
            loadDeclareDataVo.setControl(control);
            TaxDeclarePluginService.loadPage(loadDeclareDataVo);
            if (parentView != null) {
                parentView.setEnable(true, "save");
                getView().sendFormAction(parentView);
            }
            return;
        }
        long l1 = System.currentTimeMillis();
        LOGGER.info("logflag getCurrentMap cost:{}ms", (l1 - l));
        // changCellMap returns every change recorded so far; the value is replaced with its parsed
        // form so the recalculation uses exactly what was stored.
        Map<String, String> changCellMap = changCellMap(cellId, value, requestModel, responseModel.getDynRowList());

        value = changCellMap.get(cellId);
        long l2 = System.currentTimeMillis();
        LOGGER.info("logflag changCellMap cost:{}ms", (l2 - l1));
        Map<String, String> showData = changeData(currentMap, responseModel, requestModel, value, changCellMap
                , null, cellId);
        long l3 = System.currentTimeMillis();
        LOGGER.info("logflag changeData cost:{}ms", (l3 - l2));
        // 根据模板类型，进行特殊处理
        declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportCalculateService != null) {
            showData = declareReportCalculateService.afterCalculate(showData);
        }
        // 在变更完数据后调用【数据变更后事件】，用于特殊表处理、特殊字段校验等
        declareChangeDataCheckCustomVo.setCurrentMap(showData);
        showData = DeclareReportHelpService.adjustDataCustomAfterChange(declareChangeDataCheckCustomVo);
        // 树数据
        Map<String, Object> treeData = null;
        // The tree is rebuilt from the new data, using sheetname from this view's parameters and
        // datatype from the parent's, and cached for saveClick.
        declareReportTreeService = DeclareReportTreeFactory.createHandler(requestModel.getTemplateType());
        if (declareReportTreeService != null) {
            treeData = declareReportTreeService.loadTreeByCurrentData(requestModel, responseModel,
                    (String) this.getView().getFormShowParameter().getCustomParam("sheetname"),
                    (String) this.getParentViewCustomParam("datatype"), showData);
            TreeUtils.putCache(pageCache, "treeData", treeData);
        }
        long l4 = System.currentTimeMillis();
        LOGGER.info("logflag 数据计算后自定义处理 cost:{}ms", (l4 - l3));
        // 程序校验

        List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, showData,
                responseModel.getParamMap(), responseModel.getDynRowList());
        cacheRiskItem(checkFormulaList);
        // Cached before base data lookup and display conversion, so the cache keeps stored values.
        TreeUtils.putCache(pageCache, "updata_cellid_save", showData);
        // 数据缓存
        baseDataService.queryBaseData(showData, responseModel.getDynRowList(), requestModel);
        showData = changeDataService.changeToShow(showData, responseModel, typeMap, requestModel.getOperation());
        TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
        TreeUtils.putCache(pageCache, RISK_RESULT_LIST, riskResultMap);
        String currentSheetId = pageCache.get("sheetid");
        Map<String, String> newTypeMap = new HashMap<>(typeMap.size());
        Map<String, String> baseTypeMap = new HashMap<>(50);
        TaxDeclarePluginService.parseTypeMap(typeMap, newTypeMap, baseTypeMap);
        Map<String, Map<String, String>> parseDataForShow = TaxDeclarePluginService.parseShowData(showData, newTypeMap);
        TreeUtils.putCache(pageCache, ARSEDATAFORSHOW, parseDataForShow);
        // 重新加载页面
        LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(showData, checkFormulaList,
                riskResultMap, requestModel, responseModel, templateMap, control, treeData, typeMap);
        loadDeclareDataVo.setParseDataForShow(parseDataForShow);
        loadDeclareDataVo.setCurrentSheetId(currentSheetId);

        TaxDeclarePluginService.loadPage(loadDeclareDataVo);
        // The parent receives a "0" callback, the new display data and dynamic rows in its cache,
        // and save enabled again.
        if (parentView != null) {
            parentView.addClientCallBack("0", 0);
            parentView.getPageCache().put("showData", SerializationUtils.toJsonString(showData));
            parentView.getPageCache().put("dynRowList", SerializationUtils.toJsonString(responseModel.getDynRowList()));
            parentView.setEnable(true, "save");
            getView().sendFormAction(parentView);
        }
        long l6 = System.currentTimeMillis();
        LOGGER.info("logflag changeDataBusiness cost:{}ms", (l6 - l));

    }

    /**
     * 关闭回调
     *
     * @param event 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles three child forms: the remark editor, the base data picker and the cell popup.
        // Remarks are only cached here and reach the database through saveClick.
        Object returnObj = event.getReturnData();
        if (returnObj != null && "bdtaxr_declare_remark".equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) returnObj;
            Map<String, String> remarkMap = TreeUtils.getCache(pageCache, "remark_data", Map.class);
            if (remarkMap == null) {
                remarkMap = new HashMap<>(16);
            }
            String cellId = (String) returnData.get("cellid");
            String remark = (String) returnData.get("remark");
            // Blank cells or remarks are ignored, so clearing a remark text does not remove an
            // existing entry.
            if (StringUtils.isNotEmpty(cellId) && StringUtils.isNotEmpty(remark)) {
                remarkMap.put(cellId, remark);
                TreeUtils.putCache(pageCache, "remark_data", remarkMap);
            }
        } else if (event.getActionId().startsWith("showBaseData") && returnObj != null) {
            // 选择基础资料回调
            ListSelectedRowCollection returnList = (ListSelectedRowCollection) returnObj;
            if (returnList == null || returnList.isEmpty()) {
                return;
            }
            ListSelectedRow row = returnList.get(0);
            Map<String, String> dataMap = TreeUtils.getCache(pageCache, "baseDataCache", Map.class);
            String cellId = "";
            String beforeValue = "";
            // baseDataCache holds the single entry written in customEvent, so this loop yields
            // that cell and its value before the pick.
            for (Map.Entry<String, String> entry : dataMap.entrySet()) {
                cellId = entry.getKey().toString();
                beforeValue = entry.getValue().toString();
            }
            //返回的时候，和之前值比较没有变化则不处理
            String value = row.getPrimaryKeyValue().toString();
            String number = row.getNumber();
            // Picking the same record as before changes nothing.
            if (!value.equals(beforeValue)) {
                DeclareRequestModel requestModel = getRequestModel();
                DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData",
                        DeclareResponseModel.class);
                Map<String, String> currentMap = this.getCurrentMap();
                // The template's check handler must be set before duplicatCheck, which calls its
                // dynCheck.
                check_handler = TaxDeclareCheckFactory.createHandler(requestModel.getTemplateType());
                List<DynamicRowModel> dynamicRowList = responseModel.getDynRowList();

                if (!duplicatCheck(cellId, value, number)) {
                    return;
                }
                // The selected record's primary key becomes the cell value.
                Map<String, String> changCellMap = changCellMap(cellId, value, requestModel, responseModel.getDynRowList());
                this.getPageCache().get("sheetid");
                Map<String, String> showData = changeData(currentMap, responseModel, requestModel, value, changCellMap
                        , null, cellId);
                List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, currentMap,
                        responseModel.getParamMap(), responseModel.getDynRowList());
                cacheRiskItem(checkFormulaList);
                TreeUtils.putCache(pageCache, "declareData", responseModel);
                baseDataService.queryBaseData(showData, dynamicRowList, requestModel);
                Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel,
                        responseModel.getDynRowList());
                showData = changeDataService.changeToShow(showData, responseModel, typeMap, requestModel.getOperation());
                TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
                TreeUtils.putCache(pageCache, RISK_RESULT_LIST, riskResultMap);
                //如果是十条扩展行业，则动态加载模板
                TemplateVo template = null;
                // For template CITQR2023, choosing an industry item on tccit_qysds_ext_dyn3 rows
                // drops the cached template so getTemplate builds and caches a new one with empty
                // lists.
                if ("CITQR2023".equals(requestModel.getTemplateNumber()) && cellId.matches("tccit_qysds_ext_dyn3#\\d+#item")) {
                    TreeUtils.removeCache(pageCache, "htmlTemplate");
                    template = getTemplate(new GetTemplateVo(requestModel, responseModel, new ArrayList<>(), new ArrayList<>(),
                            new ArrayList<>(), new ArrayList<>()));
                }

                // Otherwise the reload gets a template holding only the cached sheet cell map.
                if (template == null) {
                    //直接将新数据计算出的表格再加入到原有模板中来
                    template = new TemplateVo();
                    template.setSheetCellMap(TreeUtils.getCache(pageCache, "sheetCellMap", Map.class));
                }
                String currentSheetId = pageCache.get("sheetid");
                Map<String, String> newTypeMap = new HashMap<>(typeMap.size());
                Map<String, String> baseTypeMap = new HashMap<>(50);
                TaxDeclarePluginService.parseTypeMap(typeMap, newTypeMap, baseTypeMap);
                Map<String, Map<String, String>> parseDataForShow = TaxDeclarePluginService.parseShowData(showData, newTypeMap);

                TreeUtils.putCache(pageCache, ARSEDATAFORSHOW, parseDataForShow);
                LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(showData, checkFormulaList,
                        riskResultMap, requestModel, responseModel, template, control, null, typeMap);
                loadDeclareDataVo.setParseDataForShow(parseDataForShow);
                loadDeclareDataVo.setCurrentSheetId(currentSheetId);

                TaxDeclarePluginService.loadPage(loadDeclareDataVo);
            }
        } else if (returnObj != null && "cell_click_popup".equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) returnObj;
            String cellId = (String) returnData.get("cellid");
            String value = (String) returnData.get("adjustsumamout");
            changeDataBusiness(cellId, value);
        }
    }

    /**
     * Persists the edited report. The pageCache parameter shadows the field and supplies all
     * inputs; declareRequestModel is read only for its "remarks" business value.
     */
    public BaseResult saveClick(IPageCache pageCache, DeclareRequestModel declareRequestModel) {

        // 获取数据
        Map<String, String> updateMap = TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
        Map<String, String> remarkMap = TreeUtils.getCache(pageCache, "remark_data", Map.class);
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
        // 原始申报数据
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "oldData", DeclareResponseModel.class);
        if (responseModel == null) {
            responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        }
        Map<String, String> treeData = TreeUtils.getCache(pageCache, "treeData", Map.class);
        List<Map<String, String>> checkResultList = TreeUtils.getCache(pageCache, CHECK_RESULT_LIST, List.class);
        TctrcwarningVo riskResultList = TreeUtils.getCache(pageCache, RISK_RESULT_LIST, TctrcwarningVo.class);
        Map<String, String> currMap = responseModel.getData();
        Map<String, String> newData = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
        // 申报表id
        String ssbId = String.valueOf(requestModel.getId());

        // 保存前校验
        BaseResult baseResult = TaxDeclareCheckFactory.createHandler(requestModel.getTemplateType())
                .beforeSaveCheck(updateMap, newData, responseModel);
        if (500 == baseResult.getCode().intValue()) {
            return baseResult;
        }
        Map<String, String> resultMap = savetaxDeclareService.saveTaxDeclare(ssbId, updateMap, currMap, remarkMap,
                requestModel, responseModel, newData == null ? currMap : newData);
        // Formula check results and risk warnings are stored against the declaration id with the
        // constant 2.
        savetaxDeclareService.saveRiskItem(ssbId, checkResultList, riskResultList.getTctrcwarning(),
                2);
        // Extension parameters go in first, so the fixed keys, the businessMap entries and remarks
        // that follow override any that clash.
        Map<String, Object> requestMap = new HashMap<>(1);
        if (requestModel.getExtendParams() != null) {
            requestMap.putAll(requestModel.getExtendParams());
        }
        requestMap.put("orgId", requestModel.getOrgId());
        requestMap.put("skssqq", requestModel.getSkssqq());
        requestMap.put("skssqz", requestModel.getSkssqz());
        requestMap.put("Id", requestModel.getId());
        requestMap.putAll(requestModel.getBusinessMap());
        requestMap.put("remarks", declareRequestModel.getBusinessValue("remarks"));
        Map<String, Object> resultMap1 = new HashMap<>(resultMap);
        // The template save service stores tree and business data before pageId is added, so only
        // DeclareBizExtendHelper receives the page id.
        declareReportSaveService = DeclareReportSaveFactory.createHandler(requestModel.getTemplateType());
        if (declareReportSaveService != null) {
            declareReportSaveService.saveTeeData(requestModel, treeData);
            declareReportSaveService.saveBusinessData(requestMap, resultMap1);
        }

        // 业务扩展保存
        if (getView().getParentView() != null) {
            requestMap.put("pageId", getView().getParentView().getPageId());
        }

        DeclareBizExtendHelper.saveBusinessData(requestMap, resultMap1);

        // Attachment save failures are logged and do not stop the save.
        try {
            saveAttachment(ssbId, requestModel.getTemplateType());
        } catch (Exception e) {
            LOGGER.error("save attachments error", e);
        }
        // 风险实时推送
        sendRiskCalRealTimeTask(requestModel, updateMap, resultMap);

        // With refresh false, the data is re-read as saved; the new response replaces declareData
        // and updata_cellid_save, while the change list and oldData are cleared in both the passed
        // cache and this plugin's cache.
        requestModel.setRefresh(Boolean.FALSE);
        DeclareResponseModel responseModelNew = DeclareServiceHelper.queryData(requestModel);
        responseModelNew.setBillNo(requestModel.getBillNo());
        TreeUtils.putCache(pageCache, "declareData", responseModelNew);
        TreeUtils.putCache(pageCache, "declareRequest", requestModel);
        TreeUtils.putCache(pageCache, "updata_cellid_save", responseModelNew.getData());
        TreeUtils.removeCache(pageCache, "updata_cellid");
        TreeUtils.removeCache(pageCache, "oldData");
        if (this.pageCache != null) {
            TreeUtils.removeCache(this.pageCache, "oldData");
        }
        return BaseResult.ok(responseModelNew);
    }

    /**
     * 获取请求模型
     *
     * @return 请求模型
     */
    private DeclareRequestModel getRequestModel() {
        // Reads the cached request, and otherwise builds one from the declareRequestData parameter
        // and caches it.
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest",
                DeclareRequestModel.class);
        if (requestModel == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            LOGGER.info("TaxDeclarePlugin customParams=" + JsonUtil.toJson(customParams));
            requestModel = declareRequestService
                    .build((String) customParams.get("declareRequestData"));
            TreeUtils.putCache(pageCache, "declareRequest", requestModel);
        }
        return requestModel;
    }

    /**
     * 申报表数据查询
     *
     * @param requestModel 请求模型
     * @param metaTypeMap  元数据类型
     * @return 结果模型
     */
    private DeclareResponseModel queryData(DeclareRequestModel requestModel, Map<String, EntityField> metaTypeMap) {
        // A null refresh flag counts as false. True recomputes the data through refreshData; false
        // reads stored data through queryDBData.
        if (requestModel.getRefresh() == null) {
            requestModel.setRefresh(Boolean.FALSE);
        }
        DeclareResponseModel responseModel = new DeclareResponseModel();
        if (requestModel.getRefresh()) {
            responseModel = refreshData(requestModel, metaTypeMap);
        }
        if (!requestModel.getRefresh()) {
            responseModel = queryDBData(requestModel, this.getView().getFormShowParameter().getCustomParams());
            metaTypeMap = TaxDeclarePluginService.expanFieldsTypeByDynRow(metaTypeMap, responseModel.getDynRowList());
        }
        return responseModel;
    }

    /**
     * 查询数据库数据
     *
     * @param requestModel 请求模型
     * @param customParams 自定义参数
     * @return 结果模型
     */
    private DeclareResponseModel queryDBData(DeclareRequestModel requestModel, Map<String, Object> customParams) {
        // History and tax bureau sources are always re-queried. Other sources reuse the cached
        // response and query only when none is cached. The result is cached in every case.
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData",
                DeclareResponseModel.class);
        if ("history".equals(requestModel.getDataSource())) {
            responseModel = taxDeclareDataService.queryHistoryData(requestModel, customParams);
        } else if ("taxBureau".equals(requestModel.getDataSource())) {
            responseModel = taxDeclareDataService.queryTaxBureauData(requestModel, customParams);
        } else {
            responseModel = null == responseModel ? taxDeclareDataService.queryData(requestModel)
                    : responseModel;
        }
        TreeUtils.putCache(pageCache, "declareData", responseModel);
        return responseModel;
    }

    /**
     * 刷新数据
     *
     * @param requestModel 请求模型
     * @param metaTypeMap  元数据类型
     * @return 结果模型
     */
    private DeclareResponseModel refreshData(DeclareRequestModel requestModel, Map<String, EntityField> metaTypeMap) {
        // 校验纳税人信息
        NsrxxValidatorUtils.nsrxxReviewed(requestModel.getOrgId());
        // 校验纳税主体必填信息
        allRequiredFieldValidator(requestModel.getOrgId().toString());
        DeclareResponseModel responseModel = taxDeclareDataService.refreshData(requestModel, metaTypeMap);
        // 根据模板类型，进行特殊处理
        declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportCalculateService != null) {
            responseModel = declareReportCalculateService.afterCalculate(requestModel, responseModel,
                    responseModel.getDynRowList(), metaTypeMap);
        }
        TreeUtils.putCache(pageCache, "declareData", responseModel);
        return responseModel;
    }

    /**
     * 校验纳税主体必填信息
     *
     * @param orgId
     */
    private void allRequiredFieldValidator(String orgId) {
        // A blank org id or a missing tax subject skips the check. Missing text fields or
        // reference ids read as "0" raise a business error naming the organization.
        if (StringUtils.isNotBlank(orgId)) {
            DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
            if (taxMain != null) {
                DynamicObject taxorg = taxMain.getDynamicObject("taxorg");
                String orgname = taxorg.getString("org.name");
                String taxoffice = taxMain.getString("taxoffice.id");
                String registertype = taxMain.getString("registertype.id");
                String registertime = taxMain.getString("registertime");
                String registeraddress = taxMain.getString("registeraddress");
                String codeandname = taxMain.getString("codeandname.id");
                String actualaddress = taxMain.getString("actualaddress");
                String admindivisionObject = taxMain.getString("accountingstandards.id");
                if (StringUtils.isEmpty(registeraddress)
                        || "0".equalsIgnoreCase(admindivisionObject)
                        || "0".equalsIgnoreCase(taxoffice)
                        || "0".equalsIgnoreCase(registertype)
                        || StringUtils.isEmpty(registertime)
                        || "0".equalsIgnoreCase(codeandname)
                        || StringUtils.isEmpty(actualaddress)) {
                    ErrorCode errorCode = new ErrorCode("allRequiredField", String.format(ResManager.loadKDString(
                            "【%1$s】纳税主体信息维护不完整，请先完善纳税主体信息。", "TaxDeclarePlugin_4",
                            "taxc-bdtaxr", new Object[0]), orgname));
                    throw new KDBizException(errorCode, new Object[0]);
                }
            }
        }
    }

    /**
     * Parses the value for the cell's field type, merges it into the cached updata_cellid change
     * map (created when absent), adds linked changes for the template type, caches the map and
     * returns all changes so far. Example: editing two cells in turn returns a map holding both.
     */
    private Map<String, String> changCellMap(String cellId, String value, DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList) {
        Map<String, String> dataMap = TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, dynRowList);
        value = changeDataService.parasValue(cellId, value, dynRowList, typeMap);
        if (dataMap == null) {
            dataMap = new HashMap<>(1);
        }
        dataMap.put(cellId, value);
        // 按模板类型追加联动变更的数据
        Map<String, String> bizChangedata = BizChangeDataHandler.handle(getRequestModel().getTemplateType(), dataMap);
        dataMap.putAll(bizChangedata);
        TreeUtils.putCache(pageCache, "updata_cellid", dataMap);
        return dataMap;
    }

    /**
     * Runs the cascade for the given cells, applies the template's custom adjustment and caches
     * the result as updata_cellid_save.
     */
    private Map<String, String> changeData(Map<String, String> currentMap, DeclareResponseModel responseModel,
                                           DeclareRequestModel requestModel, String value, Map<String, String> changCellMap, List<Map<String, Object>> listKeyValue, String... cellId) {
        // 企业所得税：修改优惠项目时，将对应金额置0
        if (cellId.length == 1 && "qysdsjb".equals(requestModel.getTemplateType())) {
            for (String id : cellId) {
                if (id.startsWith("tccit_qysds_ext_dyn#") && id.endsWith("#item")) {
                    responseModel.getData().put(id + "amount", "0");
                    currentMap.put(id + "amount", "0");
                    String cellIdAmount = id + "amount";
                    String valueAmount = "0";
                    currentMap = changeDataService.changeData(responseModel, requestModel, valueAmount, changCellMap, currentMap
                            , listKeyValue, cellIdAmount);
                }
            }
        }
        currentMap = changeDataService.changeData(responseModel, requestModel, value, changCellMap, currentMap
                , listKeyValue, cellId);
        // 根据模板类型，进行后置处理
        declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportCalculateService != null) {
            currentMap = declareReportCalculateService.customAdjustAndCascade(requestModel, responseModel, currentMap);
        }
        TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);

        return currentMap;
    }

    /**
     * Returns the cached full data, or queries stored data and caches it when none is cached yet.
     */
    private Map<String, String> getCurrentMap() {
        Map<String, String> currentMap = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
        // 缓存为空时重新查询数据
        if (null == currentMap) {
            DeclareRequestModel requestModel = getRequestModel();
            DeclareResponseModel responseModel = queryDBData(requestModel, this.getView().getFormShowParameter().getCustomParams());
            currentMap = responseModel.getData();
            TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);
        }
        return currentMap;
    }

    /**
     * 超链接处理
     *
     * @param argsMap      参数
     * @param requestModel 请求模型
     */
    private void hyperLinkClick(Map<String, Object> argsMap, DeclareRequestModel requestModel) {
        // The hyperlink data is unwrapped from its array brackets. Its "text" object names a
        // class, a method and a param object. Operation and cell values are added to the params,
        // and the method is called on a new instance with signature (String, JSONObject,
        // IFormView, IFormPlugin). Any failure is rethrown wrapped in a RuntimeException.
        String operation = requestModel.getOperation();
        String hrefpara = (argsMap.get("hrefData")).toString();
        String cellid = argsMap.get("cellKey").toString();
        IFormView parentView = (this.getView().getParentView());
        if (hrefpara.startsWith("[")) {
            hrefpara = hrefpara.substring(1, hrefpara.length() - 1);
        }
        if (hrefpara.endsWith("]")) {
            hrefpara = hrefpara.substring(0, hrefpara.length() - 2);
        }
        JSONObject jsonObject = (JSONObject) JSONObject.parseObject(hrefpara).get("text");
        String pluginName = jsonObject.getString("plugin");
        String method = jsonObject.getString("method");
        JSONObject param = jsonObject.getJSONObject("param");
        param.put("operation", operation);
        // 替换成单元格的值
        param = replaceCellValue(param, cellid);
        // 超链接扩展
        try {
            Class<?> aClass = Class.forName(pluginName);
            if (aClass == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("不存在插件%s", "TaxDeclarePlugin_5",
                        "taxc-bdtaxr", new Object[0]), pluginName));
            }
            Method hyperLinkClick = aClass.getMethod(method, String.class, JSONObject.class, IFormView.class, IFormPlugin.class);
            hyperLinkClick.invoke(aClass.newInstance(), cellid, param, this.getView(), this);
            this.getView().sendFormAction(parentView);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Adds the clicked cell's value as "cellvalue", then replaces every param value that is a cell
     * key in the current data. Example: {"a":"t#1#amount"} with that cell holding "100" becomes
     * {"a":"100"}.
     */
    public JSONObject replaceCellValue(JSONObject param, String cellid) {
        Map<String, String> resultCache = getCurrentMap();
        param.put("cellvalue", resultCache.get(cellid));
        for (Map.Entry<String, Object> entry : param.entrySet()) {
            if (resultCache.get(entry.getValue()) != null) {
                entry.setValue(resultCache.get(entry.getValue()));
            }
        }
        return param;
    }

    /**
     * Opens the remark editor modally with any remark already cached for the cell; closing it
     * returns to closedCallBack with action id bdtaxr_declare_remark.
     */
    private void showAddRemark(String cellId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_remark");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", cellId);
        Map<String, String> remarkMap = (Map<String, String>) TreeUtils.getCache(pageCache,
                "remark_data", Map.class);
        showParameter.setCustomParam("remarkValue", remarkMap == null ? null : remarkMap.get(cellId));
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_remark");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the detail form modally for the clicked cell, passing the declaration id and the
     * cell's formula info.
     */
    private void showDetail(DeclareRequestModel requestModel, Map<String, Object> argsMap) {
        Map<String, String> map = (Map<String, String>) argsMap.get("formulaVo");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_detail");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", argsMap.get("cellKey").toString());
        showParameter.setCustomParam("sbbid", String.valueOf(requestModel.getId()));
        showParameter.setCustomParam("formulaVo", map);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_detail");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the tax period start and end dates from the parent model when its entity type has
     * those properties, and uses null otherwise. It puts them into this view's parameters, then
     * lets setBaseData build the list to show, with close action "showBaseData".
     */
    private void showBaseData(String cellId, String entityId, String minCompany, String formulaName) {
        Date skssqq = (Date) Optional.ofNullable(getView().getParentView())
                .filter(s -> s.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("skssqq"))
                .map(s -> s.getModel().getValue("skssqq"))
                .orElseGet(() -> null);
        Date skssqz = (Date) Optional.ofNullable(getView().getParentView())
                .filter(s -> s.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("skssqz"))
                .map(s -> s.getModel().getValue("skssqz"))
                .orElseGet(() -> null);
        CloseCallBack closeCallBack = new CloseCallBack(this, "showBaseData");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("skssqq", skssqq);
        customParams.put("skssqz", skssqz);
        ListShowParameter formShowParameter = TaxDeclarePluginService.setBaseData(cellId, entityId, minCompany, customParams, closeCallBack, formulaName);
        /* 增加获取上一次选中项的逻辑 */
        String[] split = cellId.split("#");
        // For swsxdm cells on these two VAT tables, the previous declaration id is read from
        // declareData's paramMap. Positive values of that field on its rows are passed as fastIds.
        // This requires a three-segment cell key.
        if (("tcvat_ybnsr_jsxm".equals(split[0]) || "tcvat_ybnsr_msxm".equals(split[0])) && "swsxdm".equals(split[2])) {
            String preSbb = ((JSONObject) SerializationUtils.fromJsonString(getPageCache().get("declareData"), JSONObject.class)).getJSONObject("paramMap").getString("sbbid");
            if (StringUtils.isNotBlank(preSbb)) {
                DynamicObjectCollection preDatas = QueryServiceHelper.query(split[0], split[2], new QFilter[]{new QFilter("sbbid", "=", preSbb)});
                List<Long> collect = preDatas.stream().map(o2 -> o2.getLong(split[2])).filter(o2 -> o2 > 0).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    formShowParameter.setCustomParam("fastIds", collect);
                }
            }
        }
        // Some base data cells only get a specific list caption.
        if ("tpo_ictm_bizdef_entry".equals(entityId) && cellId != null && cellId.endsWith("#gjbasedata")) {
            formShowParameter.setCaption(ResManager.loadKDString("国家地区", "TaxDeclarePlugin_6", "taxc-bdtaxr", new Object[0]));
        }
        if ("tpo_tccit_bizdef_entry".equals(entityId) && cellId != null && cellId.endsWith("#fzjgxsqyyhbasedata")) {
            formShowParameter.setCaption(ResManager.loadKDString("分支机构享受区域性优惠情况", "TaxDeclarePlugin_29", "taxc-bdtaxr", new Object[0]));
        }
        // 技术成果类型：只显示技术成果类型下的资料，排除编码为0的项
        if ("tpo_tccit_bizdef_entry".equals(entityId) && cellId != null && cellId.matches("tccit_qysds_a06779#\\d+#techtype")) {
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("parentnumber", "=", "JSCGLX"));
            qFilters.add(new QFilter("number", "!=", "0"));
            formShowParameter.setCaption(ResManager.loadKDString("技术成果类型", "TaxDeclarePlugin_30", "taxc-bdtaxr", new Object[0]));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Returns the cached template, building and caching one when none is cached yet.
     */
    private TemplateVo getTemplate(GetTemplateVo getTemplateVo) {
        TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        if (templateMap == null) {
            templateMap = declareTemplateService.getTemplate(getTemplateVo);
            TreeUtils.putCache(pageCache, "htmlTemplate", templateMap);
        }
        return templateMap;
    }

    /**
     * Stores the picker arguments under orgModifyParams and asks for confirmation; confirmCallBack
     * reopens the picker only when the user confirms.
     */
    private void remindChange(Map<String, String> argsMap) {
        TreeUtils.putCache(this.getPageCache(), "orgModifyParams", argsMap);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                "orgModifyConform", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "TaxDeclarePlugin_7", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "TaxDeclarePlugin_8", "taxc-bdtaxr", new Object[0]));
        getView().showConfirm(ResManager.loadKDString("检测到当前行次已存在数据，重新选择优惠项目将会覆盖当前已有优惠项目及金额，请确认是否需要编辑？",
                "TaxDeclarePlugin_9", "taxc-bdtaxr", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                confirmCallBacks, btnNameMaps);
    }

    /**
     * 确认覆盖已有优惠项目后，重新弹出基础资料列表
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The base handling runs first; here only a Yes on orgModifyConform acts, reopening the
        // picker without a formula name.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (org.apache.commons.lang.StringUtils.equals("orgModifyConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                Map<String, String> baseParamMap = TreeUtils.getCache(this.getPageCache(), "orgModifyParams", Map.class);
                showBaseData(baseParamMap.get("cellId"), baseParamMap.get("entityId"), baseParamMap.get("minCompany"), null);
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }
    }

    /**
     * 获取所有需要保存的字段
     *
     * @return 需要保存的字段
     */
    private Map<String, String> getAllFieldToSave() {
        // The save field map is cached per template type in getCache, for example under
        // "AllFieldToSaveqysdsjb". It is built from the response metadata map, or from an empty
        // map when that map is empty.
        String templateType = pageCache.get("templatetype");

        Map<String, String> saveFieldMap = TreeUtils.getCache(this.getCache(), "AllFieldToSave" + templateType, Map.class);
        if (saveFieldMap == null) {
            DeclareResponseModel model = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);

            Map<String, String> map = model.getMetaDataMap();
            saveFieldMap = TemplateUtils.getAllFieldToSave((EmptyCheckUtils.isNotEmpty(map)) ? map : Collections.emptyMap());
            TreeUtils.putCache(this.getCache(), "AllFieldToSave" + templateType, saveFieldMap);
        }

        return saveFieldMap;
    }

    /**
     * With ParentCache "true" the root page's cache is used, looked up by rootPageId and falling
     * back to the parent view. When no view is found, a PageCache bound to the root page id is
     * created; otherwise this page's cache is returned.
     */
    private IPageCache getCache() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ParentCache = (String) customParams.get("ParentCache");
        if (Boolean.TRUE.toString().equals(ParentCache)) {
            String parentpageId = (String) customParams.get("rootPageId");
            IFormView parentView = this.getView().getParentView();
            if (StringUtils.isNotEmpty(parentpageId)) {
                parentView = this.getView().getView(parentpageId);
            }
            return parentView == null ? new PageCache(parentpageId) : parentView.getService(IPageCache.class);
        }
        return pageCache;
    }

    /**
     * Rejects a pick that duplicates or conflicts with existing item cells, then defers to the
     * template handler's dynCheck, which receives the cached data even when it is null.
     */
    private boolean duplicatCheck(String cellId, String value, String number) {
        DeclareResponseModel declareMode = TreeUtils.getCache(this.getPageCache(), "declareData",
                DeclareResponseModel.class);
        Map<String, String> data = TreeUtils.getCache(this.getPageCache(), "updata_cellid_save",
                Map.class);
        declareMode.getDynRowList();
        if (null != data && !duplicatCheckMap(data, value)) {
            return false;
        }
        return check_handler.dynCheck(data, cellId, number);
    }

    /**
     * Only item cells of these four tables count. An equal value is a duplicate; otherwise
     * isConflict compares the existing item with the new one, and the first hit shows its message
     * and returns false.
     */
    private boolean duplicatCheckMap(Map<String, String> map, String value) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if ((entry.getKey().startsWith("tccit_qysds_ext_dyn")
                    || entry.getKey().startsWith("tccit_nontax_summary_m")
                    || entry.getKey().startsWith("tccit_qysds_a201020_dyn1")
                    || entry.getKey().startsWith("tccit_qysds_a201020_dyn2"))
                    && entry.getKey().endsWith("item")) {
                if (entry.getValue().equals(value)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("已存在相同优惠项目，请重新选择", "TaxDeclarePlugin_10",
                                    "taxc-bdtaxr", new Object[0]));
                    return false;
                } else {
                    boolean conflict = isConflict(entry.getValue(), value);
                    if (conflict) {
                        this.getView().showErrorNotification(ResManager.loadKDString("已存在加计扣除优惠项目，请重新选择",
                                "TaxDeclarePlugin_11", "taxc-bdtaxr", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only when at least two ids are given and every one is in the fixed list; with two
     * arguments, both the existing and the new item must be in it.
     */
    private boolean isConflict(String... items) {
        List<String> conflicts = Lists.newArrayList(
                "1315279067611882499",
                "1315279067611882500",
                "1315279067611882497",
                "1315279067611882498");
        return items.length > 1 && conflicts.containsAll(Stream.of(items).collect(Collectors.toList()));
    }

    /**
     * 跳转到风险自查
     *
     * @param tctrcResultId
     */
    private void jumpToTctrcRisk(String tctrcResultId) {
        // Opens the risk form only when a show parameter can be built for the id.
        FormShowParameter param = TaxDeclarePluginService.jumpToTctrcRiskParam(tctrcResultId);
        if (param == null) {
            return;
        }
        this.getView().showForm(param);
    }

    /**
     * Control keys of the attachment panel and its container, used when showing and saving
     * attachments.
     */
    public String getAttachmentFieldName() {
        return ATTACHMENTPANELAP;
    }

    public String getAttachmentPanelName() {
        return "attachmentflex";
    }
}
