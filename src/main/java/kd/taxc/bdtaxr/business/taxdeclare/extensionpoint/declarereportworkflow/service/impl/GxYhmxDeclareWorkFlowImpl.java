/*
 * Passes only the bill number, read from the data entity, and always names the same edit form.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

/**
 * Description 高新优惠明细
 */
public class GxYhmxDeclareWorkFlowImpl implements DeclareReportWorkFlowService {
    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        Map<String, Object> extendParams = new HashMap<>();
        // getDataEntity is called with true, as in the Gtcp handler, and the bill number is read
        // with getString from that entity rather than through model.getValue.
        DynamicObject dataEntity = model.getDataEntity(true);
        String billno = dataEntity.getString("billno");
        extendParams.put("billno", billno);
        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {

        return "rdesd_gxqyyhmxb_edit";
    }

}
