/*
 * Supplies the cell ids to lock straight from the request's business map, where they arrive as a
 * JSON array string under "lockCellList".
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.service.DeclareReportLockService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;

import org.apache.commons.lang3.ObjectUtils;

public class ItpJtDeclareReportLockImpl  implements  DeclareReportLockService {

	@Override
	public List<String> lockCells(DeclareRequestModel requestModel,
			DeclareResponseModel multiDeclareResponseModel, Map<String, String> showData) {
			// An empty or absent business map, a missing "lockCellList" key, or JSON that parses
			// to an empty list all fall through to an empty list, not null. The stored value is
			// cast to String, so any other type fails the cast.
			if (ObjectUtils.isNotEmpty(requestModel.getBusinessMap()) && requestModel.getBusinessMap().containsKey("lockCellList")) {
				List<String> lockCellList = (List<String>) SerializationUtils.fromJsonString((String) requestModel.getBusinessMap().get("lockCellList"), List.class);
				if (ObjectUtils.isNotEmpty(lockCellList)) {
					return lockCellList;
				}
			}
			return Collections.emptyList();
	}

}
