/*
 * Supplies the declare workflow with a fixed edit form id and no extra parameters.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

public class VatRtaWorkFlowImpl implements DeclareReportWorkFlowService {

    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        // A new empty HashMap is returned on every call, so a caller adding entries does not
        // affect later calls.
        Map<String, Object> extendParams = new HashMap<>();
        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "tcvat_rta_edit";
    }
}
