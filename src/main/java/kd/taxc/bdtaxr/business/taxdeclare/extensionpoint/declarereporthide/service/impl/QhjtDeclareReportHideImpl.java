/*
 * Hides the modification note keyed remark, while the dynamic-row hook returns null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class QhjtDeclareReportHideImpl implements DeclareReportHideService {

	/**
	 * Filled once at class load, and the same mutable instance is handed to every caller.
	 */
	private static final List<String> list = new ArrayList<>();

	static {
		list.add("remark");
	}

	@Override
	public List<String> hideRow(List<DynamicRowModel> dynRowList) {
		return null;
	}

	@Override
	public List<String> hideModificationNotes() {
		return list;
	}

}
