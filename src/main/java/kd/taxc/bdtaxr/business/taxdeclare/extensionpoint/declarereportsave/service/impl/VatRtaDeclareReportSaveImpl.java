/*
 * Writes declaration results into a tcvat_rta_query record. It loads the record named by Id, sets
 * its tax type to BaseTaxCategory.ZZS and its tax system to "1", and fills the record's first
 * entry row with difference amounts read from resultData. It then saves the record once. Most
 * amounts add a ybxm_cyje cell and a jzjtxm_cyje cell that share a row key, while the last three
 * take only the ybxm_cyje cell. saveTeeData does nothing and reports success.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public class VatRtaDeclareReportSaveImpl implements DeclareReportSaveService {
    private static final Log logger = LogFactory.getLog(VatRtaDeclareReportSaveImpl.class);
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        // Empty parameter or result maps end the call with a failure before anything is loaded.
        if (CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)) {
            logger.info("Illegal params!");
            return BaseResult.fail("Illegal params!");
        }
        //更新填报主表数据
        Long id = Long.parseLong(requestParams.get("Id").toString());
        // Id must be present and numeric; the existing record is loaded by it and updated in place
        // rather than created.
        DynamicObject rta = BusinessDataServiceHelper.loadSingle(id, "tcvat_rta_query");
        // Both header fields are overwritten on every save, whatever values were loaded.
        rta.set("taxtype", BaseTaxCategory.ZZS);
        rta.set("taxsystem", "1");
        DynamicObjectCollection entryentity = (DynamicObjectCollection) rta.get("entryentity");
        DynamicObject entry;
        // Only the first entry row is used; one is added when the record has none, so the first
        // save creates the row.
        if (CollectionUtils.isEmpty(entryentity)) {
            entry = entryentity.addNew();
        } else {
            entry = entryentity.get(0);
        }
        if (Objects.isNull(entry)) {
            return BaseResult.fail("");
        }
        //差异金额：一般项目与即征即退项目之和
        entry.set("xsecyje", new BigDecimal(resultData.get("nszlbd_xse_5xsehj#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_xse_5xsehj#jzjtxm_cyje").toString())));
        // Each amount is ybxm_cyje plus jzjtxm_cyje for the same row key, e.g. 100.50 and 20 give
        // 120.50. A missing key makes toString throw and a non-numeric value makes BigDecimal
        // throw, so nothing is saved in either case.
        entry.set("xxsecyje", new BigDecimal(resultData.get("nszlbd_xxse_8xxsehj#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_xxse_8xxsehj#jzjtxm_cyje").toString())));
        entry.set("jxsecyje", new BigDecimal(resultData.get("nszlbd_jxse_9jxse#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_jxse_9jxse#jzjtxm_cyje").toString())));
        entry.set("jxsezccyje", new BigDecimal(resultData.get("nszlbd_jxse_10jxsezc#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_jxse_10jxsezc#jzjtxm_cyje").toString())));
        entry.set("jjdjsecyje", new BigDecimal(resultData.get("nszlbd_jjdjse_19sjjjdje#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_jjdjse_19sjjjdje#jzjtxm_cyje").toString())));
        entry.set("ynsejzecyje", new BigDecimal(resultData.get("nszlbd_21sjjzdjsejzxmse#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_21sjjzdjsejzxmse#jzjtxm_cyje").toString())));
        entry.set("ynsecyje", new BigDecimal(resultData.get("nszlbd_zzse_25ynsehj#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_zzse_25ynsehj#jzjtxm_cyje").toString())));
        entry.set("yjsecyje", new BigDecimal(resultData.get("nszlbd_zzse_26bqyyjsj#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_zzse_26bqyyjsj#jzjtxm_cyje").toString())));
        entry.set("zzsybtsecye", new BigDecimal(resultData.get("nszlbd_zzse_30ybtse#ybxm_cyje").toString())
                .add(new BigDecimal(resultData.get("nszlbd_zzse_30ybtse#jzjtxm_cyje").toString())));
        // These three rows take only the ybxm_cyje cell; no jzjtxm_cyje value is added to them.
        entry.set("cswhjsscyje", new BigDecimal(resultData.get("nszlbd_cswhjss_38bqybtsfe#ybxm_cyje").toString()));
        entry.set("jyffjcyje", new BigDecimal(resultData.get("nszlbd_jyffj_45bqybtsfe#ybxm_cyje").toString()));
        entry.set("dfjyfjcyje", new BigDecimal(resultData.get("nszlbd_dfjyfj_52bqybtsfe#ybxm_cyje").toString()));
        // A single save without an explicit transaction writes the header fields and the entry row
        // set above.
        SaveServiceHelper.save(new DynamicObject[]{rta});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }
}
