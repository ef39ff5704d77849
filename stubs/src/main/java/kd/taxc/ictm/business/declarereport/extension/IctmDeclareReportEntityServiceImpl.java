package kd.taxc.ictm.business.declarereport.extension;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service.DeclareReportEntityService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * Other-app stand-in (ictm, related-party transactions): its entity field types for the gljydg draft
 * (DeclareReportEntityFactory). That app's own fields are not here: it adds none to the template's.
 */
public class IctmDeclareReportEntityServiceImpl implements DeclareReportEntityService {
    @Override
    public Map<String, EntityField> getBusinessEntityFields(DeclareRequestModel requestModel, List<DynamicRowModel> allDynList) {
        return new HashMap<>();
    }
}
