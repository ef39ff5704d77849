/*
 * A lock handler implements one hook: given the request, the response and the displayed data, it
 * returns the ids of the grid cells to lock.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.service;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

public interface DeclareReportLockService {
	//需要锁定网格的单元格id清单
	public List<String> lockCells(DeclareRequestModel requestModel,DeclareResponseModel multiDeclareResponseModel, Map<String, String> showData);
}
