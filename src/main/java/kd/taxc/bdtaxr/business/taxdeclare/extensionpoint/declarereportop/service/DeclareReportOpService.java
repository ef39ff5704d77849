/*
 * Hooks around a declaration report operation: a check before it that returns a String, then a
 * callback after it that gets the user id.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportop.service;

import kd.bos.dataentity.entity.DynamicObject;

public interface DeclareReportOpService {

    String checkBefore(String operationKey,DynamicObject sourceData);

    void afterOperation(String operationKey, DynamicObject sourceData, Long userId);
}
