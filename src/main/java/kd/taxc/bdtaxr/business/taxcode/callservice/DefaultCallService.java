/*
 * Looks up tax codes for one formula through the tax calculation service, then narrows the detail
 * rows to those sourced from bd_taxrate. callTaxCodeAndBackResult builds the result DTO with the
 * inherited initTaxCodeResultDto and assembles condition lists, filling only tax type and address
 * type. It sends them through TtcCalculateServiceHelper and passes any returned rows to
 * buildTaxcodeResultDto. Subclasses keep this lookup and chain filterTaxCodeDetailRow through
 * super, so each one adds its own narrowing after the bd_taxrate filter.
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
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class DefaultCallService extends AbstractCallService {
    private static final Log logger = LogFactory.getLog(DefaultCallService.class);

    /**
     * 调用计税服务找税码并返回结果
     */
    @Override
    protected TaxcodeResultDto callTaxCodeAndBackResult(Map<String, Object> param, FormulaVo formulaVo){
        // The formula key becomes part of the param key read below, for example
        // "codePluginParam_A_1" for key "A".
        String reportkey = formulaVo.getFormulaKey();
        TaxcodeResultDto taxcodeResultDto = initTaxCodeResultDto(param,formulaVo);
        List<Long> taxTypeList = new ArrayList<>(16);
        taxTypeList.add(taxcodeResultDto.getTaxtype());
        List<Map<Long,Long>> taxProductList = new ArrayList<>(8);
        List<Map<Long,Long>> taxAptitudeList = new ArrayList<>(8);
        List<Map<Long,Long>> processList = new ArrayList<>(8);
        List<Map<Long,Long>> addressTypeList = new ArrayList<>(8);
        // An address-type map supplied by the caller is used as-is; a null or empty param leaves
        // it null, so one is built below.
        Map<Long,Long> addressType= ObjectUtils.isNotEmpty(param) ? (Map<Long,Long>) param.get("addressType") : null;
        String ttctag = ObjectUtils.isNotEmpty(param) ? (String) param.get("ttctag") : "";

        // An empty value gives 0, which means "not set"; "123" gives 123L, and a non-numeric
        // string throws NumberFormatException.
        long tabtaxareagroup = ObjectUtils.isEmpty(param.get("codePluginParam_"+ reportkey + "_1")) ? 0L :  Long.parseLong((String) param.get("codePluginParam_"+ reportkey + "_1"));
        if(addressType != null) {
            addressTypeList.add(addressType);
        } else {
            addressType=new HashMap<Long, Long>(16);
            // The single-entry map is keyed by the tab's tax area group, or by the DTO's own tax
            // area group when that is 0, and always maps to the same fixed value.
            addressType.put(0L == tabtaxareagroup ? taxcodeResultDto.getTaxareagroup() : tabtaxareagroup, 1036241275604686848L);
            addressTypeList.add(addressType);
        }
        logger.info(new StringBuilder()
                .append("DefaultCallService 调用计税服务找税码条件：")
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

        // Country is always 0L and the valid date is the current time; the product, aptitude and
        // process lists go out empty.
        TaxResult<List<TaxcodeDetailDto>> taxResult = TtcCalculateServiceHelper.callTaxCodeServiceByCondition(taxcodeResultDto.getOrgId(), 0L, taxcodeResultDto.getTaxationsys(), ttctag, new Date(), taxTypeList, taxProductList, addressTypeList, taxAptitudeList, processList);
        //数据为空时记日志，且不执行后续步骤
        if(ObjectUtils.isEmpty(taxResult) || (ObjectUtils.isNotEmpty(taxResult) && ObjectUtils.isEmpty(taxResult.getData()))) {
            logger.info("DefaultCallService:调用计税服务找税码结果为空");
            return taxcodeResultDto;
        }
        // Only the first row's tax code number is logged, even when several rows come back.
        logger.info("DefaultCallService:调用计税服务找税码结果" + (ObjectUtils.isNotEmpty(taxResult.getData().get(0))?taxResult.getData().get(0).getTaxCodeNumber() : ""));
        buildTaxcodeResultDto(param,taxcodeResultDto,taxResult.getData());
        return taxcodeResultDto;
    }

    /**
     * 过滤税码计算结果明细行
     */
    @Override
    protected List<TaxcodeDetailDto> filterTaxCodeDetailRow(Map<String, Object> param, List<TaxcodeDetailDto>  taxcodeDetailDtoList) {
        // removeIf changes the caller's list in place and returns that same instance; the source
        // check ignores case.
        taxcodeDetailDtoList.removeIf(row -> !StringUtil.equalsIgnoreCase(row.getResultSource(), "bd_taxrate"));
        return taxcodeDetailDtoList;
    }

}
