/*
 * Maps two type ids to different dynamic-row calculation handlers, "gljydg" to the draft one and
 * "gljysb" to the declare one, and instantiates the match by name. Unknown ids give null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service.DeclareDynamicRowCalculateService;

public class DeclareDynamicRowCalculateFactory {
	private static Map<String, String> handlerMap = new HashMap<>();

	static {
		handlerMap.put("gljydg", "kd.taxc.ictm.business.declarereport.extension.IctmDraftDeclareDynamicRowCalculateServiceImpl");
		handlerMap.put("gljysb", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareDynamicRowCalculateServiceImpl");
	}

	/**
	 * A null typeId also returns null, because HashMap.get accepts a null key and finds no entry.
	 */
	public static DeclareDynamicRowCalculateService createHandler(String typeId) {
		String className = handlerMap.get(typeId);
		if (className == null) {
			return null;
		}
		return (DeclareDynamicRowCalculateService) TypesContainer.createInstance(className);
	}
}
