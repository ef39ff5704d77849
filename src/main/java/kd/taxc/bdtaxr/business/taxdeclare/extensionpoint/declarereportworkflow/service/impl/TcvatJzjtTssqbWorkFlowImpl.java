/*
 * Supplies the declare workflow with a fixed edit form id and passes along the ids of the records
 * held in the model's jzjtdraft field as one comma-separated string.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

import org.apache.commons.collections4.CollectionUtils;

public class TcvatJzjtTssqbWorkFlowImpl implements DeclareReportWorkFlowService {

    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        Map<String, Object> extendParams = new HashMap<>();
        DynamicObjectCollection jzjtdraft = (DynamicObjectCollection) model.getValue("jzjtdraft");
        if (CollectionUtils.isNotEmpty(jzjtdraft)) {
            // Each item's fbasedataid.id is joined in collection order, e.g. items with ids 11 and
            // 12 give "11,12"; an empty or null collection adds no draftIds key.
            extendParams.put("draftIds", jzjtdraft.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.joining(",")));
        }
        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        return "tcvat_jzjt_tssqb_edit";
    }
}
