/*
 * Saves a US corporate income tax declaration. The shared saveBusinessData of
 * AbstractOverSeasDeclareReportSaveImpl runs first. If it succeeds, the overridden
 * buildBqybtseAndSaveData checks that a GtcpDeclarePayRefundEnum entry matches the template type,
 * tax system and tax type. It then maps the shown tax-area ids to tabs, and each tab to a result
 * cell, through two enum maps. The summed cells go to the inherited doSaveData for the draft named
 * by Id. enableSaveTaxCodeResult returns true, and saveTeeData returns null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.GtcpDeclarePayRefundEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description  海外-美国-企业所得税 税源申报写入保存
 */
public class OverSeasUsaCitDeclareReportSaveImpl extends AbstractOverSeasDeclareReportSaveImpl implements DeclareReportSaveService {

    private static Log logger = LogFactory.getLog(OverSeasUsaCitDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return null;
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        BaseResult baseResult = super.saveBusinessData(requestParams, resultData);
        // A null result counts as success; any code other than 200 is returned unchanged and
        // nothing is summed.
        if (ObjectUtils.isNotEmpty(baseResult) && 200 != baseResult.getCode()) {
            return baseResult;
        }
        return buildBqybtseAndSaveData(requestParams, resultData);
    }

    @Override
    protected BaseResult buildBqybtseAndSaveData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // templateid is parsed only when it arrives as a String; any other type falls back to id
        // 0. The template is read from the cache, and its type id selects the enum entry.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(requestParams.get("templateid") instanceof String ? Long.parseLong((String) requestParams.get("templateid")):0, "tpo_template");
        String templateType = dynamicObject.getString("type.id");
        // taxationsys takes precedence; taxsystem is used only when taxationsys is null.
        String taxationsys = requestParams.get("taxationsys") != null ? (String) requestParams.get("taxationsys") : (String) requestParams.get("taxsystem");
        GtcpDeclarePayRefundEnum gtcpDeclarePayRefundEnum = GtcpDeclarePayRefundEnum.getGtcpDeclarePayEnumByMultiCondition(templateType, taxationsys,(String) requestParams.get("taxtype"));
        // With no matching enum entry, nothing is summed or saved and a failure result is
        // returned.
        if(ObjectUtils.isEmpty(gtcpDeclarePayRefundEnum)){
            return BaseResult.fail(String.format("OverSeasUsaCitDeclareReportSaveImpl save error"));
        }
        Long id = Long.parseLong(String.valueOf(requestParams.get("Id")));
        // 本期应补退所得税额，按展示的税区对应页签合计
        BigDecimal bqybtseAmount = BigDecimal.ZERO;
        // The shown areas arrive as a JSON list of ids. A missing or empty string leaves the list
        // empty, so no tab is selected and zero is passed to doSaveData.
        String areaJsonStr = (String) requestParams.get("USA_CIT_TAX_AREA_LIST");
        List<Long> showAreaList = new ArrayList<>(64);
        if (StringUtils.isNotEmpty(areaJsonStr)) {
            List<Long> listFromJsonStr = SerializationUtils.fromJsonString(areaJsonStr, List.class);
            showAreaList.addAll(listFromJsonStr);
        }
        List<String> tabList = new ArrayList<>(64);
        Map<String, String> tabTaxAreaGroupMap = GtcpDeclarePayRefundEnum.getUsaTabTaxAreaGroupMap();
        // A tab is kept when its map value, parsed as a Long, appears among the shown area ids.
        tabTaxAreaGroupMap.entrySet().stream().filter(row->{
            return showAreaList.contains(Long.valueOf(row.getValue()));
        }).forEach(row->{
            tabList.add(row.getKey());
        });
        logger.info(String.format("美国所得税应补退税额要合计的所有页签：%s", tabList.toString()));
        for (String tab : tabList) {
            String column = GtcpDeclarePayRefundEnum.getUsaTaxAmountRowColumnMap().get(tab);
            logger.info(String.format("应补退税额每个单元格获取值：templateType:%s,column: %s , amount: %s", templateType, column, resultData.get(column)));
            // A missing or empty cell adds zero. Any other value is parsed from its text, so
            // non-numeric text throws. For example, cells holding 100.50 and -20 sum to 80.50.
            bqybtseAmount = bqybtseAmount.add(ObjectUtils.isNotEmpty(resultData.get(column)) ? new BigDecimal(resultData.get(column).toString()) : BigDecimal.ZERO);
        }
        logger.info("OverSeasUsaCitDeclareReportSaveImpl bqybtseAmount",bqybtseAmount);
        // A false return from doSaveData becomes a failure result.
        boolean doSaveData = doSaveData(id, bqybtseAmount);
        if (doSaveData) {
            logger.info(this.getClass().getName() + id + "OverSeasUsaCitDeclareReportSaveImpl save success");
            return BaseResult.ok();
        }
        logger.info(this.getClass().getName() + id + "OverSeasUsaCitDeclareReportSaveImpl save error");
        return BaseResult.fail(String.format("OverSeasUsaCitDeclareReportSaveImpl save error"));
    }

    @Override
    public boolean enableSaveTaxCodeResult() {
        return true;
    }
}
