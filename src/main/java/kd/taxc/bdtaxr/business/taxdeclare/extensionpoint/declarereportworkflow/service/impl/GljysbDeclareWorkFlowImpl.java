/*
 * Forwards only the bill number as an extra parameter and always opens the same declaration edit
 * form.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

/**
 * 关联交易申报
 */
public class GljysbDeclareWorkFlowImpl implements DeclareReportWorkFlowService {
    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        // billno must be set, since toString on a null value throws; the map is sized for this
        // single entry.
        String billno = model.getValue("billno").toString();
        Map<String, Object> result = new HashMap<>(1);
        result.put("billno", billno);
        return result;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "ictm_declartion_edit";
    }
}
