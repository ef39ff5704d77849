/*
 * Saves a corporate income tax declaration result back onto its tccit_citrta_query record. Tree
 * data is accepted and ignored. saveBusinessData loads the record named by the request's Id and
 * sets taxsystem to "1". It then copies three amounts and one computed total from resultData into
 * the first entry row and saves the record once.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.impl;

import java.math.BigDecimal;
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

public class CitRtaDeclareReportSaveImpl implements DeclareReportSaveService {

    private static final Log logger = LogFactory.getLog(CitRtaDeclareReportSaveImpl.class);

    /**
     * No tree data is stored for this report type, and neither argument is read.
     */
    @Override
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {
        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        logger.info("start saveBusinessData");
        if(CollectionUtils.isEmpty(requestParams) || CollectionUtils.isEmpty(resultData)){
            logger.info("Illegal params!");
            return BaseResult.fail("Illegal params!");
        }
        // Id must be present and numeric; otherwise this line throws instead of returning a
        // failure result.
        Long id = Long.parseLong(requestParams.get("Id").toString());
        DynamicObject rta = BusinessDataServiceHelper.loadSingle(id, "tccit_citrta_query");
        rta.set("taxsystem", "1");
        DynamicObjectCollection entryentity = rta.getDynamicObjectCollection("entryentity");
        DynamicObject entry;
        // Only row 0 is written. An empty collection gets a new row; otherwise the first row is
        // overwritten and any later rows are left as they are.
        if(CollectionUtils.isEmpty(entryentity)){
            entry = entryentity.addNew();
        }else{
            entry = entryentity.get(0);
        }
        if(entry == null){
            return BaseResult.fail("");
        }
        // resultData keys have the form report#item. Each value is read through toString, so a
        // missing key or non-numeric text throws.
        entry.set("sbse",new BigDecimal(resultData.get("nszlbd_sjybtsdse#nszlb_sbje").toString()));
        entry.set("jtse",new BigDecimal(resultData.get("nszlbd_sjybtsdse#nszlb_jtje").toString()));
        entry.set("btse",new BigDecimal(resultData.get("nszlbd_sjybtsdse#jtysbbd_cyje").toString()));
        // btsehj is cyje plus the branch total fzjgseftbd_hj#jtysbbd_cyse; for example, 100.50 and
        // 20 give 120.50.
        entry.set("btsehj",new BigDecimal(resultData.get("nszlbd_sjybtsdse#jtysbbd_cyje").toString()).add(new BigDecimal(resultData.get("fzjgseftbd_hj#jtysbbd_cyse").toString() )) );
        SaveServiceHelper.save(new DynamicObject[]{rta});
        logger.info("finish saveBusinessData");
        return BaseResult.ok();
    }
}
