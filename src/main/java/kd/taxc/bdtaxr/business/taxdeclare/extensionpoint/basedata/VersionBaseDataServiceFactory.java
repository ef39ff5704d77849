/*
 * Resolves a base-data handler class name by type id and instantiates it by name. Any id without
 * an entry in handlerMap gives null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.basedata.service.VersionBaseDataService;

public class VersionBaseDataServiceFactory {

	private static Map<String, String> handlerMap = new HashMap<>();
	
	/**
	 * The class name is only bound at call time, so there is no compile-time link to the
	 * implementation.
	 */
	public static VersionBaseDataService createHandler(String typeId) {
		String className = handlerMap.get(typeId);
		if (className == null) {
			return null;
		}
		return (VersionBaseDataService) TypesContainer.createInstance(className);
	}
}
