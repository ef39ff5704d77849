/*
 * Saves the net VAT payable comparison for one overseas declaration draft. saveBusinessData reads
 * the accrual, reporting and difference amounts from result cells keyed "row#column", and uses
 * zero for any that are null or empty. doSaveData then writes them into the
 * gtcp_compare_entry_info record whose draftid equals the request's "Id", loading that record or
 * creating it. The difference is taken as given and is not recomputed. saveTeeData saves nothing
 * and returns null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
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

import org.apache.commons.lang3.ObjectUtils;

public class GtcpOverSeasDeclareReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(GtcpOverSeasDeclareReportSaveImpl.class);
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        // Tree data is not persisted by this implementation, so callers get null rather than a
        // BaseResult.
        return null;
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // The value is cast directly, so the "Id" entry must already be a Long or null.
        Long id = (Long) requestParams.get("Id");

        // Each cell value is parsed from its toString, so both numbers and numeric strings work:
        // "1250.50" becomes 1250.50, while null or "" becomes ZERO.
        BigDecimal accrual = ObjectUtils.isNotEmpty(resultData.get("vat_total_Netamountpayable#vat_rta_accrual"))?
                new BigDecimal(resultData.get("vat_total_Netamountpayable#vat_rta_accrual").toString()):BigDecimal.ZERO;
        BigDecimal reporting = ObjectUtils.isNotEmpty(resultData.get("vat_total_Netamountpayable#vat_rta_reporting"))?
                new BigDecimal(resultData.get("vat_total_Netamountpayable#vat_rta_reporting").toString()):BigDecimal.ZERO;
        BigDecimal differences = ObjectUtils.isNotEmpty(resultData.get("vat_total_Netamountpayable#vat_rta_differences"))?
                new BigDecimal(resultData.get("vat_total_Netamountpayable#vat_rta_differences").toString()):BigDecimal.ZERO;

        logger.info("vat_total_Netamountpayable#vat_rta_accrual",accrual);
        logger.info("vat_total_Netamountpayable#vat_rta_reporting",reporting);
        logger.info("vat_total_Netamountpayable#vat_rta_differences",differences);

        // A false result here covers any save that did not report exactly one saved object.
        boolean doSaveData = doSaveData(id, accrual, reporting, differences);

        if(doSaveData){
            logger.info("GtcpOverSeasDeclareReportSaveImpl save success");
            return BaseResult.ok();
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
        // loadSingle gives no object when no row has this draftid; only then is the freshly built
        // object used, and only new rows get sseq 1, so an existing row keeps its own sequence.
        if (ObjectUtils.isEmpty(dynamicObject)) {
            dynamicObject = dynObject;
            dynamicObject.set("sseq", Integer.valueOf(1));
        }
        // All four fields are overwritten on both paths, so saving the same draft again replaces
        // the earlier amounts instead of adding a row.
        dynamicObject.set("draftid", id);
        dynamicObject.set("taxaccrual", accrual);
        dynamicObject.set("declaretax",reporting);
        dynamicObject.set("difference",differences);
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // One object is passed in, so one returned entry is the only case treated as success.
        if (save.length == 1) {
            return true;
        } else {
            return false;
        }

    }
}
