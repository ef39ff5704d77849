/*
 * Declares the single hook that takes a declaration request and the report's dynamic rows and
 * returns entity fields for the main table rows, keyed by string.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public interface DeclareReportEntityService {
	/**
	 * 申报主表行字段 抽离
	 * @param requestModel 申报请求
	 * @param allDynList 动态行数据
	 * @return
	 */
	Map<String, EntityField> getBusinessEntityFields(DeclareRequestModel requestModel,List<DynamicRowModel> allDynList);
	
}
