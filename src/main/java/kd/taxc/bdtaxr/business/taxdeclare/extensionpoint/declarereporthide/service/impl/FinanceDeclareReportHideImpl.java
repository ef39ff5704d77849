/*
 * Hides the taxpayer information entry on every finance report and reads the sheets to hide from
 * the request's sheet name. Modification notes and request-based rows are never hidden.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * @describe：财务报表扩展点
 */
public class FinanceDeclareReportHideImpl implements DeclareReportHideService {

	@Override
	public List<String> hideRow(List<DynamicRowModel> dynRowList) {
		// 纳税人信息隐藏
		return Collections.singletonList("tcvat_nsrxx");
	}

	@Override
	public List<String> hideModificationNotes() {
		return null;
	}

	@Override
	public List<String> hideSheets(DeclareRequestModel requestModel) {
		if (ObjectUtils.isEmpty(requestModel.getSheetName())){
			return null;
		}
		// The part before the first "-" is a comma-separated list of sheets to hide. For example,
		// "a,b-c" splits into "a,b" and "c", so "a" and "b" are hidden.
		String[] sheetNames = requestModel.getSheetName().split("-");

		// A sheet name such as "-c" leaves an empty first part, so no sheets are hidden.
		if (ObjectUtils.isEmpty(sheetNames[0])){
			return null;
		}
		return Arrays.asList(sheetNames[0].split(","));
	}

	@Override
	public List<String> hideRowByRequestModel(DeclareRequestModel requestModel) {
		return null;
	}
}
