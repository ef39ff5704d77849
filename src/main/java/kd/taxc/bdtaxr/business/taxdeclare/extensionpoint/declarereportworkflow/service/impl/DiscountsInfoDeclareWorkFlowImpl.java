/*
 * Hands the bill number and the account set type to a fixed edit form, the latter under the key
 * version.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

public class DiscountsInfoDeclareWorkFlowImpl implements DeclareReportWorkFlowService {

    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        // toString requires billno to be non-null; accountsettype on the next lines is passed as
        // the raw value, null included.
        String billno = model.getValue("billno").toString();
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("version", model.getValue("accountsettype"));
        extendParams.put("billno", billno);

        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "rdesd_yhmxb_edit";
    }
}
