/*
 * Matches additional tax (fee) codes. The only difference from the base lookup is that the tax
 * type sent to the calculation service comes from the formula's second plugin parameter. The dto
 * built by initTaxCodeResultDto still carries the tax type parsed from param "taxtype". That
 * value, not the plugin one, is used when old results are deleted and new ones saved. Filtering,
 * amount calculation and saving are inherited unchanged.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto;
import kd.taxc.bdtaxr.common.helper.ttc.TtcCalculateServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 匹配附加税（费）税码，税种取自插件参数
 */
public class AdditionalTaxCallService extends AbstractCallService {
    private static final Log logger = LogFactory.getLog(AdditionalTaxCallService.class);

    @Override
    protected TaxcodeResultDto callTaxCodeAndBackResult(Map<String, Object> param, FormulaVo formulaVo) {
        // 公式id
        String reportkey = formulaVo.getFormulaKey();
        // 拼接taxcodeResultDto
        TaxcodeResultDto taxcodeResultDto = initTaxCodeResultDto(param, formulaVo);
        List<Long> taxTypeList = new ArrayList<>(16);
        // 税种取第二个插件参数
        long taxTypeTab = ObjectUtils.isEmpty(param.get(PARAMKEY + "_" + formulaVo.getFormulaKey() + "_1")) ? 0L
                : Long.parseLong((String) param.get(PARAMKEY + "_" + formulaVo.getFormulaKey() + "_1"));
        taxTypeList.add(taxTypeTab);
        List<Map<Long, Long>> taxProductList = new ArrayList<>(8);
        List<Map<Long, Long>> taxAptitudeList = new ArrayList<>(8);
        List<Map<Long, Long>> processList = new ArrayList<>(8);
        List<Map<Long, Long>> addressTypeList = new ArrayList<>(8);
        // Uses the same address default as the base class: the area group mapped to a fixed id
        // when param has no "addressType".
        Map<Long, Long> addressType = ObjectUtils.isNotEmpty(param) ? (Map<Long, Long>) param.get("addressType") : null;
        String ttctag = ObjectUtils.isNotEmpty(param) ? (String) param.get("ttctag") : "";
        if (addressType != null) {
            addressTypeList.add(addressType);
        } else {
            addressType = new HashMap<>(16);
            // 默认适用地区
            addressType.put(taxcodeResultDto.getTaxareagroup(), 1036241275604686848L);
            addressTypeList.add(addressType);
        }
        logger.info("AdditionalTaxCallService:调用计税服务找税码条件：reportkey:" + reportkey
                + "orgid = " + taxcodeResultDto.getOrgId() + ",country = "
                + 0L + ",taxationsys = "
                + taxcodeResultDto.getTaxationsys() + ",taxTypeList = "
                + taxTypeList + ",validDate = "
                + new Date() + ",taxProductList = "
                + taxProductList + ",addressTypeList = "
                + addressTypeList + ",taxAptitudeList = "
                + taxAptitudeList + ",processList = "
                + processList);
        // 调计算服务
        TaxResult<List<TaxcodeDetailDto>> taxResult = TtcCalculateServiceHelper.callTaxCodeServiceByCondition(taxcodeResultDto.getOrgId(),
                0L, taxcodeResultDto.getTaxationsys(), ttctag, new Date(), taxTypeList, taxProductList, addressTypeList, taxAptitudeList, processList);

        // Same reduced test as the base class: a non-empty result with a non-empty data list. Here
        // the first row's result number is logged instead of its tax code number.
        if (!ObjectUtils.isEmpty(taxResult) && (!ObjectUtils.isNotEmpty(taxResult) || !ObjectUtils.isEmpty(taxResult.getData()))) {
            logger.info("AdditionalTaxCallService:调用计税服务找税码结果" + taxResult.getData().get(0).getResultNumber());
            // Any filterTaxCodeDetailRow override in a subclass applies at this point.
            buildTaxcodeResultDto(param, taxcodeResultDto, taxResult.getData());
        } else {
            // 返回结果为空
            logger.info("AdditionalTaxCallService:调用计税服务找税码结果为空");
        }
        return taxcodeResultDto;
    }
}
