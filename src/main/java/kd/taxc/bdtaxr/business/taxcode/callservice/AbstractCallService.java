/*
 * Finds the tax codes that match a report formula, turns them into amounts, and stores them as a
 * temporary result. callService runs the steps in order. First, callTaxCodeAndBackResult builds a
 * TaxcodeResultDto from the param map through initTaxCodeResultDto. It queries
 * TtcCalculateServiceHelper and passes the returned rows through filterTaxCodeDetailRow, which
 * subclasses can override. Next, deleteOldResult clears earlier bdtaxr_taxcode_result records with
 * the same key fields. Then calculateAmount applies a per-row strategy and puts the total into the
 * Context param. Finally, saveResult writes one header record with entry and sub-entry rows.
 */
package kd.taxc.bdtaxr.business.taxcode.callservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxcode.calculatetypestrategy.AbstractCalculateRowTypeStrategy;
import kd.taxc.bdtaxr.business.taxcode.calculatetypestrategy.CalculateTypeStrategyFactory;
import kd.taxc.bdtaxr.business.tctb.TaxPeriodBusiness;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeDetailDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto;
import kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeSubDetailDto;
import kd.taxc.bdtaxr.common.helper.ttc.TtcCalculateServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 匹配税码并计算、保存结果的抽象类
 */
public abstract class AbstractCallService {
    private static final Log logger = LogFactory.getLog(AbstractCallService.class);
    /**
     * Plugin parameter keys are built as PARAMKEY + "_" + formula key + "_" + index. For example,
     * "codePluginParam_F1_0" is the first parameter of formula F1.
     */
    protected static final String PARAMKEY = "codePluginParam";
    /**
     * Appended to the formula key to name the Context param entry that holds the total, e.g.
     * "F1_sumAmount".
     */
    private static final String param_TaxRax_sumAmount = "_sumAmount";
    /**
     * Used both as the fallback result string in getResultValue and as the fallback amount text
     * that calculateAmount parses into a BigDecimal.
     */
    protected static final String DEFAULT_RESULTVALUE = "0.00";

    /**
     * 调用税码服务
     *
     * @param context
     * @param param   参数
     * @return
     */
    public TaxcodeResultDto callService(Context context, Map<String, Object> param, FormulaVo formulaVo) {
        // 调计算服务找税码条件，返回结果
        TaxcodeResultDto taxcodeResultDto = callTaxCodeAndBackResult(param, formulaVo);
        // 删除历史结果
        deleteOldResult(taxcodeResultDto);
        // The delete has already run, so when no tax code matched, the old result is cleared and
        // nothing new is saved. calculateAmount is skipped, so no sum is put into the Context.
        if (ObjectUtils.isEmpty(taxcodeResultDto.getTaxcodeDetailDtoList())) {
            return taxcodeResultDto;
        }
        // 合计金额存放在context param中
        List<TaxcodeDetailDto> lastDetailDtoList = this.calculateAmount(context, param, formulaVo, taxcodeResultDto.getSplitstartdate(), taxcodeResultDto.getTaxcodeDetailDtoList());
        //结算后重新赋值
        taxcodeResultDto.setTaxcodeDetailDtoList(lastDetailDtoList);
        // 保存结果信息
        saveResult(taxcodeResultDto);
        return taxcodeResultDto;
    }

    /**
     * With name "A" and number "B" this returns "A|B". A null dto, or an empty name or number,
     * gives "0.00".
     */
    public String getResultValue(TaxcodeResultDto taxcodeResultDto) {
        if (ObjectUtils.isNotEmpty(taxcodeResultDto) && StringUtil.isNotEmpty(taxcodeResultDto.getTaxcodeName())
                && StringUtil.isNotEmpty(taxcodeResultDto.getTaxcodeNumber())) {
            return taxcodeResultDto.getTaxcodeName() + "|" + taxcodeResultDto.getTaxcodeNumber();
        }
        return DEFAULT_RESULTVALUE;
    }

    /**
     * 结算 返回最后的dtoList
     *
     * @param context
     * @param param
     * @param formulaVo              公式Vo
     * @param splitStartDate         财年起始日期
     * @param taxcodeDetailDtoList   第一次筛选出的税码集合
     * @return
     */
    protected List<TaxcodeDetailDto> calculateAmount(Context context, Map<String, Object> param, FormulaVo formulaVo, Date splitStartDate, List<TaxcodeDetailDto> taxcodeDetailDtoList) {
        String reportkey = formulaVo.getFormulaKey();
        List<TaxcodeDetailDto> list = new ArrayList<>(8);
        // 取第一个插件参数作为金额
        BigDecimal amount = new BigDecimal(ObjectUtils.isNotEmpty(param.get(PARAMKEY + "_" + formulaVo.getFormulaKey() + "_0"))
                ? (String)param.get(PARAMKEY + "_" + formulaVo.getFormulaKey() + "_0") : DEFAULT_RESULTVALUE);
        // The period start and end are null when absent, and the strategies receive those nulls.
        Date skssqq = ObjectUtils.isNotEmpty(param.get("skssqq")) ? DateUtils.stringToDate2((String) param.get("skssqq")) : null;
        Date skssqz = ObjectUtils.isNotEmpty(param.get("skssqz")) ? DateUtils.stringToDate2((String) param.get("skssqz")) : null;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Each row gets the strategy chosen by its resultSource. A row whose strategy returns an
        // empty result is dropped from the list and adds nothing to the total.
        for(TaxcodeDetailDto detailDto : taxcodeDetailDtoList) {
            AbstractCalculateRowTypeStrategy calculateRowTypeStrategy = CalculateTypeStrategyFactory.getTaxCodeRowTypeStrategyByType(detailDto.getResultSource());
            TaxcodeDetailDto lastCalculateDto = calculateRowTypeStrategy.calculateService(detailDto, amount, splitStartDate, skssqq, skssqz);
            if (ObjectUtils.isNotEmpty(lastCalculateDto)) {
                // Rows with sumIntervalAmount 100 and 50.25 give a total of 150.25.
                totalAmount = totalAmount.add(lastCalculateDto.getSumIntervalAmount());
                list.add(lastCalculateDto);
            }
        }
        // Any value already stored under this key in the same Context is overwritten.
        context.getParam().put(reportkey + param_TaxRax_sumAmount, totalAmount);
        return list;
    }

    /**
     * 每次调用税码前 删除历史结果 保证结果就是此次计算结果
     *
     * @param resultDto
     */
    protected void deleteOldResult(TaxcodeResultDto resultDto) {
        // Matches the key fields that saveResult writes, so each call replaces the record saved
        // earlier for the same org, taxation system, tax type, report key, area group, template,
        // purpose and period. The draft id and split start date are not part of the match.
        QFilter qfilter = new QFilter("orgid", "=", resultDto.getOrgId());
        qfilter.and(new QFilter("taxationsys", "=", resultDto.getTaxationsys()));
        qfilter.and(new QFilter("taxtype", "=", resultDto.getTaxtype()));
        qfilter.and(new QFilter("reportkey", "=", resultDto.getReportkey()));
        qfilter.and(new QFilter("taxareagroup", "=", resultDto.getTaxareagroup()));
        qfilter.and(new QFilter("templateid", "=", resultDto.getTemplateId()));
        qfilter.and(new QFilter("draftpurpose", "=", resultDto.getDraftpurpose()));
        qfilter.and(new QFilter("skssqq", "=", resultDto.getSkssqq()));
        qfilter.and(new QFilter("skssqz", "=", resultDto.getSkssqz()));
        // Only records in status "0" are deleted, which is the status saveResult assigns.
        qfilter.and(new QFilter("datastatus", "=", "0"));
        DeleteServiceHelper.delete("bdtaxr_taxcode_result", new QFilter[]{qfilter});
        logger.info("删除历史税码服务临时结果数据的条件" + qfilter.toString());
    }

    /**
     * 保存税码结果
     *
     * @param resultDto
     * @return void
     */
    protected void saveResult(TaxcodeResultDto resultDto) {
        // With no detail rows, no header is written.
        if (ObjectUtils.isEmpty(resultDto.getTaxcodeDetailDtoList())) {
            return;
        }
        //计算总金额金额
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Each pass overwrites taxcodeId, so the header stores the tax code id of the last row.
        Long taxcodeId = 0L;
        for (TaxcodeDetailDto taxcodeDetailDto : resultDto.getTaxcodeDetailDtoList()) {
            //合计
            taxAmount = taxAmount.add(taxcodeDetailDto.getSumIntervalAmount());
            //只要一个重复税码
            taxcodeId = taxcodeDetailDto.getTaxCodeId();
        }

        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("bdtaxr_taxcode_result");
        result.set("draftid", resultDto.getDraftId());
        result.set("orgid", resultDto.getOrgId());
        result.set("templateid", resultDto.getTemplateId());
        result.set("taxationsys", resultDto.getTaxationsys());
        result.set("taxtype", resultDto.getTaxtype());
        result.set("skssqq", resultDto.getSkssqq());
        result.set("skssqz", resultDto.getSkssqz());
        result.set("taxareagroup", resultDto.getTaxareagroup());
        result.set("reportkey", resultDto.getReportkey());
        result.set("draftpurpose", resultDto.getDraftpurpose());
        result.set("splitstartdate", resultDto.getSplitstartdate());
        result.set("taxamount", taxAmount);
        result.set("taxcode", taxcodeId);
        result.set("createdate", new Date());
        // The creator is the user of the current request.
        result.set("creater", RequestContext.get().getCurrUserId());
        result.set("datastatus", "0");
        // Entry rows are numbered from 1 across the whole result. Sub-entry numbering restarts at
        // 1 inside each entry row.
        int detailSeq = 1;

        for (TaxcodeDetailDto taxcodeDetailDto : resultDto.getTaxcodeDetailDtoList()) {
            DynamicObject detail = result.getDynamicObjectCollection("entryentity").addNew();
            detail.set("totaldays", taxcodeDetailDto.getTotalDays());
            detail.set("days", taxcodeDetailDto.getDays());
            detail.set("proportion", taxcodeDetailDto.getProportion());
            detail.set("taxbaseamount", taxcodeDetailDto.getTaxbaseAmount());
            detail.set("sumintervalamount", taxcodeDetailDto.getSumIntervalAmount());
            detail.set("intervalstartdate", taxcodeDetailDto.getIntervalStartdate());
            detail.set("intervalenddate", taxcodeDetailDto.getIntervalEnddate());
            detail.set("resultnumber", taxcodeDetailDto.getResultNumber());
            detail.set("resultname", taxcodeDetailDto.getResultName());
            detail.set("resultsource", taxcodeDetailDto.getResultSource());
            detail.set("resultid", taxcodeDetailDto.getResultId());
            detail.set("startdate", taxcodeDetailDto.getStartDate());
            detail.set("enddate", taxcodeDetailDto.getEndDate());
            detail.set("taxcodetype", taxcodeDetailDto.getTaxcodeType());
            detail.set("taxratetype", taxcodeDetailDto.getTaxrateType());
            detail.set("seq", detailSeq++);
            int subDetailSeq = 1;
            // Each sub-detail DTO becomes a row in subentryentity under its own entry row.
            for (TaxcodeSubDetailDto subDetailDto : taxcodeDetailDto.getTaxcodeSubDetailDtoList()) {
                DynamicObject subDetail = detail.getDynamicObjectCollection("subentryentity").addNew();
                subDetail.set("seq", subDetailSeq++);
                subDetail.set("interval", subDetailDto.getInterval());
                subDetail.set("intervaljson_tag", subDetailDto.getIntervaljson());
                subDetail.set("intervaltaxrate", subDetailDto.getIntervalTaxRate());
                subDetail.set("intervalamount", subDetailDto.getIntervalAmount());
                subDetail.set("intervaltaxamount", subDetailDto.getIntervalTaxAmount());
            }
        }
        // A single save call writes the header together with all nested entry and sub-entry rows.
        SaveServiceHelper.save(new DynamicObject[]{result});
    }

    /**
     * 调用计算服务返回结果
     *
     * @param param
     * @return
     */
    protected TaxcodeResultDto callTaxCodeAndBackResult(Map<String, Object> param, FormulaVo formulaVo) {
        // 公式id
        String reportKey = formulaVo.getFormulaKey();
        // 拼接taxcodeResultDto
        TaxcodeResultDto taxcodeResultDto = initTaxCodeResultDto(param, formulaVo);
        // The service is queried with one tax type, taken from the dto, which was parsed from
        // param "taxtype".
        List<Long> taxTypeList = new ArrayList<>(16);
        taxTypeList.add(taxcodeResultDto.getTaxtype());
        // The product, aptitude and process conditions are sent as empty lists.
        List<Map<Long, Long>> taxProductList = new ArrayList<>(8);
        List<Map<Long, Long>> taxAptitudeList = new ArrayList<>(8);
        List<Map<Long, Long>> processList = new ArrayList<>(8);
        List<Map<Long, Long>> addressTypeList = new ArrayList<>(8);
        // A map supplied under "addressType" is used as is. Otherwise a default map keys the dto's
        // area group to a fixed id.
        Map<Long, Long> addressType = ObjectUtils.isNotEmpty(param) ? (Map<Long, Long>) param.get("addressType") : null;
        // ttctag is "" only when param is empty. A non-empty param without the key gives null.
        String ttctag = ObjectUtils.isNotEmpty(param) ? (String) param.get("ttctag") : "";
        if (addressType != null) {
            addressTypeList.add(addressType);
        } else {
            addressType = new HashMap<>(16);
            // 默认适用地区
            addressType.put(taxcodeResultDto.getTaxareagroup(), 1036241275604686848L);
            addressTypeList.add(addressType);
        }
        logger.info("调用计税服务找税码条件：reportKey" + reportKey + ",orgid = " + taxcodeResultDto.getOrgId() + ",country = "
                + 0L + ",taxationsys = " + taxcodeResultDto.getTaxationsys() + ",taxTypeList = " + taxTypeList.toString() + ",validDate = "
                + new Date() + ",taxProductList = " + taxProductList.toString() + ",addressTypeList = " + addressTypeList.toString()
                + ",taxAptitudeList = " + taxAptitudeList.toString() + ",processList = " + processList.toString());
        // 调计算服务
        TaxResult<List<TaxcodeDetailDto>> taxResult = TtcCalculateServiceHelper.callTaxCodeServiceByCondition(taxcodeResultDto.getOrgId(),
                0L, taxcodeResultDto.getTaxationsys(), ttctag, new Date(), taxTypeList, taxProductList, addressTypeList, taxAptitudeList, processList);

        // The condition reduces to: the result is non-empty and its data list is non-empty.
        if (!ObjectUtils.isEmpty(taxResult) && (!ObjectUtils.isNotEmpty(taxResult) || !ObjectUtils.isEmpty(taxResult.getData()))) {
            logger.info("AbstractCallService:调用计税服务找税码结果:" + (ObjectUtils.isNotEmpty(taxResult.getData().get(0)) ? taxResult.getData().get(0).getTaxCodeNumber() : ""));
            buildTaxcodeResultDto(param, taxcodeResultDto, taxResult.getData());
        } else {
            // 返回结果为空
            logger.info("AbstractCallService:调用计税服务找税码结果为空");
        }
        // When nothing matched, the dto comes back with its detail list unchanged and no tax code
        // name, number or id set.
        return taxcodeResultDto;
    }

    /**
     * 筛选返回列表结果
     *
     * @param param
     * @param taxcodeResultDto
     * @param taxcodeDetailDtoList
     * @return kd.taxc.bdtaxr.common.dto.taxCodeCaculate.TaxcodeResultDto
     */
    protected TaxcodeResultDto buildTaxcodeResultDto(Map<String, Object> param, TaxcodeResultDto taxcodeResultDto, List<TaxcodeDetailDto> taxcodeDetailDtoList) {
        // 过滤掉不需要的行
        List<TaxcodeDetailDto> list = filterTaxCodeDetailRow(param, taxcodeDetailDtoList);
        // Name, number and id come from the first row left after filtering. If the filter leaves
        // no rows they stay unset, and callService then skips calculation and saving.
        if (ObjectUtils.isNotEmpty(list)) {
            // 取第一个税码
            taxcodeResultDto.setTaxcodeNumber(list.stream().map(o -> o.getTaxCodeNumber()).findFirst().orElse(""));
            taxcodeResultDto.setTaxcodeName(list.stream().map(o -> o.getTaxCodeName()).findFirst().orElse(""));
            taxcodeResultDto.setTaxcodeId(list.stream().map(o -> o.getTaxCodeId()).findFirst().get());
        }
        // The filtered rows are appended to the dto's existing detail list.
        taxcodeResultDto.getTaxcodeDetailDtoList().addAll(list);
        return taxcodeResultDto;
    }

    /**
     * 过滤掉，不需要计算到列表上的行
     */
    protected List<TaxcodeDetailDto> filterTaxCodeDetailRow(Map<String, Object> param, List<TaxcodeDetailDto> taxcodeDetailDtoList) {
        // The base implementation keeps every row. Subclasses override this to drop rows before
        // they are counted or saved.
        return taxcodeDetailDtoList;
    }

    /**
     * 初始化taxcodeResultDto，不计算分摊起始日期
     *
     * @param param
     * @param formulaVo
     * @return
     */
    public TaxcodeResultDto initTaxCodeResultDtoNoCalculateSplitStartDate(Map<String, Object> param, FormulaVo formulaVo) {
        // Here splitStartDate keeps the date captured when the method started, not the fiscal-year
        // start.
        return this.initTaxCodeResultDto(param, formulaVo, false);
    }

    /**
     * 初始化taxcodeResultDto 的计算起始时间
     *
     * @param param
     * @param formulaVo
     * @return
     */
    public TaxcodeResultDto initTaxCodeResultDto(Map<String, Object> param, FormulaVo formulaVo) {
        // Computes splitStartDate through getFirstDayOfYearByDraftPurpose.
        return this.initTaxCodeResultDto(param, formulaVo, true);
    }

    /**
     * 初始化taxcodeResultDto
     *
     * @param param
     * @param formulaVo
     * @return
     */
    public TaxcodeResultDto initTaxCodeResultDto(Map<String, Object> param, FormulaVo formulaVo, boolean isCalculateSplitStartDate) {
        // With a null or empty param, all ids are 0, draftpurpose is "", and both period dates
        // plus splitStartDate are the current time.
        String reportkey = formulaVo.getFormulaKey();
        long orgid = 0L;
        long country = 0L;
        long taxationsys = 0L;
        long taxtype = 0L;
        long taxareagroup = 0L;
        long draftid = 0L;
        long templateid = 0L;
        String draftpurpose = "";
        Date skssqq = new Date();
        Date skssqz = new Date();
        // splitStartDate takes the current-time Date here, before skssqq is reassigned from param.
        // So without the fiscal-year calculation it stays at that time.
        Date splitStartDate = skssqq;
        if (param != null && param.size() > 0) {
            // Requires string values for orgid, taxationsys, taxtype and taxareagroup, and Long
            // values for templateId and reportId. A missing string key makes parseLong throw
            // NumberFormatException, and a missing Long key throws NullPointerException on
            // unboxing.
            orgid = Long.parseLong((String) param.get("orgid"));
            taxationsys = Long.parseLong((String) param.get("taxationsys"));
            taxtype = Long.parseLong((String) param.get("taxtype"));
            templateid = (Long) param.get("templateId");
            draftid = (Long) param.get("reportId");
            taxareagroup = Long.parseLong((String) param.get("taxareagroup"));
            skssqq = DateUtils.stringToDate2((String) param.get("skssqq"));
            skssqz = DateUtils.stringToDate2((String) param.get("skssqz"));
            draftpurpose = (String) param.get("draftpurpose");

            if (isCalculateSplitStartDate) {
                // This may set splitStartDate to null when param lacks skssqq.
                splitStartDate = this.getFirstDayOfYearByDraftPurpose(param);
            }
        }

        TaxcodeResultDto taxcodeResultDto = new TaxcodeResultDto(draftid, orgid, templateid, taxationsys, taxtype, skssqq, skssqz, reportkey, taxareagroup, draftpurpose, splitStartDate);
        return taxcodeResultDto;
    }

    /**
     * 功能描述: 根据申报目的获取当年起始日期，税款所属期起为空时返回null
     *
     * @param param
     * @return
     */
    public Date getFirstDayOfYearByDraftPurpose(Map<String, Object> param) {
        // Each missing value defaults to 0 for ids and "" for draftpurpose.
        Long orgId = ObjectUtils.isNotEmpty(param.get("orgid")) ? Long.parseLong((String) param.get("orgid")) : 0L;
        Long taxationsys = ObjectUtils.isNotEmpty(param.get("taxationsys")) ? Long.parseLong((String) param.get("taxationsys")) : 0L;
        // 税种
        Long taxcategoryId = ObjectUtils.isNotEmpty(param.get("taxtype")) ? Long.parseLong((String) param.get("taxtype")) : 0L;
        String draftpurpose = ObjectUtils.isNotEmpty(param.get("draftpurpose")) ? (String) param.get("draftpurpose") : "";
        Date skssqq = ObjectUtils.isNotEmpty(param.get("skssqq")) ? DateUtils.stringToDate2((String) param.get("skssqq")) : null;
        // Without a period start there is no year to resolve, so null is returned before
        // TaxPeriodBusiness is called.
        if (ObjectUtils.isEmpty(skssqq)) {
            return null;
        }
        return TaxPeriodBusiness.getFirstDayOfYearByDraftPurpose(orgId, taxationsys, taxcategoryId, draftpurpose, skssqq);
    }

}
