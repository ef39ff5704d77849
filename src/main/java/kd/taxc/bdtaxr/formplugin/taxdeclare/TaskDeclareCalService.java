/*
 * Builds everything a tax declaration report screen needs from one request: it reads the request
 * JSON out of params, gets the report data either by recalculating it or by reading stored,
 * history or tax-bureau data, and then derives the template, an optional tree, formula check
 * results, risk results and typed display data. declareCal is the only public entry and writes
 * every result back into the same params map as JSON strings. queryData chooses between
 * refreshData and queryDBData using the request's refresh flag. The service instances are static
 * and shared by all calls.
 */
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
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
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.TctrcwarningVo;

public class TaskDeclareCalService {

    private static final String PARSE_DATA_FOR_SHOW = "parseDataForShow";
    /**
     * Each service implementation is created once when the class loads and is reused by every call
     * to the static methods below.
     */
    private static final TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();
    private static final DeclareTemplateService declareTemplateService = new DeclareTemplateServiceImpl();
    private static DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();
    private static final BaseDataService baseDataService = new BaseDataServiceImpl();
    private static final FormulaService formulaService = new FormulaServiceImpl();
    private static final SavetaxDeclareService savetaxDeclareService = new SavetaxDeclareServiceImpl();
    private static final ChangeDataService changeDataService = new ChangeDataServiceImpl();

    /**
     * Expects params to hold the request JSON under "declareRequest" or "declareRequestData", and
     * returns the same map instance with the computed entries added. Any existing values under
     * those keys are overwritten.
     */
    public static Map<String, Object> declareCal(Map<String, Object> params) {
        //数据计算中，请稍后。
        ResManager.loadKDString("数据计算中，请稍后。", "TaxDeclareCalTask_0", "taxc-bdtaxr");
        // The "declareRequest" key wins whenever it is present, even if it maps to null;
        // "declareRequestData" is read only when that key is absent.
        String requestStr = (String) (params.containsKey("declareRequest") ? params.get("declareRequest") : params.get("declareRequestData"));
        DeclareRequestModel requestModel = SerializationUtils.fromJsonString(requestStr, DeclareRequestModel.class);
        // The model is rebuilt from the same JSON by the request service, and only this rebuilt
        // model is used from here on.
        requestModel = declareRequestService.build(requestStr);
        // Missing keys become empty strings, so the tree loader never receives null for them.
        String selectNode = (String) params.getOrDefault("selectNode", "");
        String sourceFrom = (String) params.getOrDefault("sourceFrom", "");
        // This field metadata is reused below to build the template, convert the display values
        // and split the types into newTypeMap and baseTypeMap.
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, null);
        DeclareResponseModel responseModel = queryData(requestModel, typeMap, params);
        // The response is checked before any of its data is used for display.
        TaxDeclarePluginService.checkResponse(requestModel, responseModel);
        // showData is a copy, so the base data added and the display conversions below leave
        // responseModel.getData() unchanged; that original data is stored separately as
        // "resultData".
        Map<String, String> showData = new HashMap(responseModel.getData());
        // Adds base-data entries to showData, using the dynamic rows of the response.
        baseDataService.queryBaseData(showData, responseModel.getDynRowList(), requestModel);
        GetTemplateVo getTemplateVo = DeclareReportHelpService.getTemplateVo(requestModel, responseModel);
        getTemplateVo.setTypeMap(typeMap);
        TemplateVo template = declareTemplateService.getTemplate(getTemplateVo);
        // The generic template is adapted to this response, and its sheetCellMap is exported
        // further down.
        template = DeclareReportHelpService.parseTemplateByCalResponse(template, requestModel, responseModel, typeMap);
        //加载树
        Map<String, Object> treeData = null;
        // A tree is built only when a handler exists for the template type; otherwise treeData
        // stays null and is serialized as a JSON null.
        DeclareReportTreeService treeService = DeclareReportTreeFactory.createHandler(requestModel.getTemplateType());
        if (treeService != null) {
            treeData = treeService.loadTreeByCurrentData(requestModel, responseModel, selectNode, sourceFrom, showData);
        }
        // Formulas are checked against showData before changeToShow converts it, so the checks see
        // the copied response data plus the base data, not the display form.
        List<Map<String, String>> checkFormulaList = formulaService.checkFormulasNew(requestModel, showData, responseModel.getParamMap(), responseModel.getDynRowList());
        // 根据不同的operate，获取不同的showData
        showData = changeDataService.changeToShow(showData, responseModel, typeMap, requestModel.getOperation());
        //获取风险数据
        TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);
        // Only the "read" operation saves the formula check results and the risk warnings against
        // the request id.
        if ("read".equals(requestModel.getOperation())) {
            savetaxDeclareService.saveRiskItem(requestModel.getId().toString(), checkFormulaList, riskResultMap.getTctrcwarning(), 2);
        }
        // Both maps start empty and are filled by parseTypeMap, which splits typeMap into the
        // per-field types used by parseShowData and the base-data types.
        Map<String, String> newTypeMap = new HashMap(typeMap.size());
        Map<String, String> baseTypeMap = new HashMap(50);
        TaxDeclarePluginService.parseTypeMap(typeMap, newTypeMap, baseTypeMap);
        //数据类型转换
        Map<String, Map<String, String>> parseDataForShow = TaxDeclarePluginService.parseShowData(showData, newTypeMap);
        List<String> hisCellList = null;
        if ("read".equals(requestModel.getOperation())) {
            hisCellList = TaxDeclarePluginService.queryHasHisCell(requestModel.getId().toString());
        }
        // Read from the template after parseTemplateByCalResponse has adapted it.
        Map<String, Map<String, String>> sheetCellMap = template.getSheetCellMap();

        // Every output is stored as a JSON string. "declareRequest" is replaced by the rebuilt
        // model, so a later call with this map reads that key first.
        params.put("sheetCellMap", SerializationUtils.toJsonString(sheetCellMap));
        params.put("declareRequest", SerializationUtils.toJsonString(requestModel));
        params.put("declareData", SerializationUtils.toJsonString(responseModel));
        params.put("resultData", SerializationUtils.toJsonString(responseModel.getData()));
        params.put("showData", SerializationUtils.toJsonString(showData));
        params.put("htmlTemplate", SerializationUtils.toJsonString(template));
        params.put("riskResultMap", SerializationUtils.toJsonString(riskResultMap));
        params.put("treeData", SerializationUtils.toJsonString(treeData));
        params.put("parseDataForShow",SerializationUtils.toJsonString(parseDataForShow));
        params.put("baseTypeMap",SerializationUtils.toJsonString(baseTypeMap));
        params.put("newTypeMap",SerializationUtils.toJsonString(newTypeMap));
        return params;
    }


    /**
     * A null refresh flag is set to false on the request itself. Because the flag does not change
     * between the two checks, exactly one branch runs and replaces the empty default response.
     */
    private static DeclareResponseModel queryData(DeclareRequestModel requestModel, Map<String, EntityField> metaTypeMap, Map<String, Object> params) {
        if (requestModel.getRefresh() == null) {
            requestModel.setRefresh(Boolean.FALSE);
        }
        DeclareResponseModel responseModel = new DeclareResponseModel();
        // 刷新数据
        if (requestModel.getRefresh()) {
            responseModel = refreshData(requestModel, metaTypeMap);
        }
        // 非刷新
        if (!requestModel.getRefresh()) {
            responseModel = queryDBData(requestModel, params);
            // Widens the field types using the dynamic rows found in stored data; the result is
            // assigned to the local parameter only.
            metaTypeMap = TaxDeclarePluginService.expanFieldsTypeByDynRow(metaTypeMap, responseModel.getDynRowList());
        }
        return responseModel;
    }

    /**
     * Recomputes the report data, then lets a calculation handler registered for the template type
     * post-process the response. With no handler, the raw recomputed response is returned.
     */
    private static DeclareResponseModel refreshData(DeclareRequestModel requestModel, Map<String, EntityField> metaTypeMap) {
        DeclareResponseModel responseModel = taxDeclareDataService.refreshData(requestModel, metaTypeMap);
        //调用计算后扩展点
        DeclareReportCalculateService calculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if (calculateService != null) {
            responseModel = calculateService.afterCalculate(requestModel, responseModel, responseModel.getDynRowList(), metaTypeMap);
        }
        return responseModel;
    }

    /**
     * "history" and "taxBureau" pass the caller's params on to their queries. Any other value,
     * including null, reads the regular stored data using the request alone; the constant-first
     * equals calls keep a null data source from throwing.
     */
    private static DeclareResponseModel queryDBData(DeclareRequestModel requestModel, Map<String, Object> customParams) {
        DeclareResponseModel responseModel = new DeclareResponseModel();
        if ("history".equals(requestModel.getDataSource())) {
            // 查历史数据
            responseModel = taxDeclareDataService.queryHistoryData(requestModel, customParams);
        } else if ("taxBureau".equals(requestModel.getDataSource())) {
            // 查税局数据
            responseModel = taxDeclareDataService.queryTaxBureauData(requestModel, customParams);
        } else {
            responseModel = taxDeclareDataService.queryData(requestModel);
        }
        return responseModel;
    }

    /**
     * 全属性非空校验
     *
     * @param orgId
     */
    private static void allRequiredFieldValidator(String orgId) {
        // A blank orgId skips the whole check. A non-blank value that is not numeric makes
        // Long.parseLong throw NumberFormatException.
        if (StringUtils.isNotBlank(orgId)) {
            DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
            // When no tax subject is found for the organization, nothing is checked and no error
            // is raised.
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
                // The check fails if the register address, register time or actual address is
                // empty, or if any of the reference ids read above (accounting standards, tax
                // office, register type, codeandname) equals "0".
                if (StringUtils.isEmpty(registeraddress) || "0".equalsIgnoreCase(admindivisionObject) || "0".equalsIgnoreCase(taxoffice)
                        || "0".equalsIgnoreCase(registertype) || StringUtils.isEmpty(registertime) || "0".equalsIgnoreCase(codeandname)
                        || StringUtils.isEmpty(actualaddress)) {
                    //【%1$s】纳税主体信息维护不完整，请先完善纳税主体信息。
                    ErrorCode errorCode = new ErrorCode("allRequiredField", String.format(ResManager.loadKDString("【%1$s】纳税主体信息维护不完整，请先完善纳税主体信息。", "TaxDeclarePlugin_4", "taxc-bdtaxr"), orgname));
                    // Raised with code "allRequiredField" and a localized message that names the
                    // organization read from taxorg.
                    throw new KDBizException(errorCode);
                }
            }
        }
    }

}
