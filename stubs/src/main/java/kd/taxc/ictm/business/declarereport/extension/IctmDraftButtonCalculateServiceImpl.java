package kd.taxc.ictm.business.declarereport.extension;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.business.domain.CheckResultDto;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.buttoncalculate.service.ButtonCalculateService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.formplugin.taxdeclare.MultiDeclarePlugin;

/**
 * Other-app stand-in (ictm, related-party transactions): the custom buttons of the gljydg draft
 * (ButtonCalculateFactory). The check passes; that app's calculation is not here: it changes no cells.
 */
public class IctmDraftButtonCalculateServiceImpl implements ButtonCalculateService {
    @Override
    public Map<String, String> buttonCalculate(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
            MultiDeclarePlugin plugin) {
        return new HashMap<>();
    }

    @Override
    public CheckResultDto checkButtonCalculate(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
            MultiDeclarePlugin plugin) {
        return new CheckResultDto(true, null, false, null);
    }
}
