/*
 * Saves the US corporate income tax comparison for one declaration draft. It runs only when both
 * the period start "skssqq" and the period end "skssqz" are present. In that case it parses them
 * and uses DateUtils.validDateRange in "year" mode to choose which result cells supply the accrual
 * and reporting amounts. Any missing cell counts as zero. The difference is computed as reporting
 * minus accrual. doSaveData then upserts the three amounts into the gtcp_compare_entry_info record
 * keyed by draftid, creating it with sseq 1 if absent. Missing dates or a failed save yield a fail
 * result, and saveTeeData returns null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class GtcpUsaCitDeclareReportSaveImpl implements DeclareReportSaveService {


    private static Log logger = LogFactory.getLog(GtcpUsaCitDeclareReportSaveImpl.class);
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {

        // Tree data is not persisted here; null is returned instead of a BaseResult.
        return null;
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // When the "Id" key is absent, the id falls back to 0, so the lookup and any new record
        // use draftid 0; a present value is cast straight to Long.
        Long id=requestParams.containsKey("Id")?(Long) requestParams.get("Id"):0L;
        // Without both period bounds, nothing is read or saved and the method falls through to the
        // fail result.
        if (ObjectUtils.isNotEmpty(requestParams.get("skssqq"))
                && ObjectUtils.isNotEmpty(requestParams.get("skssqz"))) {
            // Both bounds are parsed from their toString through DateUtils.stringToDate.
            Date skssqq = DateUtils.stringToDate(requestParams.get("skssqq").toString());
            Date skssqz = DateUtils.stringToDate(requestParams.get("skssqz").toString());
            // The outcome of this check alone decides which rows of the result are read below.
            boolean year = DateUtils.validDateRange("year",skssqq,skssqz);
            // These start at zero; differences is always recomputed after the branch.
            BigDecimal accrual=BigDecimal.ZERO;
            BigDecimal reporting=BigDecimal.ZERO;
            BigDecimal differences=BigDecimal.ZERO;
            if (year){
                // In the "year" case, both amounts come from the generalincome_net_tax_payable
                // row, from its accrual and reporting columns.
                accrual = ObjectUtils.isNotEmpty(resultData.get("generalincome_net_tax_payable#generalincome_rta_accrual"))?
                        new BigDecimal(resultData.get("generalincome_net_tax_payable#generalincome_rta_accrual").toString()):BigDecimal.ZERO;
                reporting = ObjectUtils.isNotEmpty(resultData.get("generalincome_net_tax_payable#generalincome_rta_reporting"))?
                        new BigDecimal(resultData.get("generalincome_net_tax_payable#generalincome_rta_reporting").toString()):BigDecimal.ZERO;
            }else{
                // Otherwise the amounts come from two different rows: accrual from
                // generalincome_amount_tobe_accrued and reporting from
                // generalincome_amount_due_overp.
                accrual = ObjectUtils.isNotEmpty(resultData.get("generalincome_amount_tobe_accrued#generalincome_rta_accrual"))?
                        new BigDecimal(resultData.get("generalincome_amount_tobe_accrued#generalincome_rta_accrual").toString()):BigDecimal.ZERO;
                reporting = ObjectUtils.isNotEmpty(resultData.get("generalincome_amount_due_overp#generalincome_rta_reporting"))?
                        new BigDecimal(resultData.get("generalincome_amount_due_overp#generalincome_rta_reporting").toString()):BigDecimal.ZERO;
            }
            // Example: reporting 1200 and accrual 1000 give 200; if only reporting 500 is present,
            // accrual is zero and the difference is 500.
            differences=reporting.subtract(accrual);
            logger.info("accrual",accrual);
            logger.info("reportingg",reporting);
            logger.info("differences",differences);

          boolean doSaveData = doSaveData(id, accrual, reporting, differences);

            // A save that does not report exactly one object leads to the same fail result as
            // missing dates.
            if(doSaveData){
                logger.info("GtcpOverSeasCitDeclareReportSaveImpl save success");
                return BaseResult.ok();
            }
        }
        return BaseResult.fail("save error");
    }

    /**
     * 保存
     *
     * @param id        id
     * @param accrual    计税
     * @param reporting 申报
     * @param differences  差异
     *
     */
    private boolean doSaveData(Long id, BigDecimal accrual, BigDecimal reporting, BigDecimal differences) {

        //先load，如果有，则替换值重新更新
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("gtcp_compare_entry_info","id,sseq,draftid,taxaccrual,declaretax,difference", new QFilter[]{new QFilter("draftid", "=", id)});
        //如果没有，则新建
        DynamicObject dynObject = BusinessDataServiceHelper.newDynamicObject("gtcp_compare_entry_info");
        // The new object built above is used only when no row matches the draftid, and only new
        // rows get sseq 1.
        if (ObjectUtils.isEmpty(dynamicObject)) {
            dynamicObject = dynObject;
            dynamicObject.set("sseq", Integer.valueOf(1));
        }
        // The fields are set on both the loaded and the new object, so repeat saves for a draft
        // overwrite its amounts.
        dynamicObject.set("draftid", id);
        dynamicObject.set("taxaccrual", accrual);
        dynamicObject.set("declaretax",reporting);
        dynamicObject.set("difference",differences);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // Exactly one returned entry, for the single object saved, counts as success.
        if (save.length == 1) {
            return true;
        } else {
            return false;
        }

    }
}
