/*
 * Gathers the bill number, tax system id, account set type, remarks and the adjust-period flag and
 * value into parameters for a fixed papers edit form, renaming several fields on the way.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

/**
 * Description: 所得税计提
 */
public class SdsjtDeclareWorkFlowImpl implements DeclareReportWorkFlowService {
    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        // billno, taxsystem, accountsettype and remarks must all be non-null here, since each is
        // cast or has toString called directly; the output keys differ from the field names, for
        // example accountsettype becomes zt_type.
        String billno = model.getValue("billno").toString();
        long taxsystemId = ((DynamicObject) model.getValue("taxsystem")).getLong("id");
        String accountsettype = model.getValue("accountsettype").toString();
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("billno", billno);
        extendParams.put("taxationsys", taxsystemId);
        extendParams.put("zt_type", accountsettype);
        extendParams.put("comment", model.getValue("remarks").toString());
        extendParams.put("isadjustperiod", model.getDataEntity().getBoolean("isadjustperiod"));
        extendParams.put("adjustperiod", model.getDataEntity().getString("adjustperiod"));
        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "itp_papers_edit";
    }
}
