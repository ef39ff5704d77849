/*
 * Runs as a background task that loads a tax declaration, fills it with data and builds everything
 * a form needs to show it. The results go back to the caller through feedbackCustomdata. execute
 * reads the serialized request from params and gets field metadata. queryData then either
 * re-fetches and recalculates (refreshData) or reads stored data by data source (queryDBData).
 * After that execute adds base data, the template, the directory tree, formula checks and risk
 * results. Each result is written into the same params map as a JSON string. Progress is reported
 * at 0, 10, 30, 50 and 80 percent.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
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
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.ChangeDataServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareRequestServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.DeclareTemplateServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.SavetaxDeclareServiceImpl;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.DeclareReportTreeFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.TctrcwarningVo;

import org.apache.commons.lang3.StringUtils;

public class TaxDeclareCalTask extends AbstractTask {
    /**
     * Key under which the per-field display data is returned in params.
     */
    private static final String ARSEDATAFORSHOW = "parseDataForShow";
    private TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
    private DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();
    /**
     * Chosen per run in refreshData from the request's template type, and null when the factory
     * has no handler for that type.
     */
    private DeclareReportCalculateService declareReportCalculateService;
    private DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();
    /**
     * Chosen per run in execute from the template type; when null, no tree is loaded and
     * "treeData" is sent as JSON of null.
     */
    private DeclareReportTreeService declareReportTreeService;
    private BaseDataService baseDataService = new BaseDataServiceImpl();
    private FormulaService formulaService = new FormulaServiceImpl();
    private SavetaxDeclareService savetaxDeclareService = new SavetaxDeclareServiceImpl();
    private ChangeDataService changeDataService = new ChangeDataServiceImpl();
    private String message;

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        // Any exception from the steps below is caught. It is reported as resultStatus "false"
        // plus the exception message in failureReason, so the caller always gets custom data once
        // the request is present.
        try {
            // 进度条
            String feedbackMsg = ResManager.loadKDString("数据计算中，请稍后。",
                    "TaxDeclareCalTask_0", "taxc-bdtaxr");
            // Percent values passed to feedbackProgress only increase over the run: 0, 10, 30, 50,
            // 80.
            feedbackProgress(0, feedbackMsg, null);

            // 申报请求
            String requestStr = (String) params.getOrDefault("declareRequest", StringUtils.EMPTY);
            if (StringUtil.isBlank(requestStr)) {
                requestStr = (String) params.getOrDefault("declareRequestData", StringUtils.EMPTY);
            }
            // If both keys are missing or blank, the task ends without sending any progress or
            // custom data beyond the initial 0 percent.
            if (StringUtil.isBlank(requestStr)) {
                return;
            }
            DeclareRequestModel requestModel = SerializationUtils.fromJsonString(requestStr, DeclareRequestModel.class);
            // declareRequestService builds, from the raw JSON string, the request model that every
            // later step uses.
            requestModel = declareRequestService.build(requestStr);
            // Both values default to empty strings and are only passed on to tree loading.
            String selectNode = (String) params.getOrDefault("selectNode", StringUtils.EMPTY);
            String sourceFrom = (String) params.getOrDefault("sourceFrom", StringUtils.EMPTY);

            //查询字段类型
            Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, null);
            feedbackProgress(10, feedbackMsg, null);

            //查询数据
            DeclareResponseModel responseModel = this.queryData(requestModel, typeMap, params);
            feedbackProgress(30, feedbackMsg, null);
            // The response is checked against the request before any of its data is used.
            TaxDeclarePluginService.checkResponse(requestModel, responseModel);
            //查询基础资料数据
            Map<String, String> showData = new HashMap<>(responseModel.getData());
            baseDataService.queryBaseData(showData, responseModel.getDynRowList(), requestModel);
            feedbackProgress(50, feedbackMsg, null);
            //生成模板
            GetTemplateVo getTemplateVo = DeclareReportHelpService.getTemplateVo(requestModel, responseModel);
            getTemplateVo.setTypeMap(typeMap);
            TemplateVo template = declareTemplateService.getTemplate(getTemplateVo);
            // The template from the service is then adjusted using the calculated response and the
            // type map.
            template = DeclareReportHelpService.parseTemplateByCalResponse(template, requestModel, responseModel, typeMap);

            //查询目录树：
            Map<String, Object> treeData = null;
            declareReportTreeService = DeclareReportTreeFactory.createHandler(requestModel.getTemplateType());
            if (declareReportTreeService != null) {
                treeData = declareReportTreeService.loadTreeByCurrentData(requestModel, responseModel, selectNode, sourceFrom, showData);
            }

            feedbackProgress(80, feedbackMsg, null);
            // 公式验证结果
            List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, showData, responseModel.getParamMap(), responseModel.getDynRowList());
            // 将变量转换成界面展示的数据
            showData = changeDataService.changeToShow(showData, responseModel, typeMap, requestModel.getOperation());

            // 风险自检
            TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
            // Only for the "read" operation are the formula results and risk warnings saved
            // against the request id, which must then be non-null.
            if ("read".equals(requestModel.getOperation())) {
                savetaxDeclareService.saveRiskItem(requestModel.getId().toString(), checkFormulaList, riskResultMap.getTctrcwarning(), 2);
            }

            // 将类型转换成普通字段类型
            Map<String, String> newTypeMap = new HashMap<>(typeMap.size());
            // 需要查询基础资料的字段
            Map<String, String> baseTypeMap = new HashMap<>(50);

            // parseTypeMap fills both maps: plain field types go into newTypeMap, and fields that
            // need a base-data lookup go into baseTypeMap.
            TaxDeclarePluginService.parseTypeMap(typeMap, newTypeMap, baseTypeMap);
            //前台展示初始化时需要的数据变换:
            Map<String, Map<String, String>> parseDataForShow = TaxDeclarePluginService.parseShowData(showData, newTypeMap);

            List<String> hisCellList = null;
            // History cells are only looked up for "read"; for other operations "hisCellList" is
            // not added to params.
            if ("read".equals(requestModel.getOperation())) {
                hisCellList = TaxDeclarePluginService.queryHasHisCell(requestModel.getId().toString());
                params.put("hisCellList", SerializationUtils.toJsonString(hisCellList));
            }
            Map<String, Map<String, String>> sheetCellMap = template.getSheetCellMap();
            // From here each output is stored in params as a JSON string; the caller reads them by
            // these keys.
            params.put("sheetCellMap", SerializationUtils.toJsonString(sheetCellMap));
            params.put("declareRequest", SerializationUtils.toJsonString(requestModel));
            params.put("declareData", SerializationUtils.toJsonString(responseModel));
            params.put("resultData", SerializationUtils.toJsonString(responseModel.getData()));
            params.put("showData", SerializationUtils.toJsonString(showData));
            params.put("htmlTemplate", SerializationUtils.toJsonString(template));
            params.put("riskResultMap", SerializationUtils.toJsonString(riskResultMap));
            params.put("treeData", SerializationUtils.toJsonString(treeData));
            params.put(ARSEDATAFORSHOW, SerializationUtils.toJsonString(parseDataForShow));
            params.put("baseTypeMap", SerializationUtils.toJsonString(baseTypeMap));
            params.put("newTypeMap", SerializationUtils.toJsonString(newTypeMap));
            params.put("checkResultList", SerializationUtils.toJsonString(checkFormulaList));

            // The same params map, now holding all outputs, is returned to the caller as custom
            // data.
            this.feedbackCustomdata(params);
        } catch (Exception e) {
            params.put("resultStatus", "false");
            params.put("failureReason", e.getMessage());
            this.feedbackCustomdata(params);
        }
    }

    /**
     * Picks the data path by the request's refresh flag: true re-fetches through refreshData,
     * false reads stored data through queryDBData.
     */
    private DeclareResponseModel queryData(DeclareRequestModel requestModel, Map<String, EntityField> metaTypeMap, Map<String, Object> params) {
        // A null flag is treated as false; without this, unboxing it in the check below would
        // throw a NullPointerException.
        if (requestModel.getRefresh() == null) {
            requestModel.setRefresh(Boolean.FALSE);
        }
        DeclareResponseModel responseModel = new DeclareResponseModel();
        // 刷新取数
        if (requestModel.getRefresh()) {
            responseModel = this.refreshData(requestModel, metaTypeMap);
        }
        // 查询数据库中的数据
        if (!requestModel.getRefresh()) {
            responseModel = this.queryDBData(requestModel, params);
            //覆盖和抽取的数据存在动态行的情况要单独处理
            metaTypeMap = TaxDeclarePluginService.expanFieldsTypeByDynRow(metaTypeMap, responseModel.getDynRowList());
        }
        return responseModel;
    }

    /**
     * Re-fetches the data through the data service, then lets the template type's calculation
     * handler adjust the result if one exists.
     */
    private DeclareResponseModel refreshData(DeclareRequestModel requestModel, Map<String, EntityField> metaTypeMap) {
        DeclareResponseModel responseModel = taxDeclareDataService.refreshData(requestModel, metaTypeMap); // 刷新取数

        declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportCalculateService != null) {
            // The handler may return a different response object, and that object replaces the
            // fetched one.
            responseModel = declareReportCalculateService.afterCalculate(requestModel, responseModel, responseModel.getDynRowList(), metaTypeMap);
        }
        return responseModel;
    }

    /**
     * Chooses the stored source by data source: "history" and "taxBureau" get the custom params,
     * and any other value, null included, falls through to the plain declaration query.
     */
    private DeclareResponseModel queryDBData(DeclareRequestModel requestModel, Map<String, Object> customParams) {
        DeclareResponseModel responseModel = new DeclareResponseModel();
        if ("history".equals(requestModel.getDataSource())) { // 历史数据不刷新取数
            responseModel = taxDeclareDataService.queryHistoryData(requestModel, customParams); // 查询历史数据
        } else if ("taxBureau".equals(requestModel.getDataSource())) { //  税局申报数据不刷新取数
            responseModel = taxDeclareDataService.queryTaxBureauData(requestModel, customParams); // 查询税局申报数据
        } else {
            responseModel = taxDeclareDataService.queryData(requestModel); // 查询申报数据
        }
        return responseModel;
    }

    private void allRequiredFieldValidator(String orgId) {
        if (!StringUtils.isNotBlank(orgId)) {
            return;
        }
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
        if (taxMain == null) {
            return;
        }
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
            ErrorCode errorCode = new ErrorCode("allRequiredField", String.format(
                    ResManager.loadKDString("【%1$s】纳税主体信息维护不完整，请先完善纳税主体信息。", "TaxDeclarePlugin_4", "taxc-bdtaxr"), orgname));
            throw new KDBizException(errorCode);
        }
    }

}
