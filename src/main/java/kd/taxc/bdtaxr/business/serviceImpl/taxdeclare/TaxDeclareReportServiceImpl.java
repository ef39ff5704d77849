/*
 * Recalculates and exports tax declaration reports by chaining shared data, formula, check and
 * save services with extension handlers chosen by template type. recalDeclare rebuilds a request
 * from JSON and refreshes and recalculates the data. It then runs formula and risk checks and
 * aborts if the pre-save check returns code 500. Otherwise it saves the report, its risk items,
 * its tree data and its business data in that order. export loads display values through either
 * the new data path or the legacy template query, then renders the template together with the list
 * of sheets to hide. Handlers are fetched from their factories on every call, and a step is
 * skipped when its factory yields null.
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.formula.FormulaService;
import kd.taxc.bdtaxr.business.formula.impl.FormulaServiceImpl;
import kd.taxc.bdtaxr.business.multidideclare.DeclareReportHelpService;
import kd.taxc.bdtaxr.business.service.taxdeclare.BaseDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.ChangeDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.DeclareRequestService;
import kd.taxc.bdtaxr.business.service.taxdeclare.SavetaxDeclareService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareReportService;
import kd.taxc.bdtaxr.business.subplugin.declare.DeclareBizExtendHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.DeclareReportSaveFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.DeclareReportTreeFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.refactor.declare.savecheck.TaxDeclareCheckFactory;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.TctrcwarningVo;

public class TaxDeclareReportServiceImpl implements TaxDeclareReportService {

    private static Log LOGGER = LogFactory.getLog(TaxDeclareReportServiceImpl.class);

    /**
     * Handler fields are reassigned from their factory on each call using the request's template
     * type, so they hold whatever the most recent call on this instance found.
     */
    private DeclareReportCalculateService declareReportCalculateService;

    private DeclareReportTreeService declareReportTreeService;

    private DeclareReportSaveService declareReportSaveService;

    private DeclareRequestService declareRequestService = new DeclareRequestServiceImpl();

    /**
     * These service instances are static, so every TaxDeclareReportServiceImpl shares one of each.
     */
    private static TaxDeclareDataService taxDeclareDataService = new TaxDeclareDataServiceImpl();

    private static BaseDataService baseDataService = new BaseDataServiceImpl();

    private static ChangeDataService changeDataService = new ChangeDataServiceImpl();

    private static SavetaxDeclareService savetaxDeclareService = new SavetaxDeclareServiceImpl();

    private static FormulaService formulaService = new FormulaServiceImpl();

    private DeclareReportHideService declareReportHideService;

    @Override
    public void generateDeclare() {
    }

    @Override
    public void recalDeclare(String declareRequestJson) {
        // The request is flagged for refresh and marked as an edit before metadata and data are
        // loaded, because every later step receives this same model.
        DeclareRequestModel requestModel = declareRequestService.build(declareRequestJson);
        requestModel.setRefresh(true);
        requestModel.setOperation("edit");
        // The field map is built from metadata with no dynamic rows passed. The same map is shared
        // by refreshData, afterCalculate and saving.
        Map<String, EntityField> typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, null);
        DeclareResponseModel responseModel = taxDeclareDataService.refreshData(requestModel, typeMap);
        // When a calculator exists for the template type, its afterCalculate result replaces the
        // refreshed response.
        declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportCalculateService != null) {
            responseModel = declareReportCalculateService.afterCalculate(requestModel, responseModel,
                    responseModel.getDynRowList(), typeMap);
        }
        TaxDeclarePluginService.checkResponse(requestModel, responseModel);
        Map<String, String> currentMap = responseModel.getData();
        // Formula checks run on the final data map. Their results, together with the warnings from
        // getRiskResult, are what saveRiskItem later stores.
        List<Map<String, String>> checkResultList = formulaService.checkFormulasNew(requestModel, currentMap, responseModel.getParamMap(), responseModel.getDynRowList());
        TctrcwarningVo riskResultMap = TaxDeclarePluginService.getRiskResult(requestModel);

        // A 500 code from the template's pre-save check throws KDBizException before anything is
        // saved; any other code lets saving proceed.
        BaseResult baseResult = TaxDeclareCheckFactory.createHandler(requestModel.getTemplateType()).beforeSaveCheck(null, currentMap, responseModel);
        if (500 == baseResult.getCode()) {
            throw new KDBizException("Calculate Response Data Error!");
        }
        // String.valueOf turns a null id into the text "null", which both save calls below then
        // receive as sbbId.
        String sbbId = String.valueOf(requestModel.getId());
        // The returned map is copied below and passed on to the business-data saves.
        Map<String, String> resultMap = savetaxDeclareService.saveTaxDeclare(sbbId, null, currentMap, null, requestModel, responseModel, currentMap);
        savetaxDeclareService.saveRiskItem(sbbId, checkResultList, riskResultMap.getTctrcwarning(), 2);

        // treeData stays null when no tree handler exists for the template type, and the save step
        // then receives null.
        Map<String, Object> treeData = null;
        declareReportTreeService = DeclareReportTreeFactory.createHandler(requestModel.getTemplateType());
        if (declareReportTreeService != null) {
            treeData = declareReportTreeService.loadTreeByCurrentData(requestModel, responseModel, requestModel.getSheetName(), requestModel.getDataSource(), currentMap);
        }
        // Later puts overwrite earlier ones. Extend params go in first, then the fixed keys orgId,
        // skssqq, skssqz and Id replace any extend params with the same name, and the business map
        // may overwrite those in turn. For example, an extend param orgId of 1 is replaced by the
        // request's org id, and remarks is set last from the business value.
        Map<String, Object> requestMap = new HashMap<>(1);
        if (requestModel.getExtendParams() != null) {
            requestMap.putAll(requestModel.getExtendParams());
        }
        requestMap.put("orgId", requestModel.getOrgId());
        requestMap.put("skssqq", requestModel.getSkssqq());
        requestMap.put("skssqz", requestModel.getSkssqz());
        requestMap.put("Id", requestModel.getId());
        requestMap.putAll(requestModel.getBusinessMap());
        requestMap.put("remarks", requestModel.getBusinessValue("remarks"));
        // Copies the save result into an Object-valued map so it can be passed where Map<String,
        // Object> is expected.
        Map<String, Object> resultMap1 = new HashMap<>(resultMap);
        declareReportSaveService = DeclareReportSaveFactory.createHandler(requestModel.getTemplateType());
        if (declareReportSaveService != null) {
            // Tree data is copied into a new map before saving, and an empty tree is passed as
            // null.
            declareReportSaveService.saveTeeData(requestModel, (treeData != null && !treeData.isEmpty()) ? (Map) treeData.entrySet().stream().collect(Collectors.toMap(k -> k.getKey(), v -> v.getValue())) : null);
            declareReportSaveService.saveBusinessData(requestMap, resultMap1);
        }
        // The generic business-data extension runs after the template-specific save, whether or
        // not a save handler exists.
        DeclareBizExtendHelper.saveBusinessData(requestMap, resultMap1);
    }

    @Override
    public String export(DeclareRequestModel requestModel, boolean isNewTemplate) {
        // typeMap and cellTypeFormulas stay null on the legacy path; only the new renderer
        // receives them.
        Map<String, EntityField> typeMap = null;
        Map<String, FormulaVo> cellTypeFormulas = null;
        Map<String, String> valMap ;
        if (isNewTemplate) {
            long start = System.currentTimeMillis();
            DeclareResponseModel responseModel = taxDeclareDataService.queryData(requestModel);
            // Query and rendering times are logged separately, in milliseconds.
            LOGGER.info("TaxDeclareReportServiceImpl.queryData:" + (System.currentTimeMillis() - start));
            valMap = responseModel.getData();
            typeMap = DeclareReportHelpService.getEntityFieldsByMetadata(requestModel, responseModel.getDynRowList());
            // Raw values are converted to display form using the field types before cell formulas
            // and base data are looked up.
            valMap = changeDataService.changeToShow(valMap, responseModel, typeMap, "");
            cellTypeFormulas = CacheFormulaService.getCellTypeFormulas(requestModel.getTemplateId(), responseModel.getDynRowList());
            // 查询基础资料
            baseDataService.queryBaseData(valMap, responseModel.getDynRowList(), requestModel);
        } else {
            // The legacy path reads values from the stored report by template type and id, with no
            // metadata conversion.
            valMap = TemplateShowUtils.queryData(requestModel.getTemplateType(), requestModel.getId().toString(), "_");
        }
        List<String> hideSheets = null;
        // Without a hide handler, hideSheets stays null, and both renderers receive null.
        declareReportHideService = DeclareReportHideFactory.createHandler(requestModel.getTemplateType());
        if (declareReportHideService != null) {
            hideSheets = declareReportHideService.hideSheets(requestModel);
        }
        //模板html
        DynamicObject template = TemplateUtils.getTemplateDynamicObjectById(requestModel.getTemplateId());
        long start = System.currentTimeMillis();
        String templateHtml;
        // Two different TemplateShowUtils classes do the rendering, and only the new one takes
        // field types and cell formulas.
        if (isNewTemplate) {
            templateHtml = kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils.downResultExcelNew(template, hideSheets, valMap, typeMap, cellTypeFormulas);
        } else {
            templateHtml = TemplateShowUtils.downResultExcel(template, hideSheets, valMap);
        }
        LOGGER.info("TaxDeclareReportServiceImpl.downResultExcelNew:" + (System.currentTimeMillis() - start));
        return templateHtml;
    }

}
