/*
 * Resolves a tax code result from tax code details already stored in the parameter map, with no
 * live lookup, then computes amounts and records the outcome in the context's shared business
 * parameters. callService runs callTaxCodeAndBackResult, which builds a base result, derives a
 * cache key from taxation system, tax type and area group, and reads the matching detail list from
 * param. When details exist, callService replaces them with calculateAmount's output and appends
 * the result to a shared save list. In both cases it adds the report key to a shared delete list.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class CacheCallService extends AbstractCallService {
    private static final Log logger = LogFactory.getLog(CacheCallService.class);

    /**
     * 从参数缓存中取税码明细并返回结果
     */
    @Override
    protected TaxcodeResultDto callTaxCodeAndBackResult(Map<String, Object> param, FormulaVo formulaVo) {
        String reportkey = formulaVo.getFormulaKey();
        TaxcodeResultDto taxcodeResultDto = initTaxCodeResultDto(param, formulaVo);
        List<Long> taxTypeList = new ArrayList<>(16);
        taxTypeList.add(taxcodeResultDto.getTaxtype());
        List<Map<Long, Long>> taxProductList = new ArrayList<>(8);
        List<Map<Long, Long>> taxAptitudeList = new ArrayList<>(8);
        List<Map<Long, Long>> processList = new ArrayList<>(8);
        List<Map<Long, Long>> addressTypeList = new ArrayList<>(8);
        Map<Long, Long> addressType = ObjectUtils.isNotEmpty(param) ? (Map<Long, Long>) param.get("addressType") : null;
        String ttctag = ObjectUtils.isNotEmpty(param) ? (String) param.get("ttctag") : "";

        // Reads the plugin parameter keyed by the formula key, e.g. "codePluginParam_A1_1" with
        // value "5" gives 5; an absent or empty value gives 0, which means the result's own area
        // group is used below.
        long tabtaxareagroup = ObjectUtils.isEmpty(param.get("codePluginParam_" + reportkey + "_1")) ? 0L : Long.parseLong((String) param.get("codePluginParam_" + reportkey + "_1"));
        if (addressType != null) {
            addressTypeList.add(addressType);
        } else {
            // Without a supplied address type, a one-entry map is built, keyed by the effective
            // area group and mapped to a fixed id.
            addressType = new HashMap<Long, Long>(16);
            addressType.put(0L == tabtaxareagroup ? taxcodeResultDto.getTaxareagroup() : tabtaxareagroup, 1036241275604686848L);
            addressTypeList.add(addressType);
        }
        // The prefix must match the key the details were cached under, e.g. taxation system 1, tax
        // type 2 and area group 3 give "1_2_3", so the lookup key is "1_2_3_taxcodedetail".
        String taxcodekeyprefix = taxcodeResultDto.getTaxationsys() + "_" + taxcodeResultDto.getTaxtype() + "_" + (0L == tabtaxareagroup ? taxcodeResultDto.getTaxareagroup() : tabtaxareagroup);
        // The product, aptitude and process lists are always empty here, and country is logged as
        // 0; they appear only in the log text.
        logger.info(new StringBuilder()
                .append("CacheCallService 调用计税服务找税码条件：")
                .append("reportkey ").append(reportkey)
                .append("orgid = ").append(taxcodeResultDto.getOrgId())
                .append(",country = ").append(0L)
                .append(",taxationsys = ").append(taxcodeResultDto.getTaxationsys())
                .append(",taxTypeList = ").append(taxTypeList.toString())
                .append(",validDate = ").append(new Date())
                .append(",taxProductList = ").append(taxProductList.toString())
                .append(",addressTypeList = ").append(addressTypeList.toString())
                .append(",taxAptitudeList = ").append(taxAptitudeList.toString())
                .append(",processList = ").append(processList.toString())
                .toString());

        List<TaxcodeDetailDto> taxcodeResult = ObjectUtils.isNotEmpty(param) && param.containsKey(taxcodekeyprefix + "_taxcodedetail") ?
                (List<TaxcodeDetailDto>) param.get(taxcodekeyprefix + "_taxcodedetail") : null;

        // An absent or empty list returns the base result with no tax code number or name set.
        if (ObjectUtils.isEmpty(taxcodeResult)) {
            logger.info("DefaultCallService:调用计税服务找税码结果为空");
            return taxcodeResultDto;
        }
        // Only the first detail supplies the number and name; a null first entry gives empty
        // strings.
        String codenumber = ObjectUtils.isNotEmpty(taxcodeResult.get(0)) ? taxcodeResult.get(0).getTaxCodeNumber() : "";
        String taxcodeName = ObjectUtils.isNotEmpty(taxcodeResult.get(0)) ? taxcodeResult.get(0).getTaxCodeName() : "";
        logger.info("DefaultCallService:调用计税服务找税码结果" + (ObjectUtils.isNotEmpty(codenumber) ? codenumber : ""));
        taxcodeResultDto.setTaxcodeNumber(codenumber);
        taxcodeResultDto.setTaxcodeName(taxcodeName);
        buildTaxcodeResultDto(param, taxcodeResultDto, taxcodeResult);
        return taxcodeResultDto;
    }

    @Override
    public TaxcodeResultDto callService(Context context, Map<String, Object> param, FormulaVo formulaVo) {
        TaxcodeResultDto taxcodeResultDto = callTaxCodeAndBackResult(param, formulaVo);
        List<TaxcodeResultDto> saveTaxcodeDetailDtoList = new ArrayList<>(16);
        List<String> deleteCellkeyList = new ArrayList<>(12);
        // The two lists are created once and stored in the business parameters, so later calls
        // with the same context append to the same lists. Without business parameters they stay
        // local and are discarded.
        if (context.getBusinessParam() != null) {
            if (!context.getBusinessParam().containsKey("saveTaxcodeDetailDtoList")) {
                context.getBusinessParam().put("saveTaxcodeDetailDtoList", saveTaxcodeDetailDtoList);
            } else {
                saveTaxcodeDetailDtoList = (List<TaxcodeResultDto>) context.getBusinessParam().get("saveTaxcodeDetailDtoList");
            }
            if (!context.getBusinessParam().containsKey("deleteCellkeyList")) {
                context.getBusinessParam().put("deleteCellkeyList", deleteCellkeyList);
            } else {
                deleteCellkeyList = (List<String>) context.getBusinessParam().get("deleteCellkeyList");
            }
        }
        // With no details, nothing is saved, but the report key is still added to the delete list.
        if (ObjectUtils.isEmpty(taxcodeResultDto.getTaxcodeDetailDtoList())) {
            deleteCellkeyList.add(taxcodeResultDto.getReportkey());
            return taxcodeResultDto;
        }
        // Amounts are computed from the split start date and the details kept by
        // buildTaxcodeResultDto.
        List<TaxcodeDetailDto> lastDetailDtoList = calculateAmount(context, param, formulaVo, taxcodeResultDto.getSplitstartdate(), taxcodeResultDto.getTaxcodeDetailDtoList());
        taxcodeResultDto.setTaxcodeDetailDtoList(lastDetailDtoList);
        saveTaxcodeDetailDtoList.add(taxcodeResultDto);
        deleteCellkeyList.add(taxcodeResultDto.getReportkey());
        return taxcodeResultDto;
    }

    /**
     * 过滤税码计算结果明细行
     */
    @Override
    protected List<TaxcodeDetailDto> filterTaxCodeDetailRow(Map<String, Object> param, List<TaxcodeDetailDto> taxcodeDetailDtoList) {
        // Removes rows in place and returns the same list; the comparison ignores case, so
        // "BD_TAXRATE" is kept.
        taxcodeDetailDtoList.removeIf(row -> !StringUtil.equalsIgnoreCase(row.getResultSource(), "bd_taxrate"));
        return taxcodeDetailDtoList;
    }

    @Override
    public Date getFirstDayOfYearByDraftPurpose(Map<String, Object> param) {
        // skssqq only gates the result: when it is absent or does not parse, null is returned even
        // if taxPeriodyear is set.
        Date skssqq = ObjectUtils.isNotEmpty(param.get("skssqq")) ?
                DateUtils.stringToDate2((String) param.get("skssqq")) : null;
        if (ObjectUtils.isEmpty(skssqq)) {
            return null;
        }
        // The returned date is taxPeriodyear parsed with the same converter, or null when it is
        // absent.
        return ObjectUtils.isNotEmpty(param.get("taxPeriodyear")) ?
                DateUtils.stringToDate2(param.get("taxPeriodyear").toString()) : null;
    }
}
