/*
 * Maps only the "gljydg" type id to a button-calculation handler in another package and
 * instantiates it by name. Every other id yields null.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.buttoncalculate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.buttoncalculate.service.ButtonCalculateService;

public class ButtonCalculateFactory {
	private static Map<String, String> handlerMap = new HashMap<>();

	static {
		handlerMap.put("gljydg", "kd.taxc.ictm.business.declarereport.extension.IctmDraftButtonCalculateServiceImpl");
	}

	/**
	 * The implementation is bound by its class name string at call time, not by a compile-time
	 * reference.
	 */
	public static ButtonCalculateService createHandler(String typeId) {
		String className = handlerMap.get(typeId);
		if (className == null) {
			return null;
		}
		return (ButtonCalculateService) TypesContainer.createInstance(className);
	}
}
