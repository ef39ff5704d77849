/*
 * A handler receives the same entity name, select list and filters a plain query would use, plus
 * the request model, and returns the matching rows.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.basedata.service;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

/**
 * @desc  获取申报主表的版本字段的的下次基础资料
 */
public interface VersionBaseDataService {

	public DynamicObjectCollection getVersionBaseData(DeclareRequestModel requestModel,String entityName, String selectProperties, QFilter[] filters);

}
