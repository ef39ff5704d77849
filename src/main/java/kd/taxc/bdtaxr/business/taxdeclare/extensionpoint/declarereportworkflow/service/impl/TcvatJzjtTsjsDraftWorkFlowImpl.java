/*
 * Supplies the declare workflow with the edit form to open and the extra parameters it needs,
 * taking those parameters from the first row of the model's entryentity entry list.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

import org.apache.commons.collections4.CollectionUtils;

public class TcvatJzjtTsjsDraftWorkFlowImpl implements DeclareReportWorkFlowService {

    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        Map<String, Object> extendParams = new HashMap<>();
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // An empty or absent entry list leaves the map empty; only the first row's sbbid is passed
        // on, whatever the row count.
        if (CollectionUtils.isNotEmpty(entryentity)) {
            extendParams.put("sbbid", entryentity.get(0).getString("sbbid"));
        }
        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "tcvat_jzjt_draft_edit";
    }
}
