/*
 * Keeps, after the bd_taxrate filter, only rows whose tax-rate type number is SLLX-03, the
 * opposite of TaxRateNotReliefRateCallService. It also reports the value as an interval tax rate
 * taken from the sub-details rather than the inherited result value.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeSubDetailDto;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TaxRateReliefRateCallService extends DefaultCallService{
    /**
     * 过滤税码计算结果明细行
     */
    @Override
    protected List<TaxcodeDetailDto> filterTaxCodeDetailRow(Map<String, Object> param, List<TaxcodeDetailDto>  taxcodeDetailDtoList) {
        List<TaxcodeDetailDto> list = super.filterTaxCodeDetailRow(param, taxcodeDetailDtoList);
        // As in the sibling class, rows with an empty result object survive, so they can sit
        // beside SLLX-03 rows.
        list.removeIf(row -> ObjectUtils.isNotEmpty(row.getResultObject())
                && !StringUtil.equalsIgnoreCase(row.getResultObject().getString("taxratetype.number"), "SLLX-03"));
        return list;
    }
    @Override
    public String getResultValue(TaxcodeResultDto taxcodeResultDto){
        // "0.00" comes back unless the DTO exists and has both a tax code name and a number.
        if(ObjectUtils.isNotEmpty(taxcodeResultDto) && StringUtil.isNotEmpty(taxcodeResultDto.getTaxcodeName()) && StringUtil.isNotEmpty(taxcodeResultDto.getTaxcodeNumber())){
            // An AtomicReference holds the value because the lambdas below cannot assign a local
            // variable.
            AtomicReference<String> value = new AtomicReference<>();
            value.set("0.00");
            List<TaxcodeDetailDto>  list = taxcodeResultDto.getTaxcodeDetailDtoList();
            if(ObjectUtils.isNotEmpty(list)){
                list.stream().forEach(row -> {
                    List<TaxcodeSubDetailDto>  subDetailDtoList = row.getTaxcodeSubDetailDtoList();
                    if(ObjectUtils.isNotEmpty(subDetailDtoList)){
                        //取最后一条子明细的适用税率
                        subDetailDtoList.stream().forEach(o -> {
                            // Each sub-detail overwrites the value, so the result is the last
                            // sub-detail of the last row that has any. For rows with rates [3, 6]
                            // and [], the result is "6".
                            value.set(String.valueOf(o.getIntervalTaxRate()));
                        });
                    }
                });
            }
            return value.get();
        }
        return "0.00";
    }
}
