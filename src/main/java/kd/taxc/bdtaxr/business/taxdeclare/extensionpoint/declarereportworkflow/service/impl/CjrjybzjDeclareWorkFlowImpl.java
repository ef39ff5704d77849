/*
 * Passes the model's billno through as the only extra parameter and always names the same declare
 * form.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

/**
 * 残疾人就业保障金
 */
public class CjrjybzjDeclareWorkFlowImpl implements DeclareReportWorkFlowService {
    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        Map<String, Object> map = new HashMap<>();
        // The cast keeps a null billno as a null value but throws ClassCastException if the field
        // holds a non-String.
        String billno = (String) model.getValue("billno");
        map.put("billno", billno);
        return map;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "totf_cjrjybzj_declare";
    }

}
