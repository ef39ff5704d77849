/*
 * Collects the bill number and the ids of three referenced records from the model's data entity,
 * and picks one of two forms based on the draftpurpose field.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportworkflow.service.DeclareReportWorkFlowService;

import org.apache.commons.lang3.ObjectUtils;

public class GtcpDeclareWorkFlowImpl implements DeclareReportWorkFlowService {

    @Override
    public Map<String, Object> getExtendParams(IDataModel model) {
        Map<String, Object> extendParams = new HashMap<>();
        DynamicObject dataEntity = model.getDataEntity(true);
        String billno = dataEntity.getString("billno");
        DynamicObject taxationsys = dataEntity.getDynamicObject("taxsystem");
        DynamicObject taxcategory = dataEntity.getDynamicObject("taxtype");
        DynamicObject taxareagroup = dataEntity.getDynamicObject("taxareagroup");
        // A missing reference leaves its id null instead of failing, and the map stores that null.
        Long taxSysId = taxationsys == null ? null : taxationsys.getLong("id");
        Long taxCategoryId = taxcategory == null ? null : taxcategory.getLong("id");
        Long taxAreaGroupId = taxareagroup == null ? null : taxareagroup.getLong("id");
        extendParams.put("billno", billno);
        // Each id is stored under two keys, such as taxsystem and taxationsys, so a consumer
        // reading either name finds the same value.
        extendParams.put("taxsystem", taxSysId);
        extendParams.put("taxationsys", taxSysId);
        extendParams.put("taxtype", taxCategoryId);
        extendParams.put("taxcategory", taxCategoryId);
        extendParams.put("taxareagroup", taxAreaGroupId);
        return extendParams;
    }

    @Override
    public String getDeclareFormId(IDataModel model) {
        model.getDataEntity(true);
        String draftpurpose = model.getDataEntity(true).getString("draftpurpose");
        // Case is ignored, so "SJJT" also selects the accrual form; a null, empty or any other
        // value falls through to the normal form.
        if (ObjectUtils.isNotEmpty(draftpurpose) && "sjjt".equalsIgnoreCase(draftpurpose)) {
            return "gtcp_accrual_declare_than";
        }
        return "gtcp_normal_declare";
    }
}
