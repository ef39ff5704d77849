/*
 * Builds field-type maps, check-formula sets and template views for a declaration report, and runs
 * its recalculation and validation. Most methods ask a factory for a handler keyed by the request
 * model's template type. When no handler exists, they fall back to a default: the input unchanged,
 * null, the current map, or a passing CheckResult. The class keeps only two static members: a
 * logger and one shared TaxDeclareDataServiceImpl used by reGetData. Check methods first evaluate
 * ordinary check formulas filtered by the showItems flags, then the template's dynamic-row check
 * formulas, and report failures as maps whose "content" entry holds the message.
 */
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.service.taxdeclare.TaxDeclareDataService;
import kd.taxc.bdtaxr.business.serviceImpl.taxdeclare.TaxDeclareDataServiceImpl;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.basedata.VersionBaseDataServiceFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.basedata.service.VersionBaseDataService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.DeclareReportCalculateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.DeclareReportChangeDataServiceFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service.DeclareReportChangeDataService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.DeclareReportEntityFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service.DeclareReportEntityService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.DeclareReportHideFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.DeclareReportTemplateFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.business.template.DynamicRowBizBusiness;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DeclareServiceEnum;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.verify.CheckResult;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;
import kd.taxc.bdtaxr.common.vo.DeclareDataCheckVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowCheckVo;
import kd.taxc.bdtaxr.common.vo.DynamicRowFormulaVo;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.GetTemplateVo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless utility: every member is static, so one set of hooks and one data service serve all
 * callers.
 */
public class DeclareReportHelpService {

    /**
     * Used only to log how long getEntityFieldsByMetadata takes.
     */
    private static Log LOGGER = LogFactory.getLog(DeclareReportHelpService.class);

    /**
     * One instance shared by all callers through reGetData.
     */
    private static TaxDeclareDataService taxDeclareDataService =new TaxDeclareDataServiceImpl();


    /**
     * Throws IllegalArgumentException when the request, its model id or its template id is null.
     * The base map comes from GET_FIELDS_TYPE_SHOW_BY_VERSION for the model, template, dynamic
     * rows and the period skssqq to skssqz. Business fields from the template-type handler are
     * first passed through GET_ALL_FIEDS_TYPE with the dynamic rows and then merged in.
     */
    public static Map<String, EntityField> getEntityFields(DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList){
        if (requestModel == null || requestModel.getModelId() == null || requestModel.getTemplateId() == null){
            throw new IllegalArgumentException("Illegal Arguments!");
        }
        //从模型下获取数据
        Map<String, EntityField> typeMap =(Map<String, EntityField>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_FIELDS_TYPE_SHOW_BY_VERSION, requestModel.getModelId(), requestModel.getTemplateId(), dynRowList, requestModel.getSkssqq(), requestModel.getSkssqz());
        //特殊处理
        DeclareReportEntityService declareReportEntityService = DeclareReportEntityFactory.createHandler(requestModel.getTemplateType());
        if (declareReportEntityService != null) {
            Map<String, EntityField> businessTypeMap = declareReportEntityService.getBusinessEntityFields(requestModel, dynRowList);
            // If the base map is null, the business fields are dropped and null is returned.
            // putAll lets a business entry replace a base entry with the same key.
            if (typeMap != null) {
                businessTypeMap=(Map<String, EntityField>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_ALL_FIEDS_TYPE, businessTypeMap,dynRowList);
                typeMap.putAll(businessTypeMap);
            }
        }
        return typeMap;
    }

    /**
     * Same merge as getEntityFields, with three differences: it reads the request's metadata map
     * instead of querying by model version, it throws KDBizException rather than
     * IllegalArgumentException, and business fields are merged as returned without the
     * GET_ALL_FIEDS_TYPE pass.
     */
    public static Map<String, EntityField> getEntityFieldsByMetadata(DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList){
        long start=System.currentTimeMillis();
        if (requestModel == null || requestModel.getMetaDataMap() == null || requestModel.getTemplateId() == null){
            throw new KDBizException("Illegal Arguments!");
        }
        //从模型下获取数据
        Map<String, EntityField> typeMap = TaxDeclarePluginService.getFieldsTypeByDynRowMap(requestModel.getMetaDataMap(),dynRowList);
        //特殊处理
        DeclareReportEntityService declareReportEntityService = DeclareReportEntityFactory.createHandler(requestModel.getTemplateType());
        if (declareReportEntityService != null) {
            Map<String, EntityField> businessTypeMap = declareReportEntityService.getBusinessEntityFields(requestModel, dynRowList);
            if (typeMap != null) {
                typeMap.putAll(businessTypeMap);
            }
        }
        // Elapsed time covers the metadata lookup and the handler call; it is logged only on
        // success, since the null checks throw before this line.
        LOGGER.info("logflag getEntityFieldsByMetadata cost:{}ms",System.currentTimeMillis()-start);
        return typeMap;
    }

    /**
     * 按照权限查询是否是纳税人主体
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayerWithPerm() {
        // Queries with the current user's id from RequestContext. A null result, a failed result
        // and empty data all give a new empty list, so the caller sees no difference between
        // "failed" and "no organisations".
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
        if (!ObjectUtils.isEmpty(taxResult) && taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 按照权限查询是否是纳税人主体
     */
    public static List<Long> queryTaxcOrgIdByIsTaxpayerWithPerm(String appId, String entityNum, String permItemId) {
        // Converts the current user id with Long.valueOf and narrows the permission query to the
        // given app, entity and permission item. It uses the same empty-list fallback as the
        // overload above.
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryOrgIdByViewWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()), appId, entityNum, permItemId);
        if (!ObjectUtils.isEmpty(taxResult) && taxResult.isSuccess() && !ObjectUtils.isEmpty(taxResult.getData())) {
            return taxResult.getData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns an empty list when the lookup fails or finds nothing, never null, so callers can
     * iterate the result directly.
     */
    public static List<DynamicObject> queryTaxcOrgByOrgIds(List<Long> orgIds){
        TaxResult<List<DynamicObject>> listTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
        if (!ObjectUtils.isEmpty(listTaxResult) && listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
            return listTaxResult.getData();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Loads check formulas for the template and the response's dynamic rows. If either the
     * formulas or showItems is null, the unfiltered result, possibly null, is returned as is.
     * Otherwise only keys whose showItems value is exactly "1" are kept. Example: showItems
     * {A:"1", B:"0"} with formulas keyed A, B and C keeps only A; C is dropped because it has no
     * entry.
     */
    public static Map<String, List<FormulaVo>> getCheckFormulas(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> showItems) {
        Map<String, List<FormulaVo>> checkFormulas = (Map<String, List<FormulaVo>>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CHECK_FORMULAS, requestModel.getTemplateId(), responseModel.getDynRowList());
        if (checkFormulas == null || showItems == null) {
            return checkFormulas;
        }
        // A new map is built, so the map from getMethod is not modified; the formula lists
        // themselves are shared with it.
        Map<String, List<FormulaVo>> checkFormulasNew = new HashMap<String, List<FormulaVo>>(checkFormulas.size());
        for (Map.Entry<String, List<FormulaVo>> entry : checkFormulas.entrySet()) {
            if ("1".equals(showItems.get(entry.getKey()))) {
                checkFormulasNew.put(entry.getKey(), entry.getValue());
            }
        }
        return checkFormulasNew;
    }

    /**
     * Same filtering as getCheckFormulas, but the formulas are limited to one check type. The
     * arguments go to getMethod in the order template id, check type, dynamic rows.
     * checkBeforeSave passes "B".
     */
    public static Map<String, List<FormulaVo>> getCheckFormulasByType(Long templateId, List<DynamicRowModel> dynRowList, Map<String, String> showItems, String checkType) {
        Map<String, List<FormulaVo>> checkFormulas = (Map<String, List<FormulaVo>>) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CHECK_FORMULAS_BY_CHECK_TYPE, templateId,checkType, dynRowList);
        if (checkFormulas == null || showItems == null) {
            return checkFormulas;
        }
        Map<String, List<FormulaVo>> checkFormulasNew = new HashMap<String, List<FormulaVo>>(checkFormulas.size());
        for (Map.Entry<String, List<FormulaVo>> entry : checkFormulas.entrySet()) {
            if ("1".equals(showItems.get(entry.getKey()))) {
                checkFormulasNew.put(entry.getKey(), entry.getValue());
            }
        }
        return checkFormulasNew;
    }

    /**
     * Without a handler for the template type, the template passed in is returned unchanged; with
     * one, the handler's result replaces it.
     */
    public static TemplateVo parseTemplateByData(DeclareRequestModel requestModel, TemplateVo template, Map<String, String> data, List<DynamicRowModel> dynRowList) {
        DeclareReportTemplateService declareReportTemplateService = DeclareReportTemplateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportTemplateService != null) {
            template = declareReportTemplateService.parseTemplateByData(template,data,dynRowList);
        }
        return template;
    }

    /**
     * Lets the template-type handler reshape the template from a calculation response and field
     * types; otherwise returns the input template.
     */
    public static TemplateVo parseTemplateByCalResponse(TemplateVo template, DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String,EntityField> typeMap){

        DeclareReportTemplateService declareReportTemplateService = DeclareReportTemplateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportTemplateService != null){
            template = declareReportTemplateService.parseTemplateByCalResponse(template,requestModel,responseModel,typeMap);
        }
        return template;
    }

    /**
     * Same hook pattern, with the currently shown data also given to the handler.
     */
    public static TemplateVo parseTemplateByCurrentData(TemplateVo template, DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String,EntityField> typeMap, Map<String, String> showData){
        DeclareReportTemplateService declareReportTemplateService = DeclareReportTemplateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportTemplateService != null){
            template = declareReportTemplateService.parseTemplateByCurrentData(template,requestModel,responseModel,typeMap,showData);
        }
        return template;
    }

    /**
     * Returns null, not an empty collection, when the template type has no version base-data
     * handler, so callers must null-check.
     */
    public static DynamicObjectCollection getVersionBaseData (DeclareRequestModel requestModel, String entityName, String selectFields, QFilter[] filters){
        VersionBaseDataService versionBaseDataService = VersionBaseDataServiceFactory.createHandler(requestModel.getTemplateType());
        if (versionBaseDataService != null) {
            return versionBaseDataService.getVersionBaseData(requestModel, entityName, selectFields, filters);
        }
        return null;
    }


    /**
     * With a null request, returns an empty GetTemplateVo with no models or hide lists set. With
     * no hide handler, both models are set and all four hide lists stay null.
     */
    public static GetTemplateVo getTemplateVo(DeclareRequestModel requestModel, DeclareResponseModel responseModel){
        GetTemplateVo getTemplateVo = new GetTemplateVo();
        if (requestModel == null){
            return getTemplateVo;
        }
        List<String> hideRows = null;
        List<String> hideCols = null;
        List<String> hideModificationNotes = null;
        List<String> hideSheets = null;
        DeclareReportHideService declareReportHideService = DeclareReportHideFactory.createHandler(requestModel.getTemplateType());
        if (declareReportHideService != null){
            // Row hiding based on dynamic rows is skipped when there is no response model, leaving
            // hideRows null at this point.
            hideRows = responseModel == null ? null : declareReportHideService.hideRow(responseModel.getDynRowList());
            hideCols = declareReportHideService.hideCol(requestModel);
            // Rows hidden because of request fields are appended after the rows hidden by
            // dynamic-row data. When hideRow returned a list, they are appended into that same
            // list.
            List<String> hideRowsByRequestModel = declareReportHideService.hideRowByRequestModel(requestModel);
            if (CollectionUtils.isNotEmpty(hideRowsByRequestModel)){
                // A list sized for the request-based rows is created only when the dynamic-row
                // step produced none.
                if (hideRows == null) {
                    hideRows = new ArrayList<>(hideRowsByRequestModel.size());
                }
                hideRows.addAll(hideRowsByRequestModel);
            }
            hideModificationNotes = declareReportHideService.hideModificationNotes();
            hideSheets = declareReportHideService.hideSheets(requestModel);
        }
        getTemplateVo.setRequestModel(requestModel);
        getTemplateVo.setResponseModel(responseModel);
        getTemplateVo.setHideRows(hideRows);
        getTemplateVo.setHideCols(hideCols);
        getTemplateVo.setHideModificationNotes(hideModificationNotes);
        getTemplateVo.setHideSheets(hideSheets);
        return getTemplateVo;
    }


    /**
     * Stores the changed values as preData on the caller's request model, so the change outlives
     * this call. It is set before field types are built and the shared service refreshes, so both
     * steps see it. responseModel must not be null because its dynamic rows are read.
     */
    public static DeclareResponseModel reGetData(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> changedDatas){

        requestModel.setPreData(changedDatas);
        Map<String, EntityField> typeMap = getEntityFieldsByMetadata(requestModel, responseModel.getDynRowList());
        return taxDeclareDataService.refreshData(requestModel, typeMap);
    }

    /**
     * Sets preData like reGetData, then builds version-based field types and loads the calculation
     * formulas. It runs CALCULATE_DECLARE_DATA directly. Unlike refreshData, no afterCalculate
     * hook is applied to the result.
     */
    public static DeclareResponseModel reGetMultiData(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> changedDatas){
        requestModel.setPreData(changedDatas);
        Map<String, EntityField> typeMap = getEntityFields(requestModel, responseModel.getDynRowList());
        // Loaded from the request model and the old response's dynamic rows before responseModel
        // is replaced by the new result.
        FormulaCollectionVo allFormulas = (FormulaCollectionVo) DeclareServiceEnum.getMethod(DeclareServiceEnum.GET_CAL_FORMULAS,requestModel,responseModel.getDynRowList());
        responseModel=(DeclareResponseModel)DeclareServiceEnum.getMethod(DeclareServiceEnum.CALCULATE_DECLARE_DATA,requestModel, allFormulas, responseModel.getDynRowList(),typeMap);
        return responseModel;
    }

    /**
     * With no change-data handler for the template type, the change is allowed: empty message,
     * result true.
     */
    public static CheckResult checkDataCustomBeforeChange(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo){
        DeclareReportChangeDataService declareReportChangeDataService = DeclareReportChangeDataServiceFactory.createHandler(declareChangeDataCheckCustomVo.getRequestModel().getTemplateType());
        if (declareReportChangeDataService != null){
            return declareReportChangeDataService.checkDataCustomBeforeChange(declareChangeDataCheckCustomVo);
        }
        return new CheckResult("",true);
    }

    /**
     * Without a handler, the current map is returned as is, so the change is kept unmodified.
     */
    public static Map<String, String> adjustDataCustomAfterChange(DeclareChangeDataCheckCustomVo declareChangeDataCheckCustomVo){
        DeclareReportChangeDataService declareReportChangeDataService = DeclareReportChangeDataServiceFactory.createHandler(declareChangeDataCheckCustomVo.getRequestModel().getTemplateType());
        if (declareReportChangeDataService != null){
            return declareReportChangeDataService.afterChangeData(declareChangeDataCheckCustomVo);
        }
        return declareChangeDataCheckCustomVo.getCurrentMap();
    }

    /**
     * Validates data before saving using only check type "B". It returns a failing result with the
     * message of the first failure only. Dynamic-row checks run only when every ordinary check
     * formula passes. Example: if two ordinary formulas fail, only the first message is reported
     * and dynamic rows are never checked.
     */
    public static CheckResult checkBeforeSave(DeclareDataCheckVo declareDataCheckVo){
        Map<String, List<FormulaVo>> checkFormulas = getCheckFormulasByType(declareDataCheckVo.getRequestModel().getTemplateId(), declareDataCheckVo.getDynRowList(), declareDataCheckVo.getShowItems(), "B");
        // The formulas are evaluated against the current data and field types; each returned map
        // is one failure.
        List<Map<String, String>> checkFormulaList = (List<Map<String, String>>) DeclareServiceEnum.getMethod(DeclareServiceEnum.CAL_CHECK_FORMULAS, declareDataCheckVo.getRequestModel(), declareDataCheckVo.getCurrentMap(), checkFormulas, declareDataCheckVo.getTypeMap());
        if (CollectionUtils.isNotEmpty(checkFormulaList)) {
            return new CheckResult(checkFormulaList.get(0).get("content"), false);
        }
        //动态行校验
        Map<String, List<DynamicRowFormulaVo>> dynamicRowCheckFormulas = DynamicRowBizBusiness.getCheckFormulas(declareDataCheckVo.getRequestModel().getTemplateId(), "B");
        // Emptiness is tested with the common utils ObjectUtils, not the dataentity ObjectUtils
        // imported above.
        if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(dynamicRowCheckFormulas)) {
            DynamicRowCheckVo checkVo = new DynamicRowCheckVo();
            checkVo.setRequestModel(declareDataCheckVo.getRequestModel());
            checkVo.setFormulas(dynamicRowCheckFormulas);
            checkVo.setData(declareDataCheckVo.getCurrentMap());
            checkVo.setDynRowList(declareDataCheckVo.getDynRowList());
            checkVo.setTypeMap(declareDataCheckVo.getTypeMap());
            List<Map<String, String>> dynamicRowCheckResult = DynamicRowBizBusiness.calCheckFormulas(checkVo);
            if (CollectionUtils.isNotEmpty(dynamicRowCheckResult)) {
                return new CheckResult(dynamicRowCheckResult.get(0).get("content"), false);
            }
        }
        // Reached only when neither check stage produced a failure.
        return new CheckResult("",true);
    }

    /**
     * Calculates the declaration data from the given formulas, then lets a template-type calculate
     * handler post-process and replace the response. Without a handler, the plain calculation
     * result is returned.
     */
    public static DeclareResponseModel refreshData(DeclareRequestModel requestModel, FormulaCollectionVo Formulas, List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {
        DeclareResponseModel responseModel = (DeclareResponseModel) DeclareServiceEnum.getMethod(DeclareServiceEnum.CALCULATE_DECLARE_DATA, requestModel, Formulas, dynRowList, typeMap);
        DeclareReportCalculateService declareReportCalculateService = DeclareReportCalculateFactory.createHandler(requestModel.getTemplateType());
        if (declareReportCalculateService != null) {
            responseModel = declareReportCalculateService.afterCalculate(requestModel, responseModel,dynRowList,typeMap);
        }
        return responseModel;
    }


    /**
     * Evaluates a single style formula by wrapping it in a one-element list. It returns the value
     * stored under that formula's key, which is null if the evaluation produced no entry for it.
     */
    public static String getFormulaNameByCurrentData(Map<String, String> data, Map param, Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList, FormulaVo formulaVo) {
        Map<String, String> result = (Map<String, String>) DeclareServiceEnum.getMethod(DeclareServiceEnum.CAL_STYLE_FORMULAS, data, param, typeMap, dynRowList, Collections.singletonList(formulaVo));
        return result.get(formulaVo.getFormulaKey());
    }

    /**
     * Unlike checkBeforeSave, collects every failure instead of stopping at the first. Ordinary
     * formulas are limited by showItems and evaluated against showData; dynamic-row failures are
     * appended after them.
     */
    public static List<Map<String, String>> doCheckFormula(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> showItems, Map<String, String> showData, Map<String, EntityField> typeMap) {
        Map<String, List<FormulaVo>> checkFormulas = getCheckFormulas(requestModel, responseModel, showItems);
        List<Map<String, String>> checkFormulaList = (List<Map<String, String>>) DeclareServiceEnum.getMethod(DeclareServiceEnum.CAL_CHECK_FORMULAS, requestModel, showData, checkFormulas, typeMap);
        //动态行校验
        Map<String, List<DynamicRowFormulaVo>> dynamicRowCheckFormulas = DynamicRowBizBusiness.getCheckFormulas(requestModel.getTemplateId(),null);
        if (kd.taxc.bdtaxr.common.utils.ObjectUtils.isNotEmpty(dynamicRowCheckFormulas)) {
            DynamicRowCheckVo checkVo = new DynamicRowCheckVo();
            checkVo.setRequestModel(requestModel);
            checkVo.setFormulas(dynamicRowCheckFormulas);
            checkVo.setData(showData);
            checkVo.setDynRowList(responseModel.getDynRowList());
            checkVo.setTypeMap(typeMap);
            List<Map<String, String>> dynamicRowCheckResult = DynamicRowBizBusiness.calCheckFormulas(checkVo);
            if(CollectionUtils.isNotEmpty(dynamicRowCheckResult)) {
                // Appends into the list returned by CAL_CHECK_FORMULAS, so that list must be
                // non-null whenever dynamic-row checks fail.
                checkFormulaList.addAll(dynamicRowCheckResult);
            }
        }
        return checkFormulaList;
    }
}
