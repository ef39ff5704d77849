/*
 * Builds a report-operation handler by looking up a class name for the type id and creating it
 * through TypesContainer. Nothing in this class adds entries to the map, so callers must be ready
 * for a null handler.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportop;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportop.service.DeclareReportOpService;

public class DeclareReportOpFactory {
    private static Map<String, String> handlerMap = new HashMap<String, String>();

    public static DeclareReportOpService createHandler(String typeId) {
        String className = handlerMap.get(typeId);
        // An unknown type id gives null here, not a default handler as the report-open factory
        // gives.
        if (className == null) {
            return null;
        } else {
            DeclareReportOpService handler = (DeclareReportOpService) TypesContainer.createInstance(className);
            return handler;
        }
    }
}
