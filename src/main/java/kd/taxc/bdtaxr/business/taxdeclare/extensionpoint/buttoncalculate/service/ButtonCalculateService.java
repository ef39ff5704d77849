/*
 * A button-calculation handler receives the request, the response and the calling form plugin.
 * buttonCalculate returns a map of computed values, and checkButtonCalculate returns a check
 * result.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.buttoncalculate.service;

import java.util.Map;

import kd.taxc.bdtaxr.business.domain.CheckResultDto;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.formplugin.taxdeclare.MultiDeclarePlugin;

public interface ButtonCalculateService {
	public Map<String, String> buttonCalculate(DeclareRequestModel requestModel, DeclareResponseModel responseModel,MultiDeclarePlugin plugin);
	public CheckResultDto checkButtonCalculate(DeclareRequestModel requestModel, DeclareResponseModel responseModel,MultiDeclarePlugin plugin);
}
