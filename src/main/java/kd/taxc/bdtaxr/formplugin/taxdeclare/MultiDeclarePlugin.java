package kd.taxc.bdtaxr.formplugin.taxdeclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.taxc.bdtaxr.business.constant.CheckFailTypeEnum;
import kd.taxc.bdtaxr.business.constant.TaxDeclareConstant;
import kd.taxc.bdtaxr.business.domain.CheckResultDto;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.SavetaxDeclareService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.BaseDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.ChangeDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.SavetaxDeclareServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.business.subplugin.declare.DeclareBizExtendHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.DeclareReportLockFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.service.DeclareReportLockService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.buttoncalculate.ButtonCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.buttoncalculate.service.ButtonCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.DeclareDynamicRowCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service.DeclareDynamicRowCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.DeclareReportSaveFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.DeclareReportTreeFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.declare.initparam.InitParamsService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.TaxDeclareSaveDataDto;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.declare.savecheck.TaxDeclareCheckFactory;
import kd.taxc.bdtaxr.common.refactor.declare.savecheck.TaxDeclareCheckHandler;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractTaxDeclarePluginNew;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DeclareDataCheckVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.LoadDeclareDataVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.MultiTctrcwarningVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.TctrcwarningVo;

import org.apache.commons.collections.CollectionUtils;

public class MultiDeclarePlugin extends AbstractTaxDeclarePluginNew {

    private static Log LOGGER = LogFactory.getLog(TaxDeclarePlugin.class);

    /**
     * Format pattern with a single %s placeholder, set by initRequestModel from the request; the
     * five cache keys below are all produced from it. Example: a uniKey of "K" gives "K_%s", so
     * cacheShowDataKey becomes "K_showData".
     */
    private String CACHE_BASE_KEY;
    /**
     * Parent-cache keys for this report's request, response, field types, template and show data.
     * They stay null until initRequestModel runs, which also stores them in the page cache under
     * "keyMap"; several methods read them back from there rather than from these fields.
     */
    private String cacheDeclareRequestKey;
    private String cacheDeclareResponseKey;
    private String cacheEntityFieldsKey;
    private String cacheHtmlTemplateKey;
    private String cacheShowDataKey;

    /**
     * Set once in initialize; every handler reads and writes its state through this cache.
     */
    private IPageCache pageCache;
    /**
     * Not set in initialize; afterCreateNewData, handleTemplate, rangeCalc, getTemplate,
     * changeDataBusiness and saveClick each reassign it from the parent view before using it.
     */
    private IPageCache parentPageCache;
    /**
     * Custom control that renders the sheet; it is passed into every LoadDeclareDataVo built here.
     */
    private CustomControl control;
    /**
     * Assigned from TaxDeclareCheckFactory immediately before each duplicatCheck call, because
     * duplicatCheck calls dynCheck on it directly.
     */
    private TaxDeclareCheckHandler check_handler;

    /**
     * Template-type extension services. Each is reassigned from its factory when it is needed, and
     * a null result means the template type has no such extension.
     */
    private DeclareReportTreeService declareReportTreeService;
    private DeclareReportSaveService declareReportSaveService;
    private DeclareReportHideService declareReportHideService;
    private DeclareReportLockService declareReportLockService;
    private DeclareReportCalculateService declareReportCalculateService;

    private TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
    /**
     * Static, so one save service instance is shared by every plugin instance.
     */
    private static SavetaxDeclareService savetaxDeclareService = new SavetaxDeclareServiceImpl();
    private BaseDataService baseDataService = new BaseDataServiceImpl();
    private ChangeDataService changeDataService = new ChangeDataServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        // Registers item-click handling for the toolbar with key "toolbarap".
        this.addItemClickListeners("toolbarap");
    }

    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    public String getAttachmentPanelName() {
        return "attachmentflex";
    }

    @Override
    public void initialize() {
        // Both the page cache and the custom control are captured here, before any event handler
        // runs, because all later methods use these fields.
        pageCache = this.getPageCache();
        control = (CustomControl)getControl(TaxDeclareConstant.CUSTOM_CONTROL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent cache must be captured before getRequestModel, because initRequestModel reads
        // the parent's cached request and writes the request and its key map back to it.
        parentPageCache = this.getView().getParentView().getPageCache();
        try {
            long t1 = System.currentTimeMillis();
            //初始化请求对象
            DeclareRequestModel requestModel = getRequestModel();
            long t2 = System.currentTimeMillis();
            // No request model means there is nothing to load, so the page stays empty.
            if (requestModel == null) {
                return;
            }

            // Copies the parent's cached field types, template, show data, response and remarks
            // into this page under fixed local names. A sheet opened under the same parent
            // therefore starts from the state the parent already holds.
            pageCache.put("entity_field_map", parentPageCache.get(cacheEntityFieldsKey));
            pageCache.put("htmlTemplate", parentPageCache.get(cacheHtmlTemplateKey));
            pageCache.put("showData", parentPageCache.get(cacheShowDataKey));
            pageCache.put("declareData", parentPageCache.get(cacheDeclareResponseKey));
            pageCache.put("remark_data", parentPageCache.get("remark_data"));

            // Manual cell edits that the parent passes down under "updata_cellid_parent" are
            // merged into this page's "updata_cellid" map, which saveClick later sends as the
            // changed cells. They are then removed from the parent so the same edits are not
            // merged twice.
            Map<String, String> parentUpdataCellMap = TreeUtils.getCache(parentPageCache, "updata_cellid_parent", Map.class);
            if (parentUpdataCellMap != null && !parentUpdataCellMap.isEmpty()) {
                Map<String, String> updataCellMap = TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
                if (updataCellMap != null) {
                    updataCellMap.putAll(parentUpdataCellMap);
                    TreeUtils.putCache(pageCache, "updata_cellid", updataCellMap);
                } else {
                    TreeUtils.putCache(pageCache, "updata_cellid", parentUpdataCellMap);
                }
                TreeUtils.removeCache(parentPageCache, "updata_cellid_parent");
            }
            Map<String, String> showData = TreeUtils.getCache(pageCache, "showData", Map.class);
            TemplateVo template = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
            DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            long t3 = System.currentTimeMillis();
            // Field types start empty and are filled from
            // DeclareReportHelpService.getEntityFields, either inside the reload branch or after
            // the tree is loaded.
            Map<String, EntityField> typeMap = null;
            long t4 = System.currentTimeMillis();
            LOGGER.info("初始化参数耗时：{}", t2 - t1);
            LOGGER.info("加载树耗时：{}", t3 - t2);
            LOGGER.info("查数据类型耗时：{}", t4 - t3);
            // A full reload happens when the request asks for recalculation, when there is no
            // cached show data, or when the custom event is "cancel". Otherwise the show data,
            // template and response copied from the parent cache are reused as they are.
            if (requestModel.getRefresh() || showData == null || showData.size() == 0 || "cancel".equals(requestModel.getCustomEvent())) {
                // queryData stores the response under "declareData" in this page and in the parent
                // under cacheDeclareResponseKey.
                responseModel = queryData(requestModel, typeMap);

                // 检查返回数据
                TaxDeclarePluginService.checkResponse(requestModel, responseModel);
                // The raw result data is serialized into whichever cache getCache selects; that is
                // the root or parent page's cache when the custom parameter "ParentCache" is
                // "true".
                getCache().put("resultData", SerializationUtils.toJsonString(responseModel.getData()));
                // A null data map becomes an empty map, so the later show-data conversion still
                // gets a map to work on.
                showData = responseModel.getData() == null ? new HashMap<>(0) : responseModel.getData();
                baseDataService.queryBaseDataMulti(showData, responseModel.getData(), responseModel.getDynRowList(), requestModel, responseModel.getAllFormulas().getCelltypeFormulas());
                if (typeMap == null) {
                    typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
                }
                // Converts the data through the GET_DECLARE_SHOW_DATA service using cell-type
                // formulas and field types. A null result stops loading with an error notification
                // before any template work.
                showData = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{showData, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});
                if (showData == null) {
                    this.getView().showErrorNotification("data error！");
                    return;
                }

                // Only the reload path rebuilds the template; handleTemplate also writes it to
                // this page and the parent.
                template = handleTemplate(requestModel, showData, template, responseModel, typeMap);
            }
            //加载数据看板
            this.declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
            // The data board is computed only when the template type has a calculate extension.
            // The result is kept under "dataBoardResult", where loadPageMulti picks it up.
            if(this.declareReportCalculateService != null){
                List<BorderCardVo> dataBoardResult = this.declareReportCalculateService.getDeclareTaxDataBoard(requestModel, responseModel, showData);
                if (!CollectionUtils.isEmpty(dataBoardResult)) {
                    TreeUtils.putCache(pageCache, "dataBoardResult", dataBoardResult);
                }
            }

            // The base-data query runs again here, after the data board, on both the reload and
            // the cached path.
            baseDataService.queryBaseDataMulti(showData, responseModel.getData(), responseModel.getDynRowList(), requestModel, responseModel.getAllFormulas().getCelltypeFormulas());
            Map<String, Object> treeData = null;
            //根据数据加载当前模板的树
            this.declareReportTreeService = DeclareReportTreeFactory.createHandler(requestModel.getTemplateType());
            // The tree is built from the current show data, using the "sheetname" custom parameter
            // of this view and "datatype" from the parent view.
            if (this.declareReportTreeService != null) {
                treeData = this.declareReportTreeService.loadTreeByCurrentData(requestModel, responseModel, (String) this.getView().getFormShowParameter().getCustomParam("sheetname"), (String) getParentViewCustomParam("datatype"), showData);
                TreeUtils.putCache(pageCache, "treeData", treeData);
            }

            if (typeMap == null) {
                typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
            }

            // The template must be non-null here. On the cached path it comes from the parent's
            // htmlTemplate copy.
            List<Map<String, String>> checkFormulaList = DeclareReportHelpService.doCheckFormula(requestModel, responseModel, template.getShowItems(), showData, typeMap);
            TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
            List<MultiTctrcwarningVo> multiRiskResult = null;
            // A failure fetching the multi-entity risk results is only logged and leaves the list
            // null. A failure in getRiskResult above is not caught.
            try {
                multiRiskResult = TaxDeclarePluginService.getMultiRiskResult(requestModel);
            } catch (Exception e1) {
                LOGGER.error("获取税务风控结果异常：" + e1.getMessage(), e1);
            }
            TreeUtils.putCache(pageCache, "riskResultMap", riskResultMap);
            // Only the "read" operation stores risk items, combining the formula check results
            // with the risk warnings.
            if ("read".equals(requestModel.getOperation())) {
                // 保存风险结果
                savetaxDeclareService.saveRiskItem(String.valueOf(requestModel.getId()), checkFormulaList, riskResultMap.getTctrcwarning(), 2);
            }
            // Field types, show data and dynamic rows are written to both caches. Other sheets
            // under the same parent, and later calls on this page, then start from the same
            // values.
            TreeUtils.putCache(pageCache, "entity_field_map", typeMap);
            TreeUtils.putCache(parentPageCache, cacheEntityFieldsKey, typeMap);
            TreeUtils.putCache(pageCache, "showData", showData);
            TreeUtils.putCache(parentPageCache, cacheShowDataKey, showData);
            TreeUtils.putCache(parentPageCache, "dynRowList", responseModel.getDynRowList());

            // loadPageMulti adds the current sheet id and the cached data board before rendering.
            LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(showData, checkFormulaList, riskResultMap, requestModel, responseModel, template, control, treeData, typeMap, multiRiskResult);
            loadPageMulti(loadDeclareDataVo);
            // 显示附件
            DeclareTable declareTable = MultiTableEnum.getDeclareTable(requestModel.getModelId());
            // Attachments are loaded for the main table of the model's declare table, keyed by the
            // response id.
            showAttachment(declareTable.getMainTable(),
                    responseModel.getId().toString(),
                    requestModel.getOperation(),
                    requestModel.getTemplateType());
            // Without a parent view nothing is pushed up. Otherwise the parent gets the show data
            // as JSON and a client callback named after the current sheet id, or "0" when none is
            // cached. sendFormAction then flushes the parent's queued actions to the client.
            if (null != this.getView().getParentView()) {
                this.getView().getParentView().getPageCache().put("showData", SerializationUtils.toJsonString(showData));
                this.getView().getParentView().addClientCallBack(null == this.getPageCache().get("sheetid")?"0":this.getPageCache().get("sheetid"), 0);
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } catch (KDBizException ex) {
            // Business exceptions, such as a missing template or missing request parameters from
            // initRequestModel, are shown on the parent view. Other exceptions propagate.
            LOGGER.error(ex.getMessage());
            this.getView().getParentView().showErrorNotification(ex.getMessage());
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }

    @SuppressWarnings("unchecked")
    private void loadPageMulti(LoadDeclareDataVo loadDeclareDataVo) {
        // A null value object is ignored, so callers may pass through an absent result.
        if (loadDeclareDataVo == null) {
            return;
        }
        // The sheet id comes from "sheetid", which the "selectSheet" event sets.
        String currentSheetId = pageCache.get("sheetid");
        loadDeclareDataVo.setCurrentSheetId(currentSheetId);


        // 加载数据看板结果至页面
        List<BorderCardVo> borderCardVoList = TreeUtils.getCache(pageCache, "dataBoardResult", List.class);
        if (!CollectionUtils.isEmpty(borderCardVoList)) {
            loadDeclareDataVo.setBorderCardVoList(borderCardVoList);
        }
        TaxDeclarePluginService.loadPageMulti(loadDeclareDataVo);
    }

    /**
     * 处理模版
     *
     * @param requestModel
     * @param showData
     * @param template
     * @param responseModel
     * @param typeMap
     * @return
     */
    private TemplateVo handleTemplate(DeclareRequestModel requestModel, Map<String, String> showData, TemplateVo template, DeclareResponseModel responseModel, Map<String, EntityField> typeMap) {
        //行隐藏设置
        List<String> hideRows = null;
        // Each hide or lock setting stays null when the template type has no matching extension;
        // GetTemplateVo receives those nulls as they are.
        Map<String, List<Integer>> hideRowByRowNum = null;
        //列隐藏设置
        List<String> hideCols = null;
        // 批注显示处理
        List<String> hideModificationNotes = null;
        // 需要隐藏的sheet页处理
        List<String> hideSheets = null;
        //实例化隐藏类
        this.declareReportHideService = DeclareReportHideFactory.createHandler(requestModel.getTemplateType());
        //如果有隐藏行隐藏列的增强类则执行对应方法
        if (this.declareReportHideService != null) {
            // Rows hidden by the dynamic row list are combined with rows hidden by request model.
            // A new list is created only when the first call returned null, so otherwise the list
            // returned by the extension is extended in place.
            hideRows = this.declareReportHideService.hideRow(responseModel.getDynRowList());
            hideRowByRowNum = this.declareReportHideService.hideRowByRowNum(requestModel);
            hideCols = this.declareReportHideService.hideCol(requestModel);
            List<String> hideRowsByRequestModel = this.declareReportHideService.hideRowByRequestModel(requestModel);
            if(CollectionUtils.isNotEmpty(hideRowsByRequestModel)){
                if(hideRows == null) {
                    hideRows = new ArrayList<>(hideRowsByRequestModel.size());
                }
                hideRows.addAll(hideRowsByRequestModel);
            }
            hideModificationNotes = this.declareReportHideService.hideModificationNotes();
            hideSheets = declareReportHideService.hideSheets(requestModel);
        }
        List<String> lockCellKeys = null;
        // A lock extension returns the keys of cells that must not be edited, based on the
        // request, the response and the show data.
        this.declareReportLockService = DeclareReportLockFactory.createHandler(requestModel.getTemplateType());
        if(this.declareReportLockService != null){
            lockCellKeys = this.declareReportLockService.lockCells(requestModel, responseModel, showData);
        }
        //模版相关设置
        GetTemplateVo getTemplateVo = new GetTemplateVo(requestModel, responseModel, hideRows, hideRowByRowNum, hideCols, hideModificationNotes, hideSheets, lockCellKeys);
        // getTemplate parses a fresh template on each call. parseTemplateByCurrentData then
        // adjusts it for the current data and field types.
        TemplateVo newTemplate = getTemplate(getTemplateVo);
        newTemplate = DeclareReportHelpService.parseTemplateByCurrentData(newTemplate, requestModel, responseModel, typeMap, showData);

        // Only the template markup, dynamic rows, show items and sheet names are copied onto the
        // cached TemplateVo, so any other fields it has are kept. A new TemplateVo is made when
        // nothing was cached.
        if (template == null) {
            template = new TemplateVo();
        }
        template.setTemplate(newTemplate.getTemplate());
        template.setDynamicRow(newTemplate.getDynamicRow());
        template.setShowItems(newTemplate.getShowItems());
        template.setSheetIdNames(newTemplate.getSheetIdNames());
        parentPageCache = this.getView().getParentView().getPageCache();
        // The "keyMap" entry must already exist; initRequestModel writes it, and the parent copy
        // is stored under its "cacheHtmlTemplateKey".
        Map<String, String> keyMap = TreeUtils.getCache(pageCache, "keyMap", Map.class);
        TreeUtils.putCache(pageCache, "htmlTemplate", template);
        TreeUtils.putCache(parentPageCache, keyMap.get("cacheHtmlTemplateKey"), template);
        return template;
    }

    private Object getParentViewCustomParam(String key) {
        // Returns null when the view has no parent, so callers pass null into the tree service in
        // that case.
        if(this.getView().getParentView() != null) {
            return this.getView().getParentView().getFormShowParameter().getCustomParam(key);
        }
        return null ;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void customEvent(CustomEventArgs e) {
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        // The event arguments arrive as a JSON object, and each event branch reads its own keys
        // from the parsed map.
        Map<String, Object> argsMap = (Map<String, Object>) SerializationUtils.fromJsonString(args, HashMap.class);
        DeclareRequestModel requestModel = getRequestModel();

        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);
        // Every branch needs the cached response and show data. When either is missing, the user
        // is asked to refresh and nothing else runs.
        if (responseModel == null || showAllMap == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("缓存数据为空，请刷新页面重置！", "MultiDeclarePlugin_0", "taxc-bdtaxr", new Object[0]));
            return;
        }

        // Field types are rebuilt on each event from the current dynamic rows, because added or
        // deleted rows change the set of cell keys.
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
        // getCurrentMap may load data from the cache or the database when "updata_cellid_save" is
        // absent.
        Map<String, String> currentMap = getCurrentMap();

        if ("changeData".equals(eventName)) {
            String cellKey = (String) argsMap.getOrDefault("cellKey", "");
            // Percentage cells send keys and values with a "%" sign, which is stripped before
            // validation. Example: key "X%" with value "12.5%" becomes key "X" with value "12.5".
            if (cellKey.endsWith("%")) {
                // 百分比转换回来
                argsMap.put("cellKey", cellKey.replace("%", ""));
                String value = (String) argsMap.get("value");
                argsMap.put("value", value.replace("%", ""));
            }

            Map<String, FormulaVo> celltypeFormulas = null;
            if (responseModel != null && responseModel.getAllFormulas() != null) {
                celltypeFormulas = responseModel.getAllFormulas().getCelltypeFormulas();
            }
            // The CHECK_DECLARE_DATA service returns a message for an invalid value. A non-empty
            // message stops the edit before anything is cached.
            String msg = (String) DeclareServiceEnum.getMethod(DeclareServiceEnum.CHECK_DECLARE_DATA, new Object[]{argsMap, celltypeFormulas, typeMap});
            if (!StringUtils.isEmpty(msg)) {
                this.getView().showErrorNotification(msg);
                return;
            }
            IFormView parentView = this.getView().getParentView();
            // The parent's save button stays disabled until changeDataBusiness finishes
            // recalculating and enables it again.
            if (parentView != null) {
                parentView.setEnable(false, new String[]{"save"});
                this.getView().sendFormAction(parentView);
            }
            // Edits accumulate in "changeDataParams" keyed by cell until the callback runs. Two
            // edits of the same cell keep only the later value.
            Map<String, String> argsMap1 = TreeUtils.getCache(pageCache, "changeDataParams", Map.class);
            if (argsMap1 == null) {
                argsMap1 = new HashMap<>(1);
            }
            argsMap1.put(argsMap.get("cellKey").toString(), argsMap.get("value").toString());
            TreeUtils.putCache(pageCache, "changeDataParams", argsMap1);
            // The recalculation itself is deferred to clientCallBack "changeDataFunc", which reads
            // the queued map back.
            this.getView().addClientCallBack("changeDataFunc");
        } else if ("showAddRemark".equals(eventName)) {
            // 添加批注
            showAddRemark(argsMap.get("cellKey").toString());
        } else if ("detail".equals(eventName)) {
            // 查看公式明细
            showDetail(argsMap, requestModel);
        } else if ("selectSheet".equals(eventName)) {
            // The chosen sheet is redrawn from cached data, with no formula checks, risk results
            // or tree.
            pageCache.put("sheetid", argsMap.get("data").toString());

            TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
            LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(showAllMap, null, null, requestModel, responseModel, templateMap, control, null, typeMap);
            loadPageMulti(loadDeclareDataVo);
            if (null != this.getView().getParentView()) {
                // Rebuilds the parent's request key in the same form as the "sdsjt" pattern of
                // initRequestModel: org id, both period bounds, tax system and account set type
                // joined with no separators, plus "_declareRequest". The cached request is tagged
                // with this event name; when it is absent, null is written back under that key.
                String cacheKey = requestModel.getOrgId()+requestModel.getSkssqq()+requestModel.getSkssqz() + (String) requestModel.getBusinessMap().get("taxsystem") + (String) requestModel.getBusinessMap().get("accountsettype") + "_declareRequest";
                DeclareRequestModel cache = TreeUtils.getCache(this.getView().getParentView().getPageCache(), cacheKey, DeclareRequestModel.class);
                if(cache != null){
                    cache.setCustomEvent(eventName);
                }
                TreeUtils.putCache(this.getView().getParentView().getPageCache(), cacheKey, cache);
                // The parent receives a client callback named after the selected sheet id.
                this.getView().getParentView().addClientCallBack(argsMap.get("data").toString());
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else if (("showBaseData").equals(eventName)) {
            // The formula name is resolved against the current data into a JSON array. The first
            // element's "val" is the base-data entity id, so an empty array fails here.
            Map<String, String> map = (Map<String, String>) argsMap.get("formulaVo");
            String cellId = map.get("formulaKey");
            String value = null == argsMap.get("value") ? "" : argsMap.get("value").toString();
            String formulaName = map.get("formulaName");
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaKey(cellId);
            formulaVo.setFormulaName(formulaName);
            formulaName = DeclareReportHelpService.getFormulaNameByCurrentData(showAllMap, requestModel.getBusinessMap(), typeMap, responseModel.getDynRowList(), formulaVo);
            JSONArray jsonArray = JSONArray.parseArray(formulaName);
            JSONObject o = (JSONObject)jsonArray.get(0);
            // The cell's previous value and the resolved formula are cached. closedCallBack reads
            // them when the selection list returns.
            Map<String,String> baseDataCache = new HashMap<>(1);
            baseDataCache.put(cellId,value);
            TreeUtils.putCache(pageCache, "baseDataCache",baseDataCache);
            TreeUtils.putCache(pageCache, "baseDataFormula",formulaName);
            String entityId = o.getString("val");
            // The value of a fixed cell in the current data is passed to the list as minCompany.
            String minCompany = currentMap.get("tccit_qysds_zb#1#xxwlqy");
            // For cells whose key starts with "tccit_qysds_ext_dyn" and that already hold a value,
            // or whose "amount" companion does, the user must confirm first. remindChange stores
            // the parameters, and the list opens from confirmCallBack with a null formula name.
            if(cellId.startsWith("tccit_qysds_ext_dyn")){
                String beforeValue = currentMap.get(cellId);
                String amountCellId = cellId + "amount";
                String beforeAmountValue = currentMap.get(amountCellId);
                if(TaxDeclarePluginService.StringValueExist(beforeValue) || TaxDeclarePluginService.StringValueExist(beforeAmountValue)){
                    Map<String, String> baseParamMap = new HashMap<>();
                    baseParamMap.put("cellId", cellId);
                    baseParamMap.put("entityId", entityId);
                    baseParamMap.put("minCompany", minCompany);
                    remindChange(baseParamMap);
                }else{
                    showBaseData(cellId, entityId ,minCompany, formulaName);
                }
            }else{
                showBaseData(cellId, entityId ,minCompany, formulaName);
            }


        } else if ("datahref".equals(eventName)) {
            // The hyperlink definition is resolved against current data, replaced in the
            // arguments, and then dispatched by hyperLinkClick.
            String hrefpara = argsMap.get("hrefData").toString();
            String cellid = argsMap.get("cellKey").toString();
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaKey(cellid);
            formulaVo.setFormulaName(hrefpara);
            hrefpara = DeclareReportHelpService.getFormulaNameByCurrentData(showAllMap, requestModel.getBusinessMap(), typeMap, responseModel.getDynRowList(), formulaVo);
            argsMap.put("hrefData", hrefpara);
            hyperLinkClick(argsMap, requestModel);
        } else if ("addRow".equals(eventName)) {
            // handleAddDynamicRow returns the keys of cells affected by the new row.
            // afterChangeData then rebuilds the view state around them.
            String dynamicRowNo = (String) argsMap.get("data");
            Map<String, String> golVariableKeyMap = handleAddDynamicRow(dynamicRowNo, null);
            LoadDeclareDataVo loadDeclareDataVo = afterChangeData(golVariableKeyMap);
            loadPageMulti(loadDeclareDataVo);

        } else if ("delRow".equals(eventName)
                && argsMap.get("data") != null) {
            // Each entry describes one cell of the row being deleted. The first entry supplies the
            // area number and the cell key that deleteRowBusiness uses.
            ArrayList<Map<String, String>> cellsData = (ArrayList<Map<String, String>>) argsMap.get("data");
            Map<String, String> golVariableKeyMap = new HashMap<>();

            //处理动态区域联动
            DeclareDynamicRowCalculateService declareDynamicRowCalculateService = DeclareDynamicRowCalculateFactory.createHandler(requestModel.getTemplateType());
            // Before the row is removed, the template-type extension may add, delete or change
            // linked rows, and the affected keys are collected as well.
            if (declareDynamicRowCalculateService != null) {
                DeclareDynamicRowCalculateServiceResult declareDynamicRowCalculateServiceResult = declareDynamicRowCalculateService.dynamicRowCalculateAfterDelRow(cellsData, requestModel, responseModel, this);
                if (declareDynamicRowCalculateServiceResult != null) {
                    //处理新增行
                    Map<String, List<Map<String, String>>> dynRowForAdd = declareDynamicRowCalculateServiceResult.getDynRowForAdd();
                    //处理删除行
                    Map<String, List<Integer>> dynRowCellListForDel = declareDynamicRowCalculateServiceResult.getDynRowCellListForDel();
                    //处理修改单元格
                    Map<String, String> changeCells = declareDynamicRowCalculateServiceResult.getChangeCells();
                    doDeclareReportDynAreaAssociationService(dynRowForAdd, dynRowCellListForDel, changeCells, golVariableKeyMap);
                }
            }

            //处理删除行
            requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
            // Request, response and field types are re-read because the extension work above may
            // have rewritten "declareData" and changed the dynamic rows.
            responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
            deleteRowBusiness(requestModel, responseModel, cellsData, getCurrentMap(), typeMap, golVariableKeyMap);
            LoadDeclareDataVo loadDeclareDataVo = afterChangeData(golVariableKeyMap);
            loadPageMulti(loadDeclareDataVo);
        } else if ("jumptotctrcrisk".equals(eventName)) {
            String tctrcResultId = (String) argsMap.get("data");
            jumpToTctrcRisk(tctrcResultId);
        } else if ("dynButtonClick".equals(eventName)) {
            // The raw arguments are cached under "CUSTOMARGS" before the button service runs,
            // which receives this plugin. The factory result is called without a null check.
            TreeUtils.putCache(pageCache, "CUSTOMARGS", argsMap);
            ButtonCalculateService buttonCalculateService = ButtonCalculateFactory.createHandler(requestModel.getTemplateType());
            CheckResultDto checkResult = buttonCalculateService.checkButtonCalculate(requestModel, responseModel, this);
            if (checkResult.isCheckSuccess()) {
                Map<String, String> resultMap = buttonCalculateService.buttonCalculate(requestModel, responseModel, this);
                TreeUtils.putCache(pageCache, "changeDataParams", resultMap);
                this.getView().addClientCallBack("changeDataFunc");
            } else if (CheckFailTypeEnum.SHOW_CONFIRM == checkResult.getFailType()) {
                // Confirm-type failures ask the user first. A Yes answer reaches confirmCallBack
                // under "buttonCalculateCheck", which runs the calculation there.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("buttonCalculateCheck", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiDeclarePlugin_5", "taxc-bdtaxr", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MultiDeclarePlugin_6", "taxc-bdtaxr", new Object[0]));
                this.getView().showConfirm(checkResult.getFailMessage(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            } else if (CheckFailTypeEnum.SHOW_ALERT == checkResult.getFailType()) {
                // Alert-type failures either end with an error when failIsFinish is set, or show a
                // tip and calculate anyway, queuing the result like a normal edit.
                if (checkResult.isFailIsFinish()) {
                    this.getView().showErrorNotification(checkResult.getFailMessage());
                } else {
                    this.getView().showTipNotification(checkResult.getFailMessage());
                    Map<String, String> resultMap = buttonCalculateService.buttonCalculate(requestModel, responseModel, this);
                    TreeUtils.putCache(pageCache, "changeDataParams", resultMap);
                    this.getView().addClientCallBack("changeDataFunc");
                }
            }
        }else if(("showBaseDataDetail").equals(eventName)){
            // Opens the base-data detail only when the resolved formula array is non-empty and its
            // first element has "isshowdetail" equal to "true".
            Map<String, String> map = (Map<String, String>) argsMap.get("formulaVo");
            String cellId = map.get("formulaKey");
            String formulaName = map.get("formulaName");
            FormulaVo formulaVo = new FormulaVo();
            formulaVo.setFormulaKey(cellId);
            formulaVo.setFormulaName(formulaName);
            formulaName = DeclareReportHelpService.getFormulaNameByCurrentData(showAllMap, requestModel.getBusinessMap(), typeMap, responseModel.getDynRowList(), formulaVo);
            JSONArray jsonArray = JSONArray.parseArray(formulaName);
            if(jsonArray != null && jsonArray.size() > 0) {
                JSONObject o = (JSONObject) jsonArray.get(0);
                boolean isshowdetail = ("true").equals(o.getString("isshowdetail"));
                if (isshowdetail) {
                    String entityId = o.getString("val");
                    showBaseDataDetail(cellId, entityId, formulaName);
                }
            }
        }

    }

        /**
         * 打开查看基础资料明细页面
         * @param cellId
         * @param entityId
         * @param formulaName
         */
        private void showBaseDataDetail(String cellId,String entityId,String formulaName){
            // The close callback id "showBaseDataDetail" also starts with "showBaseData", so
            // closedCallBack routes its return through the base-data selection branch.
            CloseCallBack closeCallBack = new CloseCallBack(this, "showBaseDataDetail");
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            BillShowParameter showParameter = TaxDeclarePluginService.setBaseDataDetail(cellId, entityId, customParams, closeCallBack, formulaName);
            showParameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
            Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);
            // When the cell already holds a value, the first id parsed from it by
            // getBaseDataIdList opens as the detail record.
            if(showAllMap != null) {
                String value = showAllMap.get(cellId);
                if (StringUtil.isNotEmpty(value)) {
                    List<Long> selectedIds = TemplateShowUtils.getBaseDataIdList(value);
                    if (CollectionUtils.isNotEmpty(selectedIds)) {
                        showParameter.setPkId(selectedIds.get(0));
                    }
                }
            }
            this.getView().showForm(showParameter);
        }

    @SuppressWarnings("unchecked")
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Applies the edits queued in "changeDataParams" by customEvent, confirmCallBack or a
        // button calculation; a missing map means there is nothing to apply.
        if ("changeDataFunc".equals(e.getName())) {
            Map<String, String> argsMap1 = TreeUtils.getCache(pageCache, "changeDataParams", Map.class);
            if (argsMap1 != null) {
                changeDataBusiness(argsMap1);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnObj = event.getReturnData();
        // A returned remark is stored per cell through changeRemark.
        if (returnObj != null && "bdtaxr_declare_remark".equals(event.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) returnObj;
            String cellId = (String) returnData.get("cellid");
            String remark = (String) returnData.get("remark");
            changeRemark(cellId, remark);
        } else if(event.getActionId().startsWith("showBaseData") && returnObj != null){
            ListSelectedRowCollection returnList = (ListSelectedRowCollection) returnObj;
            if(!returnList.isEmpty()){
                // Selections above 100 rows are refused with an error and nothing is written.
                if(returnList.size() > 100){
                    this.getView().showErrorNotification(ResManager.loadKDString("多选基础资料最大选择行数100行。", "MultiDeclarePlugin_10", "taxc-bdtaxr", new Object[0]));
                    return;
                }
                String value ="";
                String number="";
                // "baseDataCache" holds the single cell-to-previous-value entry written by
                // customEvent. The loop leaves cellId and beforeValue set to it and collects that
                // cell's dependent keys. The entry must exist, because the loop dereferences the
                // map.
                Map<String,String> dataMap = TreeUtils.getCache(pageCache, "baseDataCache",Map.class);
                DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
                DeclareResponseModel   responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
                Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
                Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);
                Map<String, Map<String, String>> vriableKeysCollectionMap = responseModel.getVariableKeys();
                Map<String, String> varibleKeyList = new HashMap<>(1);
                String cellId="";
                String beforeValue="";
                for(Map.Entry entry:dataMap.entrySet()){
                    cellId = entry.getKey().toString();
                    beforeValue = entry.getValue().toString();
                    if (vriableKeysCollectionMap.get(cellId) != null) {
                        varibleKeyList.putAll(vriableKeysCollectionMap.get(cellId));
                    }
                }
                // The first element of the cached formula JSON holds the "multiselect" and
                // "quickaddnew" flags; a missing formula leaves both false.
                String baseDataFormula = TreeUtils.getCache(pageCache, "baseDataFormula",String.class);
                JSONArray jsonArray = JSONArray.parseArray(baseDataFormula);
                JSONObject o = jsonArray!=null?(JSONObject)jsonArray.get(0):null;
                boolean multiSelect = "true".equals(o!=null?o.getString("multiselect"):null);
                // 行快速填充新增标识
                boolean quickAddNew = "true".equals(o!=null?o.getString("quickaddnew"):null);

                // 配置成可多选,则不新增动态行
                // 动态区域维度行快速填充新增,添加个动态行
                if(!(checkIsDynCell(cellId) && !multiSelect && quickAddNew && returnList.size() > 1)){
                    value = returnList.stream().map(row -> row.getPrimaryKeyValue().toString()).collect(Collectors.joining("、"));
                    number = returnList.stream().map(row -> row.getNumber()).collect(Collectors.joining("、"));
                } else{
                    // 动态区域维度行快速填充新增
                    //当前增加的第一行
                    ListSelectedRow firstListSelectedRow = (ListSelectedRow)returnList.get(0);
                    // The first picked row goes into the clicked cell, and it is removed from the
                    // list so the remaining rows each get a new dynamic row.
                    number = firstListSelectedRow.getNumber();
                    value = firstListSelectedRow.getPrimaryKeyValue().toString();
                    returnList.remove(0);
                    Map<String, String> golVariableKeyMap = new HashMap<>();
                    // Example: clicked cell "A#3#B" splits into "A", "3" and "B". newCellId is the
                    // row-free key "A#B", which addRowBusiness matches through its originCellKey,
                    // and the area is "A#1".
                    String[] splits = cellId.split("#");
                    check_handler = TaxDeclareCheckFactory.createHandler(requestModel.getTemplateType());
                    for(ListSelectedRow listSelectedRow:returnList){
                        String newCellId =  splits[0]+ "#" + splits[2];
                        String dynamicRowNo =  splits[0]+ "#1";
                        String dynBaseDataValue = listSelectedRow.getPrimaryKeyValue().toString();
                        String dynBaseDataNumber = listSelectedRow.getNumber();
                        TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
                        // Predicts the key the new row's cell will get, so the duplicate check
                        // sees the value against that future cell.
                        String newDynBaseDataCellId = getDynBaseDataCellId(templateMap, dynamicRowNo, splits);
                        // A duplicate row is skipped after duplicatCheck has shown its
                        // notification; the other picked rows are still added.
                        if(duplicatCheck(newDynBaseDataCellId,dynBaseDataValue,dynBaseDataNumber)){
                            Map<String, String> addRowData = new HashMap<>();
                            addRowData.put(newCellId, dynBaseDataValue);
                            golVariableKeyMap.putAll(handleAddDynamicRow(dynamicRowNo,addRowData));
                        }
                    }
                    // Keys affected by the added rows are merged so afterChangeData refreshes them
                    // too.
                    varibleKeyList.putAll(golVariableKeyMap);
                }

                // Nothing is recalculated when the clicked cell keeps its previous value.
                if(!value.equals(beforeValue)){
                    Map<String, String> currentMap = getCurrentMap();
                    // A duplicate in the clicked cell returns here without recalculating; any rows
                    // added above stay in the cache.
                    check_handler = TaxDeclareCheckFactory.createHandler(requestModel.getTemplateType());
                    //动态区域维度行获取基础资料时先校验重复，如果有重复项则取消获取基础资料。
                    if(!duplicatCheck(cellId,value,number)){
                        return;
                    }
                    // The new value replaces the cached previous value. changCellMap then converts
                    // it and records it in "updata_cellid" as a manual change.
                    dataMap.put(cellId,value);
                    Map<String, String> changCellMap = changCellMap(dataMap, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap);
                    currentMap.putAll(changCellMap);

                    // Recalculates the dependent cells, lets the dynamic-row extension react to
                    // the converted change, then rebuilds and renders.
                    changeData(currentMap, responseModel, requestModel, varibleKeyList, typeMap);
                    //处理动态区域联动
                    DeclareDynamicRowCalculateService declareDynamicRowCalculateService = DeclareDynamicRowCalculateFactory.createHandler(requestModel.getTemplateType());
                    if (declareDynamicRowCalculateService != null) {
                        DeclareDynamicRowCalculateServiceResult declareDynamicRowCalculateServiceResult = declareDynamicRowCalculateService.dynamicRowCalculate(changCellMap, requestModel, responseModel, this);
                        if (declareDynamicRowCalculateServiceResult != null) {
                            Map<String, List<Map<String, String>>> dynRowForAdd = declareDynamicRowCalculateServiceResult.getDynRowForAdd();
                            Map<String, List<Integer>> dynRowCellListForDel = declareDynamicRowCalculateServiceResult.getDynRowCellListForDel();
                            Map<String, String> dynChangeCellMap = declareDynamicRowCalculateServiceResult.getChangeCells();
                            doDeclareReportDynAreaAssociationService(dynRowForAdd, dynRowCellListForDel, dynChangeCellMap, varibleKeyList);
                        }
                    }
                    LoadDeclareDataVo loadDeclareDataVo = afterChangeData(varibleKeyList);
                    loadPageMulti(loadDeclareDataVo);
                }
            }
        } else if (returnObj != null && "cell_click_popup".equals(event.getActionId())) {
            // The popup returns the cell id and an adjusted sum under "adjustsumamout". It is
            // applied at once through changeDataBusiness rather than queued, and only when it
            // differs from the current value.
            Map<String, Object> returnData = (Map<String, Object>) returnObj;
            String cellId = (String) returnData.get("cellid");
            String value = (String) returnData.get("adjustsumamout");
            Map<String, String> currentMap = getCurrentMap();
            if (currentMap == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("缓存数据为空，请刷新页面重置！", "MultiDeclarePlugin_0", "taxc-bdtaxr", new Object[0]));
                return;
            }

            String oldValue = currentMap.get(cellId);
            if (!value.equals(oldValue)) {

                Map<String, String> changeCellMap = new HashMap<>(1);
                changeCellMap.put(cellId, value);

                changeDataBusiness(changeCellMap);
            }
        }

    }

    /**
     * Returns null for keys with fewer than three '#' parts or when no template is cached.
     * Example: splits "A","3","B" with four template rows in area "A#1" gives "A#5#B".
     */
    private static String getDynBaseDataCellId(TemplateVo templateMap,String dynamicRowNo,String[] splits) {
        if(splits.length < 3){
            return null;
        }
        String newDynBaseDataCellId = null;
        if(templateMap != null){
            Map<String, List<List<Cell>>> dynRow = templateMap.getDynamicRow();
            List<List<Cell>> lists = dynRow.get(dynamicRowNo);
            int newIndex =lists.size()+1;
            newDynBaseDataCellId = splits[0] + "#" + newIndex+ "#" + splits[2];
        }
        return newDynBaseDataCellId;
    }

    /**
     * 修改批注
     *
     * @param cellId
     * @param remark
     */
    private void changeRemark(String cellId, String remark) {

        Map<String, String> remarkMap = TreeUtils.getCache(pageCache, "remark_data", Map.class);
        if (remarkMap == null) {
            remarkMap = new HashMap<>(16);
        }
        // An empty cell id or remark leaves the stored remark unchanged, so a remark cannot be
        // cleared through this path.
        if (StringUtils.isNotEmpty(cellId) && StringUtils.isNotEmpty(remark)) {
            remarkMap.put(cellId, remark);
            TreeUtils.putCache(pageCache, "remark_data", remarkMap);
        }
    }

    /**
     * 修改批注
     *
     * @param remark
     */
    private void changeRemark(Map<String, String> remark) {

        // Merges several remarks at once; a null or empty map leaves the cache untouched.
        Map<String, String> remarkMap = TreeUtils.getCache(pageCache, "remark_data", Map.class);
        if (remarkMap == null) {
            remarkMap = new HashMap<>(16);
        }
        if (!ObjectUtils.isEmpty(remark)) {
            remarkMap.putAll(remark);
            TreeUtils.putCache(pageCache, "remark_data", remarkMap);
        }
    }


    /**
     * 前端修改后刷新时执行
     *
     * @param changeCellMap
     */

    private void changeDataBusiness(Map<String, String> changeCellMap) {
        // Reads request, response, field types and key map from the cache; the request and
        // response must be cached and keyMap written by initRequestModel.
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
        Map<String, String> keyMap = TreeUtils.getCache(pageCache, "keyMap", Map.class);
        Map<String, String> currentMap = getCurrentMap();

        // The response's variable keys map each cell to the cells that depend on it. The union for
        // all changed cells becomes the set to recalculate.
        Map<String, Map<String, String>> vriableKeysCollectionMap = responseModel.getVariableKeys();
        Map<String, String> varibleKeyList = new HashMap<>(1);
        Map<String, String> changeData = new HashMap<>(changeCellMap.size());

        for (Map.Entry argsMap : changeCellMap.entrySet()) {
            String cellId = argsMap.getKey().toString();
            String value = argsMap.getValue().toString();
            changeData.put(cellId, value);
            if (vriableKeysCollectionMap.get(cellId) != null) {
                varibleKeyList.putAll(vriableKeysCollectionMap.get(cellId));
            }
        }
        // changCellMap converts the values for display and records them in "updata_cellid", the
        // changed-cell map that saveClick later sends.
        Map<String, String> changCellMap = changCellMap(changeData, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap);
        currentMap.putAll(changCellMap);
        // changeData recalculates the dependent cells, applies any template-type adjustment and
        // caches the result as "updata_cellid_save".
        Map<String, String> showData = changeData(currentMap, responseModel, requestModel, varibleKeyList, typeMap);

        //处理动态区域联动
        DeclareDynamicRowCalculateService declareDynamicRowCalculateService = DeclareDynamicRowCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareDynamicRowCalculateService != null) {
            DeclareDynamicRowCalculateServiceResult declareDynamicRowCalculateServiceResult = declareDynamicRowCalculateService.dynamicRowCalculate(changeCellMap, requestModel, responseModel, this);
            if (declareDynamicRowCalculateServiceResult != null) {
                //处理新增行
                Map<String, List<Map<String, String>>> dynRowForAdd = declareDynamicRowCalculateServiceResult.getDynRowForAdd();
                //处理删除行
                Map<String, List<Integer>> dynRowCellListForDel = declareDynamicRowCalculateServiceResult.getDynRowCellListForDel();
                //处理修改单元格
                Map<String, String> dynChangeCellMap = declareDynamicRowCalculateServiceResult.getChangeCells();
                doDeclareReportDynAreaAssociationService(dynRowForAdd, dynRowCellListForDel, dynChangeCellMap, varibleKeyList);
            }
        }
        LoadDeclareDataVo loadDeclareDataVo = afterChangeData(varibleKeyList);
        loadPageMulti(loadDeclareDataVo);
        // 刷新父页面数据
        if (this.getView().getParentView() != null) {
            parentPageCache = this.getView().getParentView().getPageCache();
            parentPageCache.put("showData", SerializationUtils.toJsonString(showData));
            parentPageCache.put("dynRowList", SerializationUtils.toJsonString(responseModel.getDynRowList()));
            TreeUtils.putCache(parentPageCache, keyMap.get("cacheShowDataKey"), showData);
            this.getView().getParentView().addClientCallBack("0", 0);
            this.getView().sendFormAction(this.getView().getParentView());
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            parentView.setEnable(true, new String[]{"save"});
            this.getView().sendFormAction(parentView);
        }
    }

    private LoadDeclareDataVo afterChangeData(Map<String, String> varibleKeyList) {
        // Rebuilds view state from the caches after an edit. The recalculated "updata_cellid_save"
        // map serves as the show data for the tree, template, checks and base-data query.
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);
        TemplateVo template = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        Map<String, String> showData = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
        Map<String, Object> treeData = null;
        this.declareReportTreeService = DeclareReportTreeFactory.createHandler(requestModel.getTemplateType());
        if (this.declareReportTreeService != null) {
            treeData = this.declareReportTreeService.loadTreeByCurrentData(requestModel, responseModel, (String) this.getView().getFormShowParameter().getCustomParam("sheetname"), (String) getParentViewCustomParam("datatype"), showData);
            TreeUtils.putCache(pageCache, "treeData", treeData);
        }

        // The template is re-parsed for the changed rows. handleTemplate writes into the same
        // cached TemplateVo instance that later goes into the result, when one exists.
        handleTemplate(requestModel, showData, template, responseModel, typeMap);
        List<Map<String, String>> checkFormulaList = DeclareReportHelpService.doCheckFormula(requestModel, responseModel, template != null ? template.getShowItems() : null, showData, typeMap);

        //取基础资料数据
        baseDataService.queryBaseDataMulti(showData, responseModel.getData(), responseModel.getDynRowList(), requestModel, responseModel.getAllFormulas().getCelltypeFormulas());
        Map<String, String> changeShowData = new HashMap<>(1);

        for (String key : varibleKeyList.keySet()) {
            changeShowData.put(key, showData.get(key));
        }
        // The whole recalculated map, not just the affected keys, goes through the show-data
        // conversion and overwrites the selection built above.
        changeShowData = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{showData, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});
        // The recalculated map is cached back as current data before the display values are merged
        // over it and into the full show map.
        TreeUtils.putCache(pageCache, "updata_cellid_save", showData);
        showData.putAll(changeShowData);
        showAllMap.putAll(showData);
        TreeUtils.putCache(pageCache, "showData", showAllMap);
        TreeUtils.putCache(pageCache, "declareData", responseModel);
        // Removing the queued edits stops a later "changeDataFunc" callback from applying them
        // again.
        TreeUtils.removeCache(pageCache, "changeDataParams");
        // Risk results are not recomputed after an edit; the ones cached at load time are reused.
        TctrcwarningVo riskResultMap = TreeUtils.getCache(pageCache, "riskResultMap", TctrcwarningVo.class);
        LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(showAllMap, checkFormulaList, riskResultMap, requestModel, responseModel, template, control, treeData, typeMap);
        return loadDeclareDataVo;
    }

    /**
     * 添加动态行
     *
     * @param requestModel
     * @param responseModel
     * @param currentMap
     * @param dynamicRowNo
     */
    private void addRowBusiness(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap, Map<String, String> showAllMap, Map<String, EntityField> typeMap, Map<String, String> newDynData, String dynamicRowNo, Map<String, String> gloVariableKeyMap) {
        //添加空白行
        TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        //获取当前动态行，如果动态行已有数据，则需要进行模板添加
        boolean addTemplate = false;
        // Finds the area with this number that already holds data rows. Only then is a new
        // template row appended; for an empty area the existing last template row receives the
        // data.
        DynamicRowModel dynamicRow = null;
        for (DynamicRowModel m : responseModel.getDynRowList()) {
            if (dynamicRowNo.equals(m.getDynRowNo()) && m.getRowList() != null && m.getRowList().size() > 0) {
                dynamicRow = m;
                addTemplate = true;
            }
        }
        if (addTemplate) {
            templateMap = changeDataService.addTemplateRow(templateMap, dynamicRow);
        }

        //再获取最新的动态模板数据
        Map<String, List<List<Cell>>> dynRow = templateMap.getDynamicRow();
        // The last template row of the area supplies the cell keys of the new row.
        List<List<Cell>> listRow = dynRow != null ? dynRow.get(dynamicRowNo) : new ArrayList<>(0);
        List<Cell> list = listRow.size() > 0 ? listRow.get(listRow.size() - 1) : new ArrayList<>(0);
        List<Map<String, Object>> listKeyValue = new ArrayList<>(list.size());
        List<String> cellList = new ArrayList<>(list.size());
        // Only dynamic-row cells get values. A value is looked up in newDynData by the full key
        // first, then by the row-free key built from the first and third '#' parts; for example
        // "A#4#B" falls back to "A#B". Unmatched cells get an empty string.
        for (Cell el : list) {
            //只处理动态行单元格
            if (el != null && el.isDynRowCell()) {
                //需要添加的行数据cellKey
                String cellKey = el.getCellKey();
                String[] split = cellKey.split("#");
                String originCellKey = split[0] + "#" + split[2];
                cellList.add(cellKey);
                Object value = "";
                if (newDynData != null) {
                    if (newDynData.get(cellKey) != null) {
                        value = newDynData.get(cellKey);
                    } else if (newDynData.get(originCellKey) != null) {
                        value = newDynData.get(originCellKey);
                    }
                }
                Map<String, Object> keyValue = new HashMap<>(1);
                keyValue.put("cellKey", cellKey);
                keyValue.put("value", value);
                listKeyValue.add(keyValue);
            }
        }
        //处理数据新增
        String matchKey = list.get(0).getCellKey();
        changeDataService.addDataRow(responseModel, currentMap, listKeyValue, matchKey);

        // Field types are rebuilt after the insert so the new keys have types. Each value is then
        // converted by its field type into the current data.
        typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
        for (Map<String, Object> el : listKeyValue) {
            String cellKey = el.get("cellKey").toString();
            Object value = el.get("value");
            String newValue = DataFormatUtils.dataFormatByFieldType(value, typeMap.get(cellKey));
            currentMap.put(cellKey, newValue);
        }


        // Adding a row changes the set of formulas, so formulas, cell-type formulas and variable
        // keys are all regenerated and stored on the response.
        FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS, new Object[]{requestModel, responseModel.getDynRowList()});
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{requestModel.getTemplateId(), responseModel.getDynRowList()});
        allFormulas.setCelltypeFormulas(cellTypeFormulas);
        responseModel.setAllFormulas(allFormulas);

        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();
        Map<String, Map<String, String>> variableKeys = new HashMap<String, Map<String, String>>(1);
        for (String key : formulaVoMap.keySet()) {
            Map<String, String> v = new HashMap<>();
            TaxDeclarePluginService.calValues(qformulasMap, formulaVoMap, key, v);
            variableKeys.put(key, v);
        }
        Map<String, String> variableKeyMap = new HashMap<>();

        // First pass: every new cell that has a formula contributes its dependent keys. Second
        // pass: such a cell is added as its own key when nothing already covers it. Cells with no
        // formula are skipped in both passes.
        cellList.forEach(c -> {
            //当前校验cellkey是否非公式格或者P格
            boolean noneOrPformula = formulaVoMap.get(c) == null;
            if (variableKeys.get(c) != null && !noneOrPformula) {
                variableKeyMap.putAll(variableKeys.get(c));
            }
        });
        cellList.forEach(c -> {
            //当前校验cellkey是否非公式格或者P格
            boolean noneOrPformula = formulaVoMap.get(c) == null;
            if (variableKeyMap.get(c) == null && !noneOrPformula) {
                variableKeyMap.put(c, c);
            }
        });

        // The affected keys are also reported to the caller, which uses them to refresh the
        // display.
        gloVariableKeyMap.putAll(variableKeyMap);

        currentMap = changeData(currentMap, responseModel, requestModel, variableKeyMap, typeMap);

        responseModel.setVariableKeys(variableKeys);

        TreeUtils.putCache(pageCache, "htmlTemplate", templateMap);
        TreeUtils.putCache(pageCache, "declareData", responseModel);
        // The recalculated data is merged into the full show map, converted, and cached both as
        // current data and as show data. The caller's show map must not be null.
        showAllMap.putAll(currentMap);
        showAllMap = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{showAllMap, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});
        TreeUtils.putCache(pageCache, "updata_cellid_save", showAllMap);

        TreeUtils.putCache(pageCache, "showData", showAllMap);
    }

    /**
     * 删除动态行
     *
     * @param requestModel
     * @param responseModel
     * @param list
     * @param currentMap
     * @param typeMap
     * @param golVariableKeyMap
     */
    private void deleteRowBusiness(DeclareRequestModel requestModel, DeclareResponseModel responseModel, ArrayList<Map<String, String>> list, Map<String, String> currentMap, Map<String, EntityField> typeMap, Map<String, String> golVariableKeyMap) {
        // The first entry describes the deleted row. Its "dynRowNo", such as "A#1", carries the
        // area prefix and start row, and its cell key, such as "A#5#B", carries the row number.
        Map<String, String> map = list.get(0);
        String dynamicRowNo = map.get("dynRowNo");
        String rowMember = dynamicRowNo.split("#")[0];
        String cellKey = map.get("cellKey");
        String[] cellKeys = cellKey.split("#");
        //先做界面移除
        TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        Map<String, List<List<Cell>>> dynamicRowMap = templateMap.getDynamicRow();

        Map<String, String> changCellMap = new HashMap<>();
        boolean deleteTemplate = false;
        int dyrowListSize = 0;
        // The area is found by prefix. With no data rows the method returns unchanged. The
        // template row is removed only when more than one data row exists, so the last row keeps
        // its template row and just has its values cleared.
        for (DynamicRowModel m : responseModel.getDynRowList()) {
            if (cellKeys[0].equals(m.getDynRowNo().split("#")[0])) {
                dyrowListSize = m.getRowList() == null ? 0 : m.getRowList().size();
                if (m.getRowList() != null && m.getRowList().size() != 0) {
                    if (m.getRowList().size() > 1) {
                        deleteTemplate = true;
                    }
                    continue;
                } else {
                    return;
                }
            }
        }
        int deleteRowNo = Integer.parseInt(cellKeys[1]);
        int startRow = Integer.parseInt(dynamicRowNo.split("#")[1]);
        // Picks the cells to refresh. When the deleted row is after the start row, the same column
        // one row up is refreshed, otherwise the deleted cell itself. Example: start 1 and "A#5#B"
        // refreshes "A#4#B"; "A#1#B" refreshes "A#1#B". Entries whose "dynRowCell" is missing or
        // not "true" are ignored.
        list.forEach(
                el -> {
                    Object dynRowCellValue = el.get("dynRowCell");
                    boolean dynRowCell = dynRowCellValue == null ? Boolean.FALSE : Boolean.valueOf(dynRowCellValue + "");
                    if (!dynRowCell) {
                        return;
                    }
                    if (deleteRowNo > startRow) {
                        String[] str = el.get("cellKey").split("#");
                        String newCellKey = str[0] + "#" + (Integer.parseInt(str[1]) - 1) + "#" + str[2];
                        changCellMap.put(newCellKey, "");
                    } else {
                        changCellMap.put(el.get("cellKey"), "");
                    }
                }
        );
        //移除界面的模板
        if (deleteTemplate) {
            dynamicRowMap = changeDataService.deleteTemplateRow(dynamicRowMap, dynamicRowNo, cellKey);
            templateMap.setDynamicRow(dynamicRowMap);
        }
        //处理数据移除
        changeDataService.deleteDataRow(responseModel, currentMap, startRow, cellKey, list);

        // Formulas and variable keys are regenerated because the row count changed.
        FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS, new Object[]{requestModel, responseModel.getDynRowList()});
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{requestModel.getTemplateId(), responseModel.getDynRowList()});
        allFormulas.setCelltypeFormulas(cellTypeFormulas);
        responseModel.setAllFormulas(allFormulas);

        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();
        Map<String, Map<String, String>> variableKeys = new HashMap<String, Map<String, String>>(1);
        for (String key : formulaVoMap.keySet()) {
            Map<String, String> v = new HashMap<>();
            TaxDeclarePluginService.calValues(qformulasMap, formulaVoMap, key, v);
            variableKeys.put(key, v);
        }
        Map<String, String> varibleKeyList = new HashMap<>();
        // Cells to recalculate are the dependents of the refreshed cells plus every key in
        // getCformulas that starts with the area prefix and has a formula. Totals over the area
        // are then recalculated as well.
        for (String key : changCellMap.keySet()) {
            //当前校验cellkey是否非公式格或者P格
            boolean noneOrPformula = formulaVoMap.get(key) == null;
            if (variableKeys.get(key) != null && !noneOrPformula) {
                varibleKeyList.putAll(variableKeys.get(key));
            }
        }
        Map<String, String> cFormulas = responseModel.getAllFormulas().getCformulas();
        for (String key : cFormulas.keySet()) {
            //当前校验cellkey是否非公式格或者P格
            boolean noneOrPformula = formulaVoMap.get(key) == null;
            if (key.startsWith(rowMember + "#") && !noneOrPformula) {
                varibleKeyList.put(key, key);
            }
        }
        golVariableKeyMap.putAll(varibleKeyList);

        currentMap = changeData(currentMap, responseModel, requestModel, varibleKeyList, typeMap);
        // When the area had exactly one row, its cells and their "_text" companions are removed
        // from the current data after recalculation instead of a row being dropped.
        if (dyrowListSize == 1) {
            for (int j = 0; j < list.size(); j++) {
                if (currentMap.containsKey(list.get(j).get("cellKey"))) {
                    currentMap.remove(list.get(j).get("cellKey"));
                    currentMap.remove(list.get(j).get("cellKey") + "_text");

                }
            }
        }

        TreeUtils.putCache(pageCache, "htmlTemplate", templateMap);
        // The converted map becomes current data, "updata_cellid_save", and show data, and the
        // updated response is cached with its new dynamic rows and formulas.
        currentMap = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{currentMap, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});
        TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);
        TreeUtils.putCache(pageCache, "declareData", responseModel);
        TreeUtils.putCache(pageCache, "showData", currentMap);
    }

    /**
     * 删除动态行
     *
     * @param requestModel
     * @param responseModel
     * @param cells
     * @param currentMap
     * @param typeMap
     * @param golVariableKeyMap
     */
    private void deleteRowBusinessWithCells(DeclareRequestModel requestModel, DeclareResponseModel responseModel, List<Cell> cells, Map<String, String> currentMap, Map<String, EntityField> typeMap, Map<String, String> golVariableKeyMap) {
        // Does the same work as deleteRowBusiness, but reads the area, key and dynamic flag from
        // template Cell objects. doDeclareReportDynAreaAssociationService uses it for
        // extension-driven deletions.
        Cell firstCell = cells.get(0);
        String dynamicRowNo = firstCell.getDynRowNo();
        String rowMember = dynamicRowNo.split("#")[0];
        String cellKey = firstCell.getCellKey();
        String[] cellKeys = cellKey.split("#");
        //先做界面移除
        TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        Map<String, List<List<Cell>>> dynamicRowMap = null;
        // The dynamic row map is read only when a template is cached; the template is needed again
        // only if a template row has to be removed.
        if(templateMap != null) {
            dynamicRowMap = templateMap.getDynamicRow();
        }

        Map<String, String> changCellMap = new HashMap<>();
        boolean deleteTemplate = false;
        int dyrowListSize = 0;
        for (DynamicRowModel m : responseModel.getDynRowList()) {
            if (cellKeys[0].equals(m.getDynRowNo().split("#")[0])) {
                dyrowListSize = m.getRowList() == null ? 0 : m.getRowList().size();
                if (m.getRowList() != null && !m.getRowList().isEmpty()) {
                    if (m.getRowList().size() > 1) {
                        deleteTemplate = true;
                    }
                    continue;
                } else {
                    return;
                }
            }
        }
        int deleteRowNo = Integer.parseInt(cellKeys[1]);
        int startRow = Integer.parseInt(dynamicRowNo.split("#")[1]);
        // Uses the same refresh rule as deleteRowBusiness: delete row 5 in an area starting at row
        // 1 and the cell one row up is recalculated. Only cells flagged as dynamic-row cells
        // count.
        cells.forEach(
                el -> {
                    if (!el.isDynRowCell()) {
                        return;
                    }
                    if (deleteRowNo > startRow) {
                        String[] str = el.getCellKey().split("#");
                        String newCellKey = str[0] + "#" + (Integer.parseInt(str[1]) - 1) + "#" + str[2];
                        changCellMap.put(newCellKey, "");
                    } else {
                        changCellMap.put(el.getCellKey(), "");
                    }
                }
        );
        //移除界面的模板
        if (deleteTemplate) {
            dynamicRowMap = changeDataService.deleteTemplateRow(dynamicRowMap, dynamicRowNo, cellKey);
            templateMap.setDynamicRow(dynamicRowMap);
        }
        //处理数据移除
        changeDataService.deleteDataRowWithCells(responseModel, currentMap, startRow, cellKey, cells);

        FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS, new Object[]{requestModel, responseModel.getDynRowList()});
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{requestModel.getTemplateId(), responseModel.getDynRowList()});
        allFormulas.setCelltypeFormulas(cellTypeFormulas);
        responseModel.setAllFormulas(allFormulas);

        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();
        Map<String, Map<String, String>> variableKeys = new HashMap<String, Map<String, String>>(1);
        for (String key : formulaVoMap.keySet()) {
            Map<String, String> v = new HashMap<>();
            TaxDeclarePluginService.calValues(qformulasMap, formulaVoMap, key, v);
            variableKeys.put(key, v);
        }
        Map<String, String> varibleKeyList = new HashMap<>();
        for (String key : changCellMap.keySet()) {
            //当前校验cellkey是否非公式格或者P格
            boolean noneOrPformula = formulaVoMap.get(key) == null;
            if (variableKeys.get(key) != null && !noneOrPformula) {
                varibleKeyList.putAll(variableKeys.get(key));
            }
        }
        Map<String, String> cFormulas = responseModel.getAllFormulas().getCformulas();
        for (String key : cFormulas.keySet()) {
            //当前校验cellkey是否非公式格或者P格
            boolean noneOrPformula = formulaVoMap.get(key) == null;
            if (key.startsWith(rowMember + "#") && !noneOrPformula) {
                varibleKeyList.put(key, key);
            }
        }
        golVariableKeyMap.putAll(varibleKeyList);

        currentMap = changeData(currentMap, responseModel, requestModel, varibleKeyList, typeMap);
        if (dyrowListSize == 1) {
            for (int j = 0; j < cells.size(); j++) {
                if (currentMap.containsKey(cells.get(j).getCellKey())) {
                    currentMap.remove(cells.get(j).getCellKey());
                    currentMap.remove(cells.get(j).getCellKey() + "_text");

                }
            }
        }

        TreeUtils.putCache(pageCache, "htmlTemplate", templateMap);
        currentMap = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{currentMap, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});
        TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);
        TreeUtils.putCache(pageCache, "declareData", responseModel);
        currentMap = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{currentMap, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});
        TreeUtils.putCache(pageCache, "showData", currentMap);
    }

    /**
     * 重算数据
     *
     * @param pageCache
     * @param requestModel
     */
    public void rangeCalc(IPageCache pageCache, DeclareRequestModel requestModel) {

        //初始化申报表请求对象
        parentPageCache = this.getView().getParentView().getPageCache();
        // The key map is read from the cache before initRequestModel runs, so the parent writes
        // below use the keys cached by the previous initialization.
        Map<String, String> keyMap = TreeUtils.getCache(pageCache, "keyMap", Map.class);
        // Re-derives cache keys, business map and rule parameters for the passed request and
        // caches it locally and in the parent.
        initRequestModel(requestModel);

        //重新计算后，先更新公式缓存，再换取明细数据
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, String> currentMap = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
        TemplateVo templateVo = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        // Falls back to the response data when no recalculated map is cached.
        if (currentMap == null || currentMap.isEmpty()) {
            currentMap = responseModel.getData();
        }
        // With a calc range only that range is prepared by prepareDataByCalc. Otherwise the
        // dynamic rows are re-queried and the cached drill-down adjustments under
        // "updateCellEntityMap" are dropped.
        if (requestModel.getCalcRangeVo() != null) {
            TaxDeclarePluginService.prepareDataByCalc(requestModel, responseModel, currentMap, templateVo, requestModel.getCalcRangeVo(), pageCache);
        } else {
            //重新查询动态行
            List<DynamicRowModel> dynList = this.taxDeclareDataService.getDynRowList(requestModel);
            responseModel.setDynRowList(dynList);
            TreeUtils.removeCache(pageCache, "updateCellEntityMap");
        }
        // Formulas and variable keys are rebuilt before refreshData, which recalculates values
        // from them.
        FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS, new Object[]{requestModel, responseModel.getDynRowList()});
        Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{requestModel.getTemplateId(), responseModel.getDynRowList()});
        allFormulas.setCelltypeFormulas(cellTypeFormulas);
        responseModel.setAllFormulas(allFormulas);

        Map<String, Map<String, String>> variableKeys = new HashMap<String, Map<String, String>>(100);
        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();
        for (String key : formulaVoMap.keySet()) {
            Map<String, String> v = new HashMap<String, String>(10);
            TaxDeclarePluginService.calValues(qformulasMap, formulaVoMap, key, v);
            variableKeys.put(key, v);
        }
        responseModel.setVariableKeys(variableKeys);
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());

        // The refreshed values become the response data and the current data, and the response is
        // cached in this page and the parent.
        DeclareResponseModel responseModelNew = DeclareReportHelpService.refreshData(requestModel, responseModel.getAllFormulas(), responseModel.getDynRowList(), typeMap);
        responseModel.setData(responseModelNew.getData());
        TreeUtils.putCache(pageCache, "updata_cellid_save", responseModel.getData());
        TreeUtils.putCache(pageCache, "declareData", responseModel);
        TreeUtils.putCache(parentPageCache, keyMap.get("cacheDeclareResponseKey"), responseModel);
        // 检查返回数据
        TaxDeclarePluginService.checkResponse(requestModel, responseModel);
        getCache().put("resultData", SerializationUtils.toJsonString(responseModel.getData()));
        Map<String, String> showData = responseModel.getData() == null ? new HashMap<>(0) : responseModel.getData();
        showData = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{showData, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});

        // The rest mirrors the reload path of afterCreateNewData without saving risk items or
        // loading attachments.
        templateVo = handleTemplate(requestModel, showData, templateVo, responseModel, typeMap);
        baseDataService.queryBaseDataMulti(showData, responseModel.getData(), responseModel.getDynRowList(), requestModel, responseModel.getAllFormulas().getCelltypeFormulas());
        Map<String, Object> treeData = null;
        this.declareReportTreeService = DeclareReportTreeFactory.createHandler(requestModel.getTemplateType());
        if (this.declareReportTreeService != null) {
            treeData = this.declareReportTreeService.loadTreeByCurrentData(requestModel, responseModel, (String) this.getView().getFormShowParameter().getCustomParam("sheetname"), (String) getParentViewCustomParam("datatype"), showData);
            TreeUtils.putCache(pageCache, "treeData", treeData);
        }
        List<Map<String, String>> checkFormulaList = DeclareReportHelpService.doCheckFormula(requestModel, responseModel, templateVo.getShowItems(), showData, typeMap);
        TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
        List<MultiTctrcwarningVo> multiRiskResult = null;
        try {
            multiRiskResult = TaxDeclarePluginService.getMultiRiskResult(requestModel);
        } catch (Exception e1) {
            LOGGER.error("获取税务风控结果异常：" + e1.getMessage(), e1);
        }
        TreeUtils.putCache(pageCache, "riskResultMap", riskResultMap);
        TreeUtils.putCache(pageCache, "entity_field_map", typeMap);
        TreeUtils.putCache(parentPageCache, keyMap.get("cacheEntityFieldsKey"), typeMap);
        TreeUtils.putCache(pageCache, "showData", showData);
        TreeUtils.putCache(parentPageCache, keyMap.get("cacheShowDataKey"), showData);
        TreeUtils.putCache(parentPageCache, "dynRowList", responseModel.getDynRowList());

        LoadDeclareDataVo loadDeclareDataVo = new LoadDeclareDataVo(showData, checkFormulaList, riskResultMap, requestModel, responseModel, templateVo, control, treeData, typeMap,multiRiskResult);
        loadPageMulti(loadDeclareDataVo);
        // Pushes this view's queued actions through the parent view.
        this.getView().getParentView().sendFormAction(this.getView());
    }

    /**
     * Takes the request model from the given cache. The argument supplies only the taxpayer update
     * map and the "remarks" business value.
     */
    public BaseResult saveClick(IPageCache pageCache, DeclareRequestModel declareRequestModel) {
        //先做基础数据校验
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);

        Map<String, String> updateMap = TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
        Map<String, String> remarkMap = TreeUtils.getCache(pageCache, "remark_data", Map.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, String> currMap = responseModel.getData();
        // The data to save is the recalculated current map, or the response data when nothing was
        // recalculated.
        Map<String, String> newData = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
        newData = newData == null ? currMap : newData;
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
        Map<String, String> treeData = TreeUtils.getCache(pageCache, "treeData", Map.class);
        Map<String, String> keyMap = TreeUtils.getCache(pageCache, "keyMap", Map.class);

        DeclareDataCheckVo declareDataCheckVo = new DeclareDataCheckVo(newData != null ? newData : currMap, requestModel, responseModel.getDynRowList(), typeMap, null);
        // Generic checks run first, and the first failure is returned as a failed result with its
        // reason.
        CheckResult checkResult = DeclareReportHelpService.checkBeforeSave(declareDataCheckVo);
        if (!checkResult.isSuccess()) {
            return BaseResult.fail(checkResult.getReason());
        }
        // The template-type check returns code 500 to block the save. The factory result is called
        // without a null check.
        BaseResult baseResult = TaxDeclareCheckFactory.createHandler(requestModel.getTemplateType())
                .beforeSaveCheck(updateMap, newData, responseModel);
        if (500 == baseResult.getCode().intValue()) {
            return baseResult;
        }

        // Both the full data and the changed cells are converted to database formats by field type
        // before saving.
        newData = DataFormatUtils.batchDataToDbTypeFormat(newData, typeMap);
        if (updateMap != null) {
            updateMap = DataFormatUtils.batchDataToDbTypeFormat(updateMap, typeMap);
        }
        Map<String, String> resultMap = null;
        TaxDeclareSaveDataDto saveDataDto = new TaxDeclareSaveDataDto();
        saveDataDto.setModelId(requestModel.getModelId());
        saveDataDto.setOrgId(requestModel.getOrgId());
        saveDataDto.setSbbId(requestModel.getId());
        saveDataDto.setSkssqq(requestModel.getSkssqq());
        saveDataDto.setSkssqz(requestModel.getSkssqz());
        saveDataDto.setTemplateType(requestModel.getTemplateType());
        saveDataDto.setRefresh(requestModel.getRefresh());
        saveDataDto.setCustomEvent(requestModel.getCustomEvent());
        saveDataDto.setUniKey(requestModel.getUniKey());
        saveDataDto.setCurrMap(currMap);
        saveDataDto.setUpdateMap(updateMap);
        saveDataDto.setRemarkMap(remarkMap);
        saveDataDto.setTypeMap(typeMap);
        saveDataDto.setNewMaps(newData);
        saveDataDto.setExtendParams(requestModel.getExtendParams());
        saveDataDto.setUpdateNsrxxMap(declareRequestModel.getUpdateNsrxxMap());
        // A save counts as successful only when the result, its data and an OK code are all
        // present; the data is the map passed to the save extensions.
        BaseResult saveResultMap = (BaseResult) DeclareServiceEnum.getMethod(DeclareServiceEnum.SAVE_DECLARE_DATA, new Object[]{saveDataDto});
        if (saveResultMap != null && saveResultMap.getData() != null && BaseResult.OK.equals(saveResultMap.getCode())) {
            resultMap = (Map<String, String>) saveResultMap.getData();
            try {
                //下钻保存
                Map<String, String> ruleFetchData = TreeUtils.getCache(pageCache, "updateCellEntityMap", Map.class);
                // Drill-down adjustments are saved separately. A failure only shows a notification
                // and does not undo the main save.
                RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
                ruleFetchService.saveRuleFetchAdjustData(ruleFetchData, requestModel);
            } catch (Exception e) {
                this.getView().showErrorNotification(ResManager.loadKDString("下钻数据保存失败！", "MultiDeclarePlugin_1", "taxc-bdtaxr", new Object[0]));
            }
            // The parameters for the save extensions start with extend parameters, then the fixed
            // ids and periods. The business map comes next and overwrites any key with the same
            // name, and "remarks" is written last.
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
            // A save extension for the template type stores the tree data and then its business
            // data.
            this.declareReportSaveService = DeclareReportSaveFactory.createHandler(requestModel.getTemplateType());
            if (this.declareReportSaveService != null) {
                //执行挂接类保存逻辑
                this.declareReportSaveService.saveTeeData(requestModel, treeData);
                this.declareReportSaveService.saveBusinessData(requestMap, resultMap1);
            }
            if (this.getView().getParentView() != null) {
                requestMap.put("pageId", this.getView().getParentView().getPageId());
            }

            //执行保存后业务事件扩展调用
            DeclareBizExtendHelper.saveBusinessData(requestMap, resultMap1);
            // Attachment save failures are logged and do not fail the save.
            try {
                saveAttachment(MultiTableEnum.getDeclareTable(saveDataDto.getModelId()).getMainTable(),
                        saveDataDto.getSbbId().toString(),
                        requestModel.getTemplateType(),
                        TaxAppEnum.TPO.getAppid());
            } catch (Exception e) {
                LOGGER.error("save attachments error", e);
            }

            sendRiskCalRealTimeTask(requestModel, updateMap, resultMap);
            //保存成功后，设置重算为false
            requestModel.setRefresh(false);

            //重新查询保存后的数据并更新缓存
            DeclareResponseModel responseModelNew = (DeclareResponseModel) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_DATA, new Object[]{requestModel});
            // The saved data is re-read with recalculation off and cached. The parent's show data
            // is removed so it is not reused as pre-save state.
            responseModel.setData(responseModelNew.getData());
            responseModel.setDynRowList(responseModelNew.getDynRowList());
            TreeUtils.putCache(pageCache, "declareData", responseModel);
            this.parentPageCache = this.getView().getParentView().getPageCache();
            this.parentPageCache.remove(keyMap.get("cacheShowDataKey"));
            TreeUtils.putCache(parentPageCache, keyMap.get("cacheDeclareResponseKey"), responseModel);

            return BaseResult.ok(resultMap);
        }
        // On a failed save the returned code and message are copied onto the check result, which
        // is returned. A null save result leaves the check result unchanged.
        if (saveResultMap != null && !BaseResult.OK.equals(saveResultMap.getCode())) {
            baseResult.setCode(saveResultMap.getCode());
            baseResult.setMessage(saveResultMap.getMessage());
        }
        return baseResult;
    }

    /**
     * Returns the cached request when there is one. Otherwise it parses the "declareRequestData"
     * custom parameter and initializes it, which throws when that parameter is absent or empty.
     */
    private DeclareRequestModel getRequestModel() {
        DeclareRequestModel requestModel = null;
        requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
        if (requestModel == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            LOGGER.info("TaxDeclarePlugin customParams=" + JsonUtil.toJson(customParams));
            requestModel = (DeclareRequestModel) SerializationUtils.fromJsonString((String) customParams.get("declareRequestData"), DeclareRequestModel.class);
            initRequestModel(requestModel);
        }
        return requestModel;
    }

    private void initRequestModel(DeclareRequestModel requestModel) {
        // A null request is rejected with a business exception that afterCreateNewData shows on
        // the parent.
        if (requestModel == null) {
            throw new KDBizException(ResManager.loadKDString("申报表请求参数为空", "MultiDeclarePlugin_2", "taxc-bdtaxr", new Object[0]));
        } else {

            //要基于基础必传参数信息获取缓存key
            TaxDeclarePluginService.checkParams(requestModel);
            // TaxDeclarePluginService.checkParams validates the required parameters first, because
            // the cache keys are built from them.
            String taxSystem = "";
            String accountSetType = "";
            if (requestModel.getBusinessMap() != null) {
                taxSystem = requestModel.getBusinessMap().getOrDefault("taxsystem", "");
                accountSetType = requestModel.getBusinessMap().getOrDefault("accountsettype", "");
            }

            // Template types "sdsjt_bd" and "sdsjt_jt" key their caches by org, period bounds, tax
            // system and account set type; all other types use the request's uniKey.
            if (requestModel.getTemplateType().equals("sdsjt_bd") || requestModel.getTemplateType().equals("sdsjt_jt")) {
                CACHE_BASE_KEY = requestModel.getOrgId() + requestModel.getSkssqq() + requestModel.getSkssqz() + taxSystem + accountSetType + "_%s";
            } else {
                CACHE_BASE_KEY = requestModel.getUniKey() + "_%s";
            }
            cacheDeclareRequestKey = String.format(CACHE_BASE_KEY, "declareRequest");
            cacheDeclareResponseKey = String.format(CACHE_BASE_KEY, "declareData");
            cacheEntityFieldsKey = String.format(CACHE_BASE_KEY, "entity_field_map");
            cacheHtmlTemplateKey = String.format(CACHE_BASE_KEY, "htmlTemplate");
            cacheShowDataKey = String.format(CACHE_BASE_KEY, "showData");
            Map<String, String> keyMap = new HashMap<>();
            keyMap.put("cacheDeclareRequestKey", cacheDeclareRequestKey);
            keyMap.put("cacheDeclareResponseKey", cacheDeclareResponseKey);
            keyMap.put("cacheEntityFieldsKey", cacheEntityFieldsKey);
            keyMap.put("cacheHtmlTemplateKey", cacheHtmlTemplateKey);
            keyMap.put("cacheShowDataKey", cacheShowDataKey);
            TreeUtils.putCache(pageCache, "keyMap", keyMap);
            // A request the parent already cached under the same key supplies the business map
            // below, unless recalculation is requested.
            DeclareRequestModel parentCacheRequestModel = TreeUtils.getCache(parentPageCache, cacheDeclareRequestKey, DeclareRequestModel.class);

            //获取申报表的id，不存在则生成
            Long sbbid = requestModel.getId();
            // A missing report id is generated. If none can be generated, initialization fails
            // with "No Sbb Data !".
            if (sbbid == null) {
                sbbid = TaxDeclarePluginService.generateSBBId(null);
                if (sbbid == null) {
                    throw new KDBizException("No Sbb Data !");
                }
                requestModel.setId(sbbid);
            }

            Long templateId = requestModel.getTemplateId();
            if (templateId == null) {
                //获取当前税期的申报表模板
                TemplateVo templateVo = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_BASE_TEMPLATE, new Object[]{requestModel.getModelId(), requestModel.getTemplateType(),
                        String.valueOf(requestModel.getOrgId()), DateUtils.stringToDate(requestModel.getSkssqq(), "yyyy-MM-dd"), DateUtils.stringToDate(requestModel.getSkssqz(), "yyyy-MM-dd")});
                // A missing template id is resolved for the org and the period given as yyyy-MM-dd
                // strings. When no template exists for the period, a business exception is thrown.
                if (templateVo == null) {
                	 throw new KDBizException(ResManager.loadKDString("当前所属税期申报表模板尚未维护，暂不支持申报","MultiDeclarePlugin_3", "taxc-bdtaxr", new Object[0]));
                }
                requestModel.setTemplateId(templateVo.getTemplateId());
                requestModel.setTemplateNumber(templateVo.getTemplateNumber());
                requestModel.setBaseTemplate(templateVo.getTemplate());
            }

            Map<String, String> businessMap = null;
            // The parent's business map is reused only when not recalculating and the parent has
            // one; otherwise it is built by the InitParamsService for the template type.
            if (parentCacheRequestModel != null && !requestModel.getRefresh()) {
                businessMap = parentCacheRequestModel.getBusinessMap() != null ? parentCacheRequestModel.getBusinessMap() : InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
            } else {
                businessMap = InitParamsService.getInitParams(requestModel.getTemplateType()).buildBizParam(requestModel);
            }

            // The business map is merged into the request's own map, which must already exist.
            requestModel.getBusinessMap().putAll(businessMap);

            // Rule parameters combine org id, extend parameters, the business map, "maindataid"
            // parsed as a Long, ids, periods, operation and a random cacheId that is new on each
            // initialization.
            Map<String, Object> ruleParamMap = new HashMap<>();
            ruleParamMap.put("orgId", requestModel.getOrgId());
            if (requestModel.getExtendParams() != null && requestModel.getExtendParams().size() > 0) {
                ruleParamMap.putAll(requestModel.getExtendParams());
            }


            if (businessMap != null) {
                ruleParamMap.putAll(businessMap);
            }
            if(requestModel.getBusinessValue("maindataid") != null) {
                ruleParamMap.put("maindataid", Long.valueOf(requestModel.getBusinessValue("maindataid")));
            }

            ruleParamMap.put("reportId", requestModel.getId());
            ruleParamMap.put("skssqq", requestModel.getSkssqq());
            ruleParamMap.put("skssqz", requestModel.getSkssqz());
            ruleParamMap.put("operation", requestModel.getOperation());
            ruleParamMap.put("modelId", requestModel.getModelId());
            ruleParamMap.put("templateId", requestModel.getTemplateId());
            ruleParamMap.put("cacheId", UUID.randomUUID());
            requestModel.setRuleParamMap(ruleParamMap);
            // The request is cached locally and in the parent, both under "declareRequest" and
            // under the derived key.
            TreeUtils.putCache(pageCache, "declareRequest", requestModel);
            TreeUtils.putCache(parentPageCache, "declareRequest", requestModel);
            TreeUtils.putCache(parentPageCache, cacheDeclareRequestKey, requestModel);
        }
    }

    /**
     * 获取申报数据响应对象
     *
     * @param requestModel
     * @return
     */
    private DeclareResponseModel queryData(DeclareRequestModel requestModel, Map<String, EntityField> typeMap) {

        // A null refresh flag counts as false.
        if (requestModel.getRefresh() == null) {
            requestModel.setRefresh(Boolean.FALSE);
        }
        DeclareResponseModel responseModel = new DeclareResponseModel();

        Map<String, Map<String, String>> variableKeys = new HashMap<String, Map<String, String>>();

        // Recalculation path: dynamic rows, field types, formulas and variable keys are rebuilt,
        // and refreshData computes values. The result becomes the current data. The typeMap
        // parameter is only reassigned locally.
        if (requestModel.getRefresh()) {
            List<DynamicRowModel> dynList = this.taxDeclareDataService.getDynRowList(requestModel);
            typeMap = DeclareReportHelpService.getEntityFields(requestModel, dynList);
            FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS, new Object[]{requestModel, dynList});
            Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{requestModel.getTemplateId(), dynList});
            allFormulas.setCelltypeFormulas(cellTypeFormulas);


            Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
            Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();

            for (String key : formulaVoMap.keySet()) {
                Map<String, String> v = new HashMap<String, String>();
                TaxDeclarePluginService.calValues(qformulasMap, formulaVoMap, key, v);
                variableKeys.put(key, v);
            }
            responseModel = DeclareReportHelpService.refreshData(requestModel, allFormulas, dynList, typeMap);
            responseModel.setDynRowList(dynList);
            responseModel.setAllFormulas(allFormulas);
            responseModel.setVariableKeys(variableKeys);
            TreeUtils.putCache(pageCache, "updata_cellid_save", responseModel.getData());
        }

        // Without recalculation the stored data is used, read from the database when the event is
        // "cancel". Formulas and variable keys are built only when the response lacks them.
        if (!requestModel.getRefresh()) {
            long t1 = System.currentTimeMillis();
            // 查数据库
            responseModel = queryDBData(requestModel, "cancel".equals(requestModel.getCustomEvent()));

            long t2 = System.currentTimeMillis();
            LOGGER.info("查询数据耗时：{}", t2-t1);
            if (responseModel.getAllFormulas() == null || responseModel.getVariableKeys() == null) {
                long t3 = System.currentTimeMillis();
                // 获取公式
                FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS, new Object[]{requestModel, responseModel.getDynRowList()});
                long t4 = System.currentTimeMillis();
                LOGGER.info("获取公式耗时：{}", t4-t3);
                Map<String, FormulaVo> cellTypeFormulas = (Map<String, FormulaVo>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CELLTYPE_FORMULAS, new Object[]{requestModel.getTemplateId(), responseModel.getDynRowList()});
                allFormulas.setCelltypeFormulas(cellTypeFormulas);
                responseModel.setAllFormulas(allFormulas);
                Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
                Map<String, Map<String, String>> qformulasMap = allFormulas.getQformulas();

                for (String key : formulaVoMap.keySet()) {
                    Map<String, String> v = new HashMap<String, String>();
                    TaxDeclarePluginService.calValues(qformulasMap, formulaVoMap, key, v);
                    variableKeys.put(key, v);
                }
                responseModel.setVariableKeys(variableKeys);
            }
        }

        // A cache write failure is logged with the response JSON, and the response is still
        // returned.
        try {
            TreeUtils.putCache(pageCache, "declareData", responseModel);
            TreeUtils.putCache(parentPageCache, cacheDeclareResponseKey, responseModel);
        } catch (Exception e) {
            LOGGER.error("缓存写入失败");
            LOGGER.error(JSON.toJSONString(responseModel));
        }

        return responseModel;
    }

    /**
     * 查询数据库数据
     *
     * @param requestModel
     * @return
     */
    private DeclareResponseModel queryDBData(DeclareRequestModel requestModel, Boolean queryDb) {

        // "history" data sources are queried with this view's custom parameters.
        DeclareResponseModel responseModel = null;
        if ("history".equals(requestModel.getDataSource())) {
            // 历史期版查询
            responseModel = (DeclareResponseModel) DeclareServiceEnum.getMethod(DeclareServiceEnum.QUERY_HISTORY_DATA, new Object[]{requestModel, this.getView().getFormShowParameter().getCustomParams()});
        } else {
            // Otherwise the cached response is reused, unless it is missing or queryDb is true, in
            // which case GET_DECLARE_DATA reads it.
            responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            responseModel = responseModel != null && !queryDb ? responseModel : (DeclareResponseModel) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_DATA, new Object[]{requestModel});
        }
        return responseModel;
    }

    /**
     * 手工改变后的数据
     *
     * @param changeData
     * @param celltypeFormulas
     * @param typeMap
     * @return
     */
    private Map<String, String> changCellMap(Map<String, String> changeData, Map<String, FormulaVo> celltypeFormulas, Map<String, EntityField> typeMap) {
        // Converts the changed cells with GET_DECLARE_SHOW_DATA, merges them into "updata_cellid",
        // the manual changes that saveClick sends, and returns the converted values.
        Map<String, String> dataMap = TreeUtils.getCache(pageCache, "updata_cellid", Map.class);
        changeData = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{changeData, celltypeFormulas, typeMap});
        if (dataMap == null) {
            dataMap = new HashMap<String, String>(1);
        }
        dataMap.putAll(changeData);
        TreeUtils.putCache(pageCache, "updata_cellid", dataMap);
        return changeData;
    }


    /**
     * 根据手工修改后的数据，处理联动变化
     *
     * @param currentMap
     * @param responseModel
     * @param requestModel
     * @param variableKeys
     * @param typeMap
     * @return
     */
    private Map<String, String> changeData(Map<String, String> currentMap, DeclareResponseModel responseModel, DeclareRequestModel requestModel, Map<String, String> variableKeys, Map<String, EntityField> typeMap) {
        // The CHANGE_DECLARE_DATA service recalculates the given variable keys over the current
        // data. A calculate extension may then adjust the data and rebuild the data board.
        currentMap = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.CHANGE_DECLARE_DATA, new Object[]{responseModel, requestModel, variableKeys, currentMap, typeMap});
        //处理自定义调整与联动
        this.declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if(this.declareReportCalculateService != null){
            currentMap = this.declareReportCalculateService.customAdjustAndCascade(requestModel, responseModel, currentMap);
            List<BorderCardVo> dataBoardResult = this.declareReportCalculateService.getDeclareTaxDataBoard(requestModel, responseModel, currentMap);
            if (!CollectionUtils.isEmpty(dataBoardResult)) {
                TreeUtils.putCache(pageCache, "dataBoardResult", dataBoardResult);
            }
        }
        // Each recalculation result becomes the new current data read by getCurrentMap.
        TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);
        return currentMap;
    }

    /**
     * 获取当前的缓存数据Map
     *
     * @return
     */

    private Map<String, String> getCurrentMap() {
        // Loads the current data lazily: when nothing is cached, it takes the response data from
        // cache or database without forcing a query and caches it.
        Map<String, String> currentMap = TreeUtils.getCache(pageCache, "updata_cellid_save", Map.class);
        if (null == currentMap) {
            DeclareRequestModel requestModel = getRequestModel();
            DeclareResponseModel responseModel = queryDBData(requestModel, false);
            currentMap = responseModel.getData();
            TreeUtils.putCache(pageCache, "updata_cellid_save", currentMap);
        }
        return currentMap;
    }

    /**
     * 超链接点击
     *
     * @param argsMap
     * @param requestModel
     */
    private void hyperLinkClick(Map<String, Object> argsMap, DeclareRequestModel requestModel) {
        // A missing "locked" flag becomes the string "false".
        String operation = requestModel.getOperation();
        String hrefpara = argsMap.get("hrefData").toString();
        String cellid = argsMap.get("cellKey").toString();
        String locked = argsMap.get("locked") != null ? argsMap.get("locked").toString() : "false";
        IFormView parentView = this.getView().getParentView();
        // The hyperlink definition may arrive wrapped in brackets, which are trimmed before it is
        // parsed as a JSON object.
        if (hrefpara.startsWith("[")) {
            hrefpara = hrefpara.substring(1, hrefpara.length() - 1);
        }
        if (hrefpara.endsWith("]")) {
            hrefpara = hrefpara.substring(0, hrefpara.length() - 2);
        }
        JSONObject hrefJSON = JSONObject.parseObject(hrefpara);
        // A definition with "isshow" set to "false" does nothing.
        if (hrefJSON.containsKey("isshow")&&hrefJSON.getString("isshow").equals("false")) {
            return;
        }
        // "text" names a plugin class and a method, and its "param" object receives operation,
        // template id, lock flag, business parameters and the recalculation flag before values are
        // substituted.
        JSONObject jsonObject = (JSONObject) hrefJSON.get("text");
        String pluginName = jsonObject.getString("plugin");
        String method = jsonObject.getString("method");
        JSONObject param = jsonObject.getJSONObject("param");
        param.put("operation", operation);
        param.put("templateId", requestModel.getTemplateId());

        param.put("locked", locked);
        param.put("businessParams", requestModel.getBusinessMap());
        param.put("isCal", requestModel.getRefresh());
        param = replaceCellValue(param, cellid);
        try {
            Class<?> aClass = Class.forName(pluginName);
            if (aClass == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString("不存在插件%s","MultiDeclarePlugin_4", "taxc-bdtaxr", new Object[0]) , pluginName));
            }
            // The method must take a String, JSONObject, IFormView and IFormPlugin. It is called
            // on a new instance of the class, and any failure is rethrown wrapped in a
            // RuntimeException.
            Method hyperLinkClick = aClass.getMethod(method, String.class, JSONObject.class, IFormView.class, IFormPlugin.class);
            hyperLinkClick.invoke(aClass.newInstance(), cellid, param, this.getView(), this);
            this.getView().sendFormAction(parentView);
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * Adds the clicked cell's value as "cellvalue". Every parameter whose value is a cell key in
     * the current data is then replaced by that cell's value; for example {"amt":"A#1#B"} with
     * "A#1#B" = "50" becomes {"amt":"50"}.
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
     * 添加批注
     *
     * @param cellId
     */
    private void showAddRemark(String cellId) {
        // Opens the remark form as a modal with the cell's existing remark. closedCallBack stores
        // the returned text under the "bdtaxr_declare_remark" action id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_remark");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", cellId);
        Map<String, String> remarkMap = TreeUtils.getCache(pageCache, "remark_data", Map.class);
        showParameter.setCustomParam("remarkValue", remarkMap == null ? null : remarkMap.get(cellId));
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_remark");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 查看公式明细
     *
     * @param argsMap
     * @param requestModel
     */
    private void showDetail(Map<String, Object> argsMap, DeclareRequestModel requestModel) {
        // Opens the formula detail form as a modal with the cell id, report id, formula and
        // business parameters.
        Map<String, String> map = (Map<String, String>) argsMap.get("formulaVo");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_declare_detail");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("cellid", argsMap.get("cellKey").toString());
        showParameter.setCustomParam("sbbid", String.valueOf(requestModel.getId()));
        showParameter.setCustomParam("formulaVo", map);
        showParameter.setCustomParam("businessMap", requestModel.getBusinessMap());
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_declare_detail");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the base-data list with close action "showBaseData" and preselects any ids already
     * stored in the cell.
     */
    private void showBaseData(String cellId, String entityId, String minCompany, String formulaName){
        CloseCallBack closeCallBack = new CloseCallBack(this, "showBaseData");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        ListShowParameter showParameter = TaxDeclarePluginService.setBaseData(cellId, entityId, minCompany, customParams, closeCallBack, formulaName);
        Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);
        if(showAllMap != null) {
            String value = showAllMap.get(cellId);
            if (StringUtil.isNotEmpty(value)) {
                List<Long> selectedIds = TemplateShowUtils.getBaseDataIdList(value);
                if (CollectionUtils.isNotEmpty(selectedIds)) {
                    showParameter.setSelectedRows(selectedIds.toArray());
                }
            }
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取模板
     *
     * @param getTemplateVo
     * @return
     */
    private TemplateVo getTemplate(GetTemplateVo getTemplateVo) {
        // Parses the template on each call and caches the result in this page and in the parent
        // under the key from "keyMap".
        parentPageCache = this.getView().getParentView().getPageCache();
        Map<String, String> keyMap = TreeUtils.getCache(pageCache, "keyMap", Map.class);
        TemplateVo templateMap = null;
        if (templateMap == null) {
            //解析模板并写入缓存
            templateMap = (TemplateVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.PARSE_TEMPLATE, new Object[]{getTemplateVo});
            TreeUtils.putCache(pageCache, "htmlTemplate", templateMap);
            TreeUtils.putCache(parentPageCache, keyMap.get("cacheHtmlTemplateKey"), templateMap);
        }
        return templateMap;
    }

    /**
     * Stores the list parameters under "orgModifyParams" and asks the user to confirm overwriting
     * existing data. confirmCallBack opens the list on Yes.
     */
    private void remindChange(Map<String, String> argsMap) {
        TreeUtils.putCache(this.getPageCache(), "orgModifyParams", argsMap);

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgModifyConform", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiDeclarePlugin_5", "taxc-bdtaxr", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MultiDeclarePlugin_6", "taxc-bdtaxr", new Object[0]));
        this.getView().showConfirm(ResManager.loadKDString("检测到当前行次已存在数据，重新选择优惠项目将会覆盖当前已有优惠项目及金额，请确认是否需要编辑？", "MultiDeclarePlugin_7", "taxc-bdtaxr", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

    }

    /**
     * Cancel on the overwrite question ends with no change. A Yes on "buttonCalculateCheck" runs
     * the button calculation and queues its result; with no button service the queue holds null
     * and clientCallBack skips it.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (org.apache.commons.lang.StringUtils.equals("orgModifyConform", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                Map<String, String> baseParamMap = TreeUtils.getCache(this.getPageCache(), "orgModifyParams", Map.class);
                showBaseData(baseParamMap.get("cellId"), baseParamMap.get("entityId"), baseParamMap.get("minCompany"), null);
            } else if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                return;
            }
        }else if(org.apache.commons.lang.StringUtils.equals("buttonCalculateCheck", callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            DeclareRequestModel requestModel = getRequestModel();
            DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            ButtonCalculateService buttonCalculateService = ButtonCalculateFactory.createHandler(requestModel.getTemplateType());
            Map<String, String> resultMap = null;
            if(buttonCalculateService != null){
                resultMap = buttonCalculateService.buttonCalculate(requestModel, responseModel, this);
            }
            TreeUtils.putCache(pageCache, "changeDataParams", resultMap);
            this.getView().addClientCallBack("changeDataFunc");
        }
    }


    /**
     * When the custom parameter "ParentCache" is "true", it returns the cache of the view with
     * "rootPageId", or else of the parent view. When no view is found, a PageCache is opened on
     * the root page id. Otherwise this page's own cache is returned.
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
            return null == parentView ? new PageCache(parentpageId) : parentView.getService(IPageCache.class);
        }
        return pageCache;
    }

    /**
     * Checks values across the item cells first, then defers to the template-type check handler,
     * which receives the current data even when it is null.
     */
    private boolean duplicatCheck(String cellId, String value,String number) {
        Map<String, String> data = TreeUtils.getCache(this.getPageCache(), "updata_cellid_save", Map.class);
        if(null != data){
            if(!duplicatCheckMap(data,value)){
                return false;
            }
        }
        return this.check_handler.dynCheck(data, cellId, number);
    }

    /**
     * Only keys with one of four fixed prefixes that end in "item" are compared. An equal value
     * fails, and so does a pair found in the conflict list, each with its own error notification.
     */
    private boolean duplicatCheckMap(Map<String, String> map, String value) {
        for(Map.Entry<String, String> entry : map.entrySet()){
            if(entry.getKey().startsWith("tccit_qysds_ext_dyn")
                    || entry.getKey().startsWith("tccit_nontax_summary_m")
                    || entry.getKey().startsWith("tccit_qysds_a201020_dyn1")
                    || entry.getKey().startsWith("tccit_qysds_a201020_dyn2")){
                if(entry.getKey().endsWith("item")){
                    if(entry.getValue().equals(value)){
                        this.getView().showErrorNotification(ResManager.loadKDString("已存在相同优惠项目，请重新选择", "MultiDeclarePlugin_8", "taxc-bdtaxr", new Object[0]));
                        return false;
                    }
                    if(isConflict(entry.getValue(), value)){
                        this.getView().showErrorNotification(ResManager.loadKDString("已存在加计扣除优惠项目，请重新选择", "MultiDeclarePlugin_9", "taxc-bdtaxr", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only when at least two items are given and all of them are in the fixed list of four
     * ids. Two different ids both on the list therefore conflict.
     */
    private boolean isConflict(String... items) {
        List<String> conflicts = Lists.newArrayList("1315279067611882499", "1315279067611882500", "1315279067611882497", "1315279067611882498");
        return items.length>1 && conflicts.containsAll(Stream.of(items).collect(Collectors.toList()));
    }

    private void jumpToTctrcRisk(String tctrcResultId){
        FormShowParameter param = TaxDeclarePluginService.jumpToTctrcRiskParam(tctrcResultId);
        // Nothing opens when no form parameter is built for the id.
        if (param == null) {
            return;
        }
        this.getView().showForm(param);
    }

    /**
     * 行服务处理增强服务
     *
     * @param dynRowForAdd
     * @param dynRowCellListForDel
     * @param changeCells
     * @param golVariableKeyMap
     */
    public void doDeclareReportDynAreaAssociationService(Map<String, List<Map<String, String>>> dynRowForAdd, Map<String, List<Integer>> dynRowCellListForDel, Map<String, String> changeCells, Map<String, String> golVariableKeyMap) {

        //先处理修改单元格
        if (changeCells != null && !changeCells.isEmpty()) {
            // Order matters: changed cells first, then added rows, then deleted rows. Each step
            // re-reads request, response and current data from the cache, because the step before
            // rewrote them.
            changeDataWithOutLoadPage(changeCells, golVariableKeyMap);
        }
        //处理行新增
        if (dynRowForAdd != null && !dynRowForAdd.isEmpty()) {
            DeclareRequestModel requestModel = TreeUtils.getCache(this.pageCache, "declareRequest", DeclareRequestModel.class);
            DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());

            for (Map.Entry<String, List<Map<String, String>>> entry : dynRowForAdd.entrySet()) {
                String k = entry.getKey();
                List<Map<String, String>> v = entry.getValue();
                for (Map<String, String> addRowData : v) {
                    Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);
                    addRowBusiness(requestModel, responseModel, getCurrentMap(), showAllMap, typeMap, addRowData, k, golVariableKeyMap);
                }
            }
        }

        //处理行删除
        if (dynRowCellListForDel != null && !dynRowCellListForDel.isEmpty()) {

            DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
            DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
            Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
            TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);

            for (Map.Entry<String, List<Integer>> entry : dynRowCellListForDel.entrySet()) {
                String k = entry.getKey();
                List<Integer> v = entry.getValue();
                // Rows are deleted from the highest number down, so removing one row does not
                // shift the numbers of rows still to delete. Example: rows 2 and 5 delete 5 first,
                // then 2.
                v.sort(Collections.reverseOrder());

                List<List<Cell>> cellRows = null;
                if (templateMap != null) {
                    cellRows = templateMap.getDynamicRow().get(k);
                }

                for (Integer v1 : v) {
                    // Row numbers are 1-based template rows. A number past the area's row count is
                    // logged and skipped.
                    if (cellRows != null && v1 > cellRows.size()) {
                        LOGGER.error("dynRowCellListForDel 参数下标越界，动态区域：{}、行号：{}", k, v1);
                        continue;
                    }
                    List<Cell> cells = null;
                    if (cellRows != null) {
                        cells = cellRows.get(v1 - 1);
                    }
                    if (cells != null) {
                        deleteRowBusinessWithCells(requestModel, responseModel, cells, getCurrentMap(), typeMap, golVariableKeyMap);
                    }
                }
            }
        }

    }

    /**
     * Applies changes like changeDataBusiness but neither renders nor updates the parent. It only
     * adds the affected keys to the caller's map, so extensions can chain changes before one final
     * render.
     */
    @SuppressWarnings("unchecked")
    public void changeDataWithOutLoadPage(Map<String, String> changeCellMap, Map<String, String> golVariableKeyMap) {
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
        Map<String, String> keyMap = TreeUtils.getCache(pageCache, "keyMap", Map.class);
        Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);
        TemplateVo template = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        Map<String, String> currentMap = getCurrentMap();

        Map<String, Map<String, String>> vriableKeysCollectionMap = responseModel.getVariableKeys();
        Map<String, String> varibleKeyList = new HashMap<>(1);
        Map<String, String> changeData = new HashMap<>(changeCellMap.size());

        // Null values become empty strings before conversion and recalculation.
        for (Map.Entry argsMap : changeCellMap.entrySet()) {
            String cellId = argsMap.getKey().toString();
            String value = argsMap.getValue() == null ? "" : argsMap.getValue().toString();
            changeData.put(cellId, value);
            if (vriableKeysCollectionMap.get(cellId) != null) {
                varibleKeyList.putAll(vriableKeysCollectionMap.get(cellId));
            }
        }
        Map<String, String> changCellMap = changCellMap(changeData, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap);
        currentMap.putAll(changCellMap);

        golVariableKeyMap.putAll(varibleKeyList);

        Map<String, String> showData = changeData(currentMap, responseModel, requestModel, varibleKeyList, typeMap);
        Map<String, String> changeShowData = new HashMap<>(1);
        for (String key : varibleKeyList.keySet()) {
            changeShowData.put(key, showData.get(key));
        }
        changeShowData = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_DECLARE_SHOW_DATA, new Object[]{showData, responseModel.getAllFormulas().getCelltypeFormulas(), typeMap});
        showData.putAll(changeShowData);
        if (showAllMap != null) {
            showAllMap.putAll(showData);

        }
        TreeUtils.putCache(pageCache, "showData", showAllMap);
        TreeUtils.putCache(pageCache, "declareData", responseModel);
    }

    /**
     * 添加动态行并处理动态区域联动，返回受影响的变量key
     *
     * @param dynamicRowNo
     * @param addRowData
     * @return
     */
    public Map<String, String> handleAddDynamicRow(String dynamicRowNo, Map<String, String> addRowData) {
        // Adds a row and then lets the dynamic-row extension react to it. When the caller supplied
        // cell values, the extension also gets them re-keyed to the new row and reacts to them as
        // a change. All affected keys are returned.
        Map<String, String> golVariableKeyMap = new HashMap<>();
        DeclareRequestModel requestModel = TreeUtils.getCache(pageCache, "declareRequest", DeclareRequestModel.class);
        DeclareResponseModel responseModel = TreeUtils.getCache(pageCache, "declareData", DeclareResponseModel.class);
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFields(requestModel, responseModel.getDynRowList());
        Map<String, String> currentMap = getCurrentMap();
        Map<String, String> showAllMap = TreeUtils.getCache(pageCache, "showData", Map.class);

        addRowBusiness(requestModel, responseModel, currentMap, showAllMap, typeMap, addRowData, dynamicRowNo, golVariableKeyMap);

        //处理动态区域联动
        DeclareDynamicRowCalculateService declareDynamicRowCalculateService = DeclareDynamicRowCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareDynamicRowCalculateService != null) {
            DeclareDynamicRowCalculateServiceResult declareDynamicRowCalculateServiceResult = declareDynamicRowCalculateService.dynamicRowCalculateAfterAddRow(dynamicRowNo, requestModel, responseModel, this);
            if (declareDynamicRowCalculateServiceResult != null) {
                //处理新增行
                Map<String, List<Map<String, String>>> dynRowForAdd = declareDynamicRowCalculateServiceResult.getDynRowForAdd();
                //处理删除行
                Map<String, List<Integer>> dynRowCellListForDel = declareDynamicRowCalculateServiceResult.getDynRowCellListForDel();
                //处理修改单元格
                Map<String, String> changeCells = declareDynamicRowCalculateServiceResult.getChangeCells();
                doDeclareReportDynAreaAssociationService(dynRowForAdd, dynRowCellListForDel, changeCells, golVariableKeyMap);
            }

            // Row-free keys in addRowData are mapped onto the new last row before the extension
            // and changeDataWithOutLoadPage see them.
            if (addRowData != null && !addRowData.isEmpty()) {
                Map<String, String> addRowDataNewKey = parseAddRowDataCellKey(addRowData, dynamicRowNo);
                if (addRowDataNewKey != null && !addRowDataNewKey.isEmpty()) {
                    //处理动态区域联动
                    declareDynamicRowCalculateServiceResult = declareDynamicRowCalculateService.dynamicRowCalculate(addRowDataNewKey, requestModel, responseModel, this);
                    if (declareDynamicRowCalculateServiceResult != null) {
                        //处理新增行
                        Map<String, List<Map<String, String>>> dynRowForAdd = declareDynamicRowCalculateServiceResult.getDynRowForAdd();
                        //处理删除行
                        Map<String, List<Integer>> dynRowCellListForDel = declareDynamicRowCalculateServiceResult.getDynRowCellListForDel();
                        //处理修改单元格
                        Map<String, String> changeCells = declareDynamicRowCalculateServiceResult.getChangeCells();
                        doDeclareReportDynAreaAssociationService(dynRowForAdd, dynRowCellListForDel, changeCells, golVariableKeyMap);
                    }
                    changeDataWithOutLoadPage(addRowDataNewKey, golVariableKeyMap);
                }
            }
        }

        return golVariableKeyMap;
    }

    /**
     * Maps row-free keys onto the area's last template row, which the row just added has become.
     * Example: "A#B" with three template rows gives "A#3#B". It returns null when no template or
     * area rows are cached.
     */
    private Map<String, String> parseAddRowDataCellKey(Map<String, String> addRowData, String dynamicRowNo) {
        Map<String, String> result = new HashMap<>(1);
        TemplateVo templateMap = TreeUtils.getCache(pageCache, "htmlTemplate", TemplateVo.class);
        Map<String, List<List<Cell>>> dynRow = null;
        if (templateMap != null) {
            dynRow = templateMap.getDynamicRow();
        }
        if (dynRow == null) {
            return null;
        }
        List<List<Cell>> listRow = dynRow.get(dynamicRowNo);
        if (listRow == null || listRow.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> entry : addRowData.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            String[] splits = k.split("#");
            result.put(splits[0] + "#" + listRow.size() + "#" + splits[1], v);
        }
        return result;
    }

    /**
     * 判断当前cellKey是否为维度行，且包含行号
     *
     * @param cellKey
     * @return
     */
    public boolean checkIsDynCell(String cellKey) {
        // True only for keys of exactly three '#' parts with an integer middle part: "A#3#B" is
        // true, "A#x#B" and "A#B" are false.
        String[] splits = cellKey.split("#");
        if (splits.length == 3) {
            try {
                Integer.parseInt(splits[1]);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

}
