/*
 * Hooks into the declaration-report formula calculation for the form that
 * DeclareReportCalculateFactory routes here under the USA_CIT code. Before formulas run,
 * beforeCalFormula reads tax code numbers from the request's business map, loads their detail rows
 * and places them in the formula's business parameters. After formulas run, afterCalFormula takes
 * lists that the calculation left in the context's business parameters and persists them: it
 * deletes old results, saves new ones and saves temporary objects. The first afterCalculate
 * returns its input as is, and the second defers to the interface default.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxcode.TaxCodeResultBussiness;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto;
import kd.taxc.bdtaxr.common.helper.TaxcCombineBusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GtcpDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {
    private static final Logger log = LoggerFactory.getLogger(GtcpDeclareReportCalculateServiceImpl.class);

    @Override
    public DeclareResponseModel afterCalculate(DeclareRequestModel declareModel, DeclareResponseModel data, List<DynamicRowModel> dynRowList,
                                               Map<String, EntityField> typeMap) {
        // This form needs no post-processing, so the response is returned as received.
        return data;
    }

    @Override
    public Map<String, String> afterCalculate(Map<String, String> showData) {
        return DeclareReportCalculateService.super.afterCalculate(showData);
    }

    @Override
    public void beforeCalFormula(DeclareRequestModel requestModel, CalFormulaContext context, Map<String, String> data, FormulaCalVo formulaCalVo,
                                 FormulaCollectionVo formulas, Map<String, String> variableKeys) {
        log.info("GtcpDeclareReportCalculateServiceImpl beforeCalFormula");
        // The numbers arrive as a JSON string array under allTaxCodeNumberList; without that key
        // an empty list is used, so getAllTaxcodeDetails loads nothing and adds no detail keys.
        List<String> allTaxCodeNumberList = requestModel.getBusinessMap().containsKey("allTaxCodeNumberList") ?
                JsonUtil.fromJsonList(requestModel.getBusinessMap().get("allTaxCodeNumberList"),String.class) : new ArrayList<>();
        getAllTaxcodeDetails(requestModel, allTaxCodeNumberList, formulaCalVo);
    }

    @Override
    public void afterCalFormula(DeclareRequestModel requestModel, CalFormulaContext context, Map<String, String> data, FormulaCalVo formulaCalVo,
                                FormulaCollectionVo formulas, Map<String, String> variableKeys) {
        // Everything here is driven by lists that the formula calculation put into the context's
        // business parameters; with no context or an empty parameter map, nothing is deleted or
        // saved.
        if (ObjectUtils.isNotEmpty(context) && ObjectUtils.isNotEmpty(context.getBusinessParam())) {
            // A missing taxtype or taxareagroup defaults to "0", and a missing draftpurpose
            // defaults to "nssb". The first two are parsed with Long.parseLong only when there are
            // cells to delete, and a non-numeric value then throws NumberFormatException before
            // anything is saved.
            String taxtype = requestModel.getBusinessMap().containsKey("taxtype") ? requestModel.getBusinessMap().get("taxtype"): "0";
            String taxareagroup = requestModel.getBusinessMap().containsKey("taxareagroup") ? requestModel.getBusinessMap().get("taxareagroup"): "0";
            String draftpurpose = requestModel.getBusinessMap().containsKey("draftpurpose") ? requestModel.getBusinessMap().get("draftpurpose"): "nssb";
            List<TaxcodeResultDto> saveTaxcodeDetailDtoList = null;
            List<String> deleteCellkeyList = null;
            if (context.getBusinessParam().containsKey("saveTaxcodeDetailDtoList")) {
                saveTaxcodeDetailDtoList = (List<TaxcodeResultDto>)context.getBusinessParam().get("saveTaxcodeDetailDtoList");
            }
            if (context.getBusinessParam().containsKey("deleteCellkeyList")) {
                deleteCellkeyList = (List<String>)context.getBusinessParam().get("deleteCellkeyList");
            }
            // Old results for the listed cell keys are removed first, scoped by org, template,
            // taxation system, tax type, the skssqq and skssqz dates, area group and draft
            // purpose; the new results are written below.
            if (ObjectUtils.isNotEmpty(deleteCellkeyList)) {
                TaxcodeResultDto taxcodeResultDto = new TaxcodeResultDto(requestModel.getOrgId(), requestModel.getTemplateId(), requestModel.getTaxationsys(),
                        Long.valueOf(Long.parseLong(taxtype)), DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()),
                        Long.valueOf(Long.parseLong(taxareagroup)), draftpurpose);
                TaxCodeResultBussiness.deleteOldResult(taxcodeResultDto, deleteCellkeyList);
            }
            if (ObjectUtils.isNotEmpty(saveTaxcodeDetailDtoList)) {
                TaxCodeResultBussiness.saveResult(saveTaxcodeDetailDtoList);
            }

            // Temporary tax code objects are saved in one batch call after the results; this runs
            // even when the delete and save lists are absent.
            if (context.getBusinessParam().containsKey("saveTaxcodeTempList")) {
                List<DynamicObject> saveTaxcodeTempList = (List<DynamicObject>)context.getBusinessParam().get("saveTaxcodeTempList");
                SaveServiceHelper.save(saveTaxcodeTempList.toArray(new DynamicObject[saveTaxcodeTempList.size()]));
            }
        }
    }

    /**
     * Groups the loaded details by a business-map value rather than by tax code: for each tax code
     * number N, the key is businessMap[N + "_taxcode"] + "_taxcodedetail". For example, if codes
     * T1 and T2 both map to A, their details are merged under A_taxcodedetail, and a code with no
     * mapping lands under null_taxcodedetail. Details whose result source is bd_minimumtax are
     * also copied to A_minimumtaxdetail.
     */
    private void getAllTaxcodeDetails(DeclareRequestModel requestModel, List<String> allTaxCodeNumberList, FormulaCalVo formulaCalVo) {
        Map<String, String> businessMap = requestModel.getBusinessMap();
        Map<String, List<TaxcodeDetailDto>> detailMap = new HashMap<>(12);
        Map<String, List<TaxcodeDetailDto>> minimumtaxDetailMap = new HashMap<>(12);
        if (ObjectUtils.isNotEmpty(allTaxCodeNumberList)) {
            TaxResult<Map<String, List<TaxcodeDetailDto>>> dynamicResult = TaxcCombineBusinessDataServiceHelper.loadExtentByTaxcCodeNumbersGroupByTaxCode(allTaxCodeNumberList);
            // A failed or empty load leaves both maps empty, so nothing is added to the formula
            // parameters.
            if (ObjectUtils.isNotEmpty(dynamicResult) && dynamicResult.isSuccess() && ObjectUtils.isNotEmpty(dynamicResult.getData())) {
                for (Map.Entry<String, List<TaxcodeDetailDto>> entry : dynamicResult.getData().entrySet()) {
                    String entrykey = entry.getKey() + "_taxcode";
                    String mapkey = businessMap.get(entrykey) + "_taxcodedetail";
                    // A key is created even for a code whose detail list is empty, so the formula
                    // still sees an empty list for it; the minimum-tax map only gets a key when a
                    // matching detail exists.
                    if (!detailMap.containsKey(mapkey)) {
                        detailMap.put(mapkey, new ArrayList<>());
                    }
                    if (ObjectUtils.isNotEmpty(entry.getValue())) {
                        detailMap.get(mapkey).addAll(entry.getValue());
                        for (TaxcodeDetailDto taxcodeDetailDto : entry.getValue()) {
                            if ("bd_minimumtax".equals(taxcodeDetailDto.getResultSource())) {
                                if (!minimumtaxDetailMap.containsKey(businessMap.get(entrykey) + "_minimumtaxdetail")) {
                                    minimumtaxDetailMap.put(businessMap.get(entrykey) + "_minimumtaxdetail", new ArrayList<>());
                                }
                                minimumtaxDetailMap.get(businessMap.get(entrykey) + "_minimumtaxdetail").add(taxcodeDetailDto);
                            }
                        }
                    }
                }
            }
        }
        // The maps are merged only into an existing, non-empty business parameter map; otherwise
        // the loaded details are discarded. putAll replaces any earlier value under the same key.
        if (ObjectUtils.isNotEmpty(formulaCalVo) && ObjectUtils.isNotEmpty(formulaCalVo.getBusinessParam())) {
            formulaCalVo.getBusinessParam().putAll(detailMap);
            formulaCalVo.getBusinessParam().putAll(minimumtaxDetailMap);
        }
    }


}
