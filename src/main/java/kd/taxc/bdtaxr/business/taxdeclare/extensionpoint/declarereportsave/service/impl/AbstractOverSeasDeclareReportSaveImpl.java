/*
 * Saves business data after a declaration report is filled in, leaving hooks for subclasses.
 * saveBusinessData runs the tax code result save only when enableSaveTaxCodeResult returns true,
 * and passes back any failure from it. buildBqybtseAndSaveData sums the report cells chosen by
 * template type, tax system and tax type, and doSaveData writes that total to the
 * gtcp_declare_payrefund record tied to the draft id, creating the record if none exists.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.business.taxcode.TaxCodeResultBussiness;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.GtcpDeclarePayRefundEnum;

import org.apache.commons.lang3.ObjectUtils;

public abstract class AbstractOverSeasDeclareReportSaveImpl implements DeclareReportSaveService {

    private static Log logger = LogFactory.getLog(AbstractOverSeasDeclareReportSaveImpl.class);

    /**
     * 保存树结构数据
     *
     * @param requestModel
     * @param treeData
     */
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        // Returns null rather than a BaseResult unless a subclass overrides it.
        return null;
    }

    /**
     * 保存业务数据
     *
     * @param requestParams
     * @param resultData
     */
    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        if (enableSaveTaxCodeResult()) {
            BaseResult baseResult = saveTaxCodeResult(requestParams);
            // A null or empty result counts as success; only a code other than 200 stops the
            // method, and that result is returned unchanged.
            if (ObjectUtils.isNotEmpty(baseResult)) {
                if (200 != baseResult.getCode()) {
                    return baseResult;
                }
            }
        }
        return BaseResult.ok();
    }

    /**
     * Returns false here, so saveTaxCodeResult runs only in subclasses that override this to
     * return true.
     */
    public boolean enableSaveTaxCodeResult() {
        return false;
    }

    public BaseResult saveTaxCodeResult(Map<String, Object> requestParams) {
        // When the "Id" key is absent, id 0 is passed on.
        Long id = requestParams.containsKey("Id") ? Long.parseLong(requestParams.get("Id").toString()) : 0L;
        boolean b = TaxCodeResultBussiness.saveTaxcodeResult(id);
        if (!b) {
            return BaseResult.fail("save fail。");
        }
        return BaseResult.ok();
    }


    /**
     * 应补退税额 本期已补退税额
     */
    protected BaseResult buildBqybtseAndSaveData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // The template id is parsed only when it arrives as a String; any other type falls back to
        // id 0.
        DynamicObject templateDy = BusinessDataServiceHelper.loadSingleFromCache(requestParams.get("templateid") instanceof String ? Long.parseLong((String) requestParams.get("templateid")) : 0L, "tpo_template");
        String templateType = templateDy.getString("type.id");
        // Falls back to "taxsystem" when "taxationsys" is null.
        String taxationsys = requestParams.get("taxationsys") != null ? (String) requestParams.get("taxationsys") : (String) requestParams.get("taxsystem");
        GtcpDeclarePayRefundEnum gtcpDeclarePayRefundEnum = GtcpDeclarePayRefundEnum.getGtcpDeclarePayEnumByMultiCondition(templateType, taxationsys, (String) requestParams.get("taxtype"));
        // With no matching enum entry there is no cell list to sum, so the save fails.
        if (ObjectUtils.isEmpty(gtcpDeclarePayRefundEnum)) {
            return BaseResult.fail("AbstractOverSeasDeclareReportSaveImpl save error");
        }
        Long id = Long.parseLong(String.valueOf(requestParams.get("Id")));
        BigDecimal bqybtseAmount = BigDecimal.ZERO;
        for (String column : gtcpDeclarePayRefundEnum.getRowColumn()
        ) {
            logger.info(String.format("应补退税额每个单元格获取值：templateType:%s,column: %s , amount: %s",
                    templateType, column, resultData.get(column)));
            // Missing or empty cells add zero; for example, "100", "-30.5" and an empty cell give
            // 69.5. Each other value must parse as a decimal.
            bqybtseAmount = bqybtseAmount.add(ObjectUtils.isNotEmpty(resultData.get(column)) ? new BigDecimal(resultData.get(column).toString()) : BigDecimal.ZERO);
        }
        logger.info("bqybtseAmount", bqybtseAmount);
        boolean doSaveData = doSaveData(id, bqybtseAmount);
        if (doSaveData) {
            logger.info(getClass().getName() + id + "AbstractOverSeasDeclareReportSaveImpl save success");
            return BaseResult.ok();
        }
        logger.info(getClass().getName() + id + "AbstractOverSeasDeclareReportSaveImpl save error");
        return BaseResult.fail("AbstractOverSeasDeclareReportSaveImpl save error");
    }

    protected boolean doSaveData(Long id, BigDecimal bqybtseAmount) {
        DynamicObject saveObject = BusinessDataServiceHelper.loadSingle("gtcp_declare_payrefund", "id,draftid,sseq,bqybtse,declarestatus,payrefundstatus",
                new QFilter[]{new QFilter("draftid", "=", id)});
        DynamicObject dynObject = BusinessDataServiceHelper.newDynamicObject("gtcp_declare_payrefund");
        // A new record starts at sseq 1 with statuses editing and unpayrefund; an existing record
        // keeps these, and only draftid and bqybtse change.
        if (ObjectUtils.isEmpty(saveObject)) {
            saveObject = dynObject;
            saveObject.set("sseq", 1);
            saveObject.set("declarestatus", "editing");
            saveObject.set("payrefundstatus", "unpayrefund");
        }
        saveObject.set("draftid", id);
        saveObject.set("bqybtse", bqybtseAmount);
        OperationResult result = OperationServiceHelper.executeOperate("save", "gtcp_declare_payrefund",
                new DynamicObject[]{saveObject}, OperateOption.create());
        // The method returns the save operation's success flag.
        if (result.isSuccess()) {
            return true;
        }
        return false;
    }
}
