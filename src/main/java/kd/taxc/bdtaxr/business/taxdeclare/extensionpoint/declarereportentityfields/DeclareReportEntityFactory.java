/*
 * Maps a declaration report type id to the class name of the service that supplies its entity
 * fields, and builds that class through TypesContainer on request. The map is filled once in a
 * static block, and any id not listed, including null, gives back null instead of a service.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service.DeclareReportEntityService;

public class DeclareReportEntityFactory {
    
    private static Map<String, String> handlerMap = new HashMap<>();
	static {
	    // These three keys share one class name, so all three report types get the same kind of
	    // service.
	    handlerMap.put("ncpdg", "kd.taxc.tcvat.business.dynamicrow.TcvatCustomTypeMap");
	    handlerMap.put("tcvat_taxrefund", "kd.taxc.tcvat.business.dynamicrow.TcvatCustomTypeMap");
	    handlerMap.put("zzsybnsr", "kd.taxc.tcvat.business.dynamicrow.TcvatCustomTypeMap");
	    handlerMap.put("qysdsnb", "kd.taxc.tccit.business.formulaplugin.YearReportDynanicRowDateEntityServiceImpl");
	    handlerMap.put("gljydg", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareReportEntityServiceImpl");
	    
	}
	
	public static DeclareReportEntityService createHandler(String typeId) {
	    String className = handlerMap.get(typeId);
	    if (className == null) {
	        return null;
	    }
		return TypesContainer.createInstance(className);
	}
}
