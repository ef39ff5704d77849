/*
 * Hides the A06779 sheet when the request's record exists in tcvat_nsrxx but no
 * tccit_qysds_a06779_bill row references it through sbbid. Otherwise no sheet is hidden. The row
 * and modification-note hooks return null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class QysdsJbDeclareReportHideImpl implements DeclareReportHideService {

	@Override
	public List<String> hideRow(List<DynamicRowModel> dynRowList) {
		return null;
	}

	@Override
	public List<String> hideModificationNotes() {
		return null;
	}

	@Override
	public List<String> hideSheets(DeclareRequestModel requestModel) {
		requestModel.getTemplateId();
		// The main table is matched on the id as given. The A06779 bill is matched on
		// String.valueOf of the same id, so id 123 is compared with "123".
		boolean existMainTable = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[] { new QFilter("id", "=", requestModel.getId()) });
		boolean existA06779 = QueryServiceHelper.exists("tccit_qysds_a06779_bill", new QFilter[] { new QFilter("sbbid", "=", String.valueOf(requestModel.getId())) });

		// 主表存在但A06779未生成数据时隐藏该表
		if( existMainTable && ( !existA06779) ){
			return Lists.newArrayList("A06779");
		}
		// A new empty list rather than null, so callers can iterate the result directly.
		return new ArrayList<>();
	}

}
