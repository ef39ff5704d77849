/*
 * Passes the record's id as the sbbid parameter and takes the form id from an enum constant.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;
import kd.taxc.bdtaxr.common.taxdeclare.enums.TaxDeclareMetaRouteEnum;

public class TcnfepKjsdsDeclareWorkFlowImpl implements DeclareReportWorkFlowService {
    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        Map<String, Object> map = new HashMap<>();
        // String.valueOf turns a null id into the text "null" instead of failing, so the map
        // always holds a String.
        String id = String.valueOf(model.getValue("id"));
        map.put("sbbid", id);
        return map;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return TaxDeclareMetaRouteEnum.tcnfep_kj.getThreeMetaEntity();
    }
}
