/*
 * Maps a declaration report type id to the class name of its change-data service and builds an
 * instance of that class through TypesContainer. The map is filled once in a static block with a
 * single entry, so only "qysdsnb" yields a service.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportchangedata.service.DeclareReportChangeDataService;

public class DeclareReportChangeDataServiceFactory {
    
    private static Map<String, String> handlerMap = new HashMap<>();
	static {
	    handlerMap.put("qysdsnb", "kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl.SdsNbCheckDataCustomBeforeChangeServiceImpl");
	}
	
	public static DeclareReportChangeDataService createHandler(String typeId) {
	    String className = handlerMap.get(typeId);
	    // An unmapped id, or a null id since the map holds no null key, returns null, so callers
	    // must check for null before using the result.
	    if (className == null) {
	        return null;
	    }
		return TypesContainer.createInstance(className);
	}
}
