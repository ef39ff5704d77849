/*
 * Looks up a lock handler class name by type id and builds an instance of that class by name
 * through TypesContainer. Callers get a DeclareReportLockService, or null when the id is not
 * registered.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.service.DeclareReportLockService;

public class DeclareReportLockFactory {

	private static Map<String, String> handlerMap = new HashMap<>();
	
	static {
		handlerMap.put("sdsjt_bd", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.service.impl.ItpJtDeclareReportLockImpl");
		handlerMap.put("sdsjt_jt", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.DeclareReportLock.service.impl.ItpJtDeclareReportLockImpl");
	}
	
	/**
	 * "sdsjt_bd" and "sdsjt_jt" resolve to the same implementation. Any other id, including null,
	 * returns null, so callers must check the result before use.
	 */
	public static DeclareReportLockService createHandler(String typeId) {
		String className = handlerMap.get(typeId);
		if (className == null) {
			return null;
		}
		return (DeclareReportLockService) TypesContainer.createInstance(className);
	}
	

}
