package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service;

import java.util.ArrayList;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;
import kd.taxc.bdtaxr.formplugin.taxdeclare.MultiDeclarePlugin;

public interface DeclareDynamicRowCalculateService {
	/**
	 * 开放网格增减行数据前
	 * @param changeCellMap
	 * @param requestModel
	 * @param responseModel
	 * @param plugin
	 * @return
	 */
	public default DeclareDynamicRowCalculateServiceResult dynamicRowCalculate(Map<String, String> changeCellMap, DeclareRequestModel requestModel, DeclareResponseModel responseModel,MultiDeclarePlugin plugin){
		return null;
	}
	
	/**
	 * 开放网格增行数据后
	 * @param dynamicRowNo
	 * @param requestModel
	 * @param responseModel
	 * @param plugin
	 * @return
	 */
	public default DeclareDynamicRowCalculateServiceResult dynamicRowCalculateAfterAddRow(String dynamicRowNo,DeclareRequestModel requestModel,
			DeclareResponseModel responseModel,MultiDeclarePlugin plugin){
		return null;
	}
	
	/**
	 * 开放网格删行数据后
	 * @param delCells
	 * @param requestModel
	 * @param responseModel
	 * @param plugin
	 * @return
	 */
	public default DeclareDynamicRowCalculateServiceResult dynamicRowCalculateAfterDelRow(ArrayList<Map<String, String>> delCells,DeclareRequestModel requestModel,DeclareResponseModel responseModel,MultiDeclarePlugin plugin){
		return null;
	}
}
