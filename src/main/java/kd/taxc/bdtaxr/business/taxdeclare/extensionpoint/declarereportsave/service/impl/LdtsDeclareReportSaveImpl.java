/*
 * Writes three cells of a declaration result back into the tcvat_tax_refund_apply record named by
 * the request's Id. saveBusinessData checks both maps, loads that record, takes its first entry
 * row or adds one when there is none, fills the row from resultData, and saves the whole record.
 * saveTeeData stores nothing and reports success.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description   留抵退税 税源申报写入保存
 */
public class LdtsDeclareReportSaveImpl implements DeclareReportSaveService {
    private static Log logger = LogFactory.getLog(LdtsDeclareReportSaveImpl.class);

    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // Missing or empty parameter maps fail here, before any record is loaded or saved.
        if(CollectionUtils.isEmpty(requestParams)||CollectionUtils.isEmpty(resultData)){
            logger.info("Illigal paeams!");
            return BaseResult.fail("Illigal paeams!");
        }
        // Each key is read through toString, so a missing key throws NullPointerException, and
        // non-numeric orgId or Id text throws NumberFormatException.
        Long orgId = Long.parseLong(requestParams.get("orgId").toString());
        String skssqq = requestParams.get("skssqq").toString();
        Date skssqqDate = DateUtils.stringToDate(skssqq);
        String skssqz = requestParams.get("skssqz").toString();
        Date skssqzDate = DateUtils.stringToDate(skssqz);
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject applydata = BusinessDataServiceHelper.loadSingle(id, "tcvat_tax_refund_apply");
        DynamicObjectCollection applydataEntry = (DynamicObjectCollection) applydata.get("entryentity");
        DynamicObject entry =  null;
        // Only the first entry row is written. An empty collection gets one new row, so repeated
        // saves overwrite that same row instead of adding rows.
        if (CollectionUtils.isEmpty(applydataEntry)) {
            entry = applydataEntry.addNew();
        } else {
            entry=applydataEntry.get(0);
        }
        if(entry == null){
            return BaseResult.fail("");
        }
        // 保存分录字段
        entry.set("bljd", "wsq");
        // resultData keys take the form sheet#cell. Values are copied as they are, and a key that
        // is absent stores null in the row.
        entry.set("sqthxm", resultData.get("jbxx#zlldse"));
        entry.set("bqsqthdzlldse", resultData.get( "ldtsjs#bqsqthdzlldse"));
        entry.set("bqsqthdclldse", resultData.get("ldtsjs#bqsqthdclldse"));
        // Saving the parent record also persists the entry row changed above.
        SaveServiceHelper.save(new DynamicObject[] {applydata});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }

}
