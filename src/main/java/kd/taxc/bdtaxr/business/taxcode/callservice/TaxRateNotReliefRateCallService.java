/*
 * Narrows detail rows one step beyond the default service: after the bd_taxrate filter, rows whose
 * result object carries tax-rate type number SLLX-03 are dropped.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TaxRateNotReliefRateCallService  extends DefaultCallService{
    /**
     * 过滤税码计算结果明细行
     */
    @Override
    protected List<TaxcodeDetailDto> filterTaxCodeDetailRow(Map<String, Object> param, List<TaxcodeDetailDto>  taxcodeDetailDtoList) {
        List<TaxcodeDetailDto> list = super.filterTaxCodeDetailRow(param, taxcodeDetailDtoList);
        // Rows with an empty result object are kept; the type compare ignores case, and the list
        // is changed in place.
        list.removeIf(row -> ObjectUtils.isNotEmpty(row.getResultObject())
                && StringUtil.equalsIgnoreCase(row.getResultObject().getString("taxratetype.number"), "SLLX-03"));
        return list;
    }
}
