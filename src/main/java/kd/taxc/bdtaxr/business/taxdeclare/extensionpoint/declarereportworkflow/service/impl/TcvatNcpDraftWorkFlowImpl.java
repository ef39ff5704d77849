/*
 * Supplies the declare workflow with a fixed edit form id plus two parameters read from the model:
 * the id of the object in hyncpmcid and the raw draftpurpose value.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

public class TcvatNcpDraftWorkFlowImpl implements DeclareReportWorkFlowService {

    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        // The hyncpmcid field is expected to hold a DynamicObject; only its id string is passed
        // on, not the object itself.
        String hyncpmcid = ((DynamicObject) model.getValue("hyncpmcid")).getString("id");
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("hyncpmcid", hyncpmcid);
        extendParams.put("draftpurpose", model.getValue("draftpurpose"));
        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "tcvat_ncp_deduction_edit";
    }
}
