/*
 * Keeps only the additional-tax rows that come from the tax-rate table and are not of rate type
 * SLLX-03.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 匹配附加税（费）非减免类税码
 */
public class AdditionalTaxNotReliefRateCallService extends AdditionalTaxCallService {

    /**
     * 过滤掉，不需要计算到列表上的行
     */
    @Override
    protected List<TaxcodeDetailDto> filterTaxCodeDetailRow(Map<String, Object> param, List<TaxcodeDetailDto> taxcodeDetailDtoList) {
        // 只保留税率表来源的行，并去掉税率类型为SLLX-03的行
        taxcodeDetailDtoList.removeIf(row -> !StringUtil.equalsIgnoreCase(row.getResultSource(), "bd_taxrate"));
        // The list passed in is modified in place. Rows without a result object are kept, and the
        // rate-type comparison ignores case.
        taxcodeDetailDtoList.removeIf(row -> ObjectUtils.isNotEmpty(row.getResultObject()) && StringUtil.equalsIgnoreCase(row.getResultObject().getString("taxratetype.number"), "SLLX-03"));
        // The same modified list is returned, not a copy.
        return taxcodeDetailDtoList;
    }
}
