/*
 * Builds a dynamic row check handler by looking up an implementation class name for a check type
 * and handing that name to TypesContainer.createInstance.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.service.DynamicRowCheckService;

/**
 * 动态行校验工厂
 */
public class DynamicRowCheckFactory {
    private static Map<String, String> handlerMap = new HashMap<>();


    static {
        handlerMap.put("unique", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.dynamicrowcheck.service.impl.DynamicRowUniqueCheckService");
    }

    public static DynamicRowCheckService createHandler(String typeId, String checkType) {
        // A typeId-specific key such as "X#unique" is tried first; the static map holds no such
        // key, so the plain check type "unique" resolves to DynamicRowUniqueCheckService.
        String className = handlerMap.get(typeId + "#" + checkType);
        if (className == null) {
            className = handlerMap.get(checkType);
        }
        return (DynamicRowCheckService) TypesContainer.createInstance(className);
    }
}
