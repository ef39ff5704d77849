/*
 * Supplies no extra parameters and a fixed edit form id.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

public class TaxRefundDeclareWorkFlowImpl implements DeclareReportWorkFlowService {
    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        // A new empty map is returned on each call rather than null, so callers can iterate over
        // it or add to it.
        return new HashMap<>();
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "tcvat_taxrefund_edit";
    }
}
