package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.enums.BoaderCardUnitEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardAVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardBVo;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;

import org.apache.commons.lang3.ObjectUtils;

public class ItpDeclareReportCalculateServiceImpl implements DeclareReportCalculateService {
    /**
     * Keeps the interface's default adjust-and-cascade behaviour; nothing specific to this
     * declaration type is added here.
     */
    @Override
    public Map<String,String> customAdjustAndCascade(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String,String> currentMap) {
        return DeclareReportCalculateService.super.customAdjustAndCascade(requestModel,responseModel,currentMap);
    }

    @Override
    public List<BorderCardVo> getDeclareTaxDataBoard(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> currentMap) {
        // Only one top-level card is added, so the capacity of 4 is just an initial size.
        List<BorderCardVo> borderCardVoList = new ArrayList<>(4);

        BorderCardAVo borderCardAVo = new BorderCardAVo();
        borderCardAVo.setMainTitle(ResManager.loadKDString("ETR分析","ItpDeclareReportCalculateServiceImpl_3","taxc-bdtaxr",
                new Object[0]));
        borderCardAVo.setCardBVoList(new ArrayList<>());

        // The account set type decides which pre-tax cell the ratio getters divide by; when extend
        // params are empty or lack the key it is "", which matches neither "jtzt" nor "bdzt", so
        // every current ratio becomes zero.
        String ztType = ObjectUtils.isNotEmpty(requestModel.getExtendParams()) && requestModel.getExtendParams().containsKey("accountsettype")
        ? requestModel.getExtendParams().get("accountsettype").toString() : "";
        // Loads the record for the same org, taxation system and account set type whose period is
        // exactly twelve months earlier than this declaration's period.
        DynamicObject etrInfo = getEtrInfo(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()), requestModel.getTaxationsys(), ztType);
        // Prior-year defaults stay 0.00 when no record is returned, so each change then equals the
        // current value.
        BigDecimal jsnyxsfl_tb = new BigDecimal("0.00");
        BigDecimal jsndqsdsfy_tb = new BigDecimal("0.00");
        BigDecimal jsndysdsfy_tb = new BigDecimal("0.00");
        if(etrInfo != null){
            // Stored ratios are scaled by 100 so they are in the same percentage points as the
            // current values below; a null field on the record would throw here.
            jsnyxsfl_tb = etrInfo.getBigDecimal("yxsfl").multiply(new BigDecimal("100"));
            jsndqsdsfy_tb = etrInfo.getBigDecimal("dqsdsfy").multiply(new BigDecimal("100"));
            jsndysdsfy_tb = etrInfo.getBigDecimal("dysdsfy").multiply(new BigDecimal("100"));
        }
        // Example: numerator cells 300 and 100 over a pre-tax value of 2000 give 0.2000, times 100
        // is 20.0000, shown as 20.00; against a prior 18.00 the change is 2.00.
        BigDecimal yxsfl = getYxsfl(currentMap,ztType).multiply(new BigDecimal("100")).setScale(2,RoundingMode.HALF_UP);
        BigDecimal jsnyxsfl = getJsnyxsfl(yxsfl,jsnyxsfl_tb).setScale(2,RoundingMode.HALF_UP);
        BigDecimal dqsdsfy = getDqsdsfy(currentMap,ztType).multiply(new BigDecimal("100")).setScale(2,RoundingMode.HALF_UP);
        BigDecimal jsndqsdsfy = getJsndqsdsfy(dqsdsfy, jsndqsdsfy_tb).setScale(2,RoundingMode.HALF_UP);
        BigDecimal dysdsfy = getDysdsfy(currentMap, ztType).multiply(new BigDecimal("100")).setScale(2,RoundingMode.HALF_UP);
        BigDecimal jsndysdsfy = getJsndysdsfy(dysdsfy, jsndysdsfy_tb).setScale(2,RoundingMode.HALF_UP);

        // Each card's key is the same field name as the itp_draft_etr column its prior value came
        // from, and its change is current minus prior, both in percent.
        BorderCardBVo borderCardBVo1 = new BorderCardBVo();
        borderCardBVo1.setTitle(ResManager.loadKDString("有效税负率（ETR）","ItpDeclareReportCalculateServiceImpl_0","taxc-bdtaxr",
                new Object[0]));
        borderCardBVo1.setKey("yxsfl");
        borderCardBVo1.setNumber(yxsfl.toString());
        borderCardBVo1.setChange(jsnyxsfl.toString());
        borderCardBVo1.setUnit(BoaderCardUnitEnum.PERCENT);

        BorderCardBVo borderCardBVo2 = new BorderCardBVo();
        borderCardBVo2.setTitle(ResManager.loadKDString("当期所得税费用/税前利润","ItpDeclareReportCalculateServiceImpl_1","taxc-bdtaxr",
                new Object[0]));
        borderCardBVo2.setKey("dqsdsfy");
        borderCardBVo2.setNumber(dqsdsfy.toString());
        borderCardBVo2.setChange(jsndqsdsfy.toString());
        borderCardBVo2.setUnit(BoaderCardUnitEnum.PERCENT);

        BorderCardBVo borderCardBVo3 = new BorderCardBVo();
        borderCardBVo3.setTitle(ResManager.loadKDString("递延所得税费用/税前利润","ItpDeclareReportCalculateServiceImpl_2","taxc-bdtaxr",
                new Object[0]));
        borderCardBVo3.setKey("dysdsfy");
        borderCardBVo3.setNumber(dysdsfy.toString());
        borderCardBVo3.setChange(jsndysdsfy.toString());
        borderCardBVo3.setUnit(BoaderCardUnitEnum.PERCENT);

        // Card order here is the display order inside the summary card.
        borderCardAVo.getCardBVoList().add(borderCardBVo1);
        borderCardAVo.getCardBVoList().add(borderCardBVo2);
        borderCardAVo.getCardBVoList().add(borderCardBVo3);
        borderCardVoList.add(borderCardAVo);

        return borderCardVoList;
    }

    /**
     * Both formula hooks only delegate to the interface defaults, so formula calculation is not
     * altered for this declaration type.
     */
    @Override
    public void beforeCalFormula(DeclareRequestModel requestModel, CalFormulaContext context, Map<String, String> data,
                                 FormulaCalVo formulaCalVo, FormulaCollectionVo formulas, Map<String, String> variableKeys) {
        DeclareReportCalculateService.super.beforeCalFormula(requestModel, context, data, formulaCalVo, formulas, variableKeys);
    }

    @Override
    public void afterCalFormula(DeclareRequestModel requestModel, CalFormulaContext context, Map<String, String> data,
                                 FormulaCalVo formulaCalVo, FormulaCollectionVo formulas, Map<String, String> variableKeys) {
        DeclareReportCalculateService.super.afterCalFormula(requestModel, context, data, formulaCalVo, formulas, variableKeys);
    }

    /**
     * Uses the default variable key resolution unchanged.
     */
    @Override
    public Map<String, String> getVariableKeys(DeclareResponseModel responseModel, Map<String, String> changeCellMap) {
        return DeclareReportCalculateService.super.getVariableKeys(responseModel, changeCellMap);
    }

    /**
     * 当年的有效税负率
     *
     * @param currentMap
     * @param zt
     * @return
     */
    public BigDecimal getYxsfl(Map<String, String> currentMap, String zt) {
        // A missing or empty cell counts as "0"; any other non-numeric text makes the BigDecimal
        // constructor throw, which is not caught here.
        BigDecimal dqsdsfy = new BigDecimal(
                currentMap.get("sjjs_dqsdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(currentMap.get("sjjs_dqsdsfy_bnyjfy#sjjs_je")) ? currentMap.get("sjjs_dqsdsfy_bnyjfy#sjjs_je") : "0");
        BigDecimal dysdsfy = new BigDecimal(
                currentMap.get("sjjs_dysdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(currentMap.get("sjjs_dysdsfy_bnyjfy#sjjs_je")) ? currentMap.get("sjjs_dysdsfy_bnyjfy#sjjs_je") : "0");

        // Only "jtzt" and "bdzt" select a divisor cell (case-insensitive); any other type leaves
        // the divisor at zero.
        BigDecimal ztValue = BigDecimal.ZERO;
        if ("jtzt".equalsIgnoreCase(zt)) {
            ztValue = new BigDecimal(
                    currentMap.get("dqsds_sqlr_jt#dqsds_hj") != null && !"".equalsIgnoreCase(currentMap.get("dqsds_sqlr_jt#dqsds_hj")) ? currentMap.get("dqsds_sqlr_jt#dqsds_hj") : "0");
        } else if ("bdzt".equalsIgnoreCase(zt)) {
            ztValue = new BigDecimal(
                    currentMap.get("dqsds_sqlr_bd#dqsds_hj") != null && !"".equalsIgnoreCase(currentMap.get("dqsds_sqlr_bd#dqsds_hj")) ? currentMap.get("dqsds_sqlr_bd#dqsds_hj") : "0");
        }
        // The test uses the integer part, so a divisor such as 0.5 or -0.9 is treated like zero
        // and the ratio returns 0 instead of being divided.
        if (0L == ztValue.longValue()) {
            return BigDecimal.ZERO;
        }
        // Result has four decimals and is a plain fraction; the caller multiplies by 100 for
        // percent, e.g. (300 + 100) / 2000 = 0.2000.
        return dqsdsfy.add(dysdsfy).divide(ztValue, 4, RoundingMode.HALF_UP);
    }

    /**
     * 有效税负率与上年同期值的差额
     *
     * @param getYxsfl
     * @param getYxsfl_tb
     * @return
     */
    private BigDecimal getJsnyxsfl(BigDecimal getYxsfl, BigDecimal getYxsfl_tb) {
        // The four-decimal scale is later cut to two by the caller, so only the two-decimal result
        // is ever shown.
        return getYxsfl.subtract(getYxsfl_tb).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * 当期所得税费用与税前利润之比
     *
     * @param currentMap
     * @param zt
     * @return
     */
    public BigDecimal getDqsdsfy(Map<String, String> currentMap, String zt) {
        // Same numerator cell and divisor rules as getYxsfl, but without adding the second expense
        // cell.
        BigDecimal dqsdsfy = new BigDecimal(
                currentMap.get("sjjs_dqsdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(currentMap.get("sjjs_dqsdsfy_bnyjfy#sjjs_je")) ? currentMap.get("sjjs_dqsdsfy_bnyjfy#sjjs_je") : "0");
        BigDecimal ztValue = BigDecimal.ZERO;
        if ("jtzt".equalsIgnoreCase(zt)) {
            ztValue = new BigDecimal(
                    currentMap.get("dqsds_sqlr_jt#dqsds_hj") != null && !"".equalsIgnoreCase(currentMap.get("dqsds_sqlr_jt#dqsds_hj")) ? currentMap.get("dqsds_sqlr_jt#dqsds_hj") : "0");
        } else if ("bdzt".equalsIgnoreCase(zt)) {
            ztValue = new BigDecimal(
                    currentMap.get("dqsds_sqlr_bd#dqsds_hj") != null && !"".equalsIgnoreCase(currentMap.get("dqsds_sqlr_bd#dqsds_hj")) ? currentMap.get("dqsds_sqlr_bd#dqsds_hj") : "0");
        }
        if (0L == ztValue.longValue()) {
            return BigDecimal.ZERO;
        }
        // Example: 300 / 2000 = 0.1500, shown as 15.00 after the caller scales it.
        return dqsdsfy.divide(ztValue, 4, RoundingMode.HALF_UP);
    }


    /**
     * 当期所得税费用/税前利润与上年同期值的差额
     *
     * @param dqsdsfy
     * @param dqsdsfy_tb
     * @return
     */
    private BigDecimal getJsndqsdsfy(BigDecimal dqsdsfy, BigDecimal dqsdsfy_tb) {
        return dqsdsfy.subtract(dqsdsfy_tb).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * 递延所得税费用与税前利润之比
     *
     * @param currentMap
     * @param zt
     * @return
     */
    public BigDecimal getDysdsfy(Map<String, String> currentMap, String zt) {
        // Reads only the second expense cell that getYxsfl also adds, with the same empty-as-zero
        // rule.
        BigDecimal dysdsfy = new BigDecimal(
                currentMap.get("sjjs_dysdsfy_bnyjfy#sjjs_je") != null && !"".equalsIgnoreCase(currentMap.get("sjjs_dysdsfy_bnyjfy#sjjs_je")) ? currentMap.get("sjjs_dysdsfy_bnyjfy#sjjs_je") : "0");
        BigDecimal ztValue = BigDecimal.ZERO;
        if ("jtzt".equalsIgnoreCase(zt)) {
            ztValue = new BigDecimal(
                    currentMap.get("dqsds_sqlr_jt#dqsds_hj") != null && !"".equalsIgnoreCase(currentMap.get("dqsds_sqlr_jt#dqsds_hj")) ? currentMap.get("dqsds_sqlr_jt#dqsds_hj") : "0");
        } else if ("bdzt".equalsIgnoreCase(zt)) {
            ztValue = new BigDecimal(
                    currentMap.get("dqsds_sqlr_bd#dqsds_hj") != null && !"".equalsIgnoreCase(currentMap.get("dqsds_sqlr_bd#dqsds_hj")) ? currentMap.get("dqsds_sqlr_bd#dqsds_hj") : "0");
        }
        if (0L == ztValue.longValue()) {
            return BigDecimal.ZERO;
        }
        // Together with getDqsdsfy this sums to getYxsfl before rounding, since all three share
        // one divisor.
        return dysdsfy.divide(ztValue, 4, RoundingMode.HALF_UP);
    }

    /**
     * 递延所得税费用/税前利润与上年同期值的差额
     *
     * @param dysdsfy
     * @param dysdsfy_tb
     * @return
     */
    private BigDecimal getJsndysdsfy(BigDecimal dysdsfy, BigDecimal dysdsfy_tb) {
        // Like the other change helpers, both inputs are already in percent, so the difference is
        // in percentage points.
        return dysdsfy.subtract(dysdsfy_tb).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Period matching is exact on both start and end dates after subtracting twelve months, so a
     * record with any other period bounds is not found.
     */
    public DynamicObject getEtrInfo(Long orgId,Date skssqq,Date skssqz,Long taxationsysId,String zt){
        QFilter orgQfilter = new QFilter("org","=",orgId);
        QFilter taxqFilter = new QFilter("taxsystem","=",taxationsysId);
        QFilter ztqFilter = new QFilter("accountsettype","=",zt);
        QFilter sksqFilter = new QFilter("skssqq","=",DateUtils.addMonth(skssqq,-12)).and(
                new QFilter("skssqz","=",DateUtils.addMonth(skssqz,-12)));
        // The caller reads only yxsfl, dqsdsfy and dysdsfy from the loaded fields.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_draft_etr", "id,yxsfl,jsnyxsfl,dqsdsfy,jsndqsdsfy,dysdsfy,jsndysdsfy",
                new QFilter[]{orgQfilter,taxqFilter,taxqFilter,ztqFilter,sksqFilter});
        return dynamicObject;
    }
}
