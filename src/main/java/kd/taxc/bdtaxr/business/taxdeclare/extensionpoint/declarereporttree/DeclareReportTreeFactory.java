/*
 * Maps a declaration type id to the fully qualified class name of a DeclareReportTreeService
 * implementation and creates that class by name through TypesContainer. The table is filled once
 * in the static block and only read afterwards. Two pairs of keys share one implementation each.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.DeclareReportTreeService;

public class DeclareReportTreeFactory {
    private static Map<String, String>  handlerMap = new HashMap<>();
    static {
        handlerMap.put("qysdsnb" , "kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl.QysdsDeclareReportTreeImpl");
        handlerMap.put("sdsjt_bd" , "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.impl.SdsjtDraftTreeImpl");
        handlerMap.put("sdsjt_jt" , "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttree.service.impl.SdsjtDraftTreeImpl");
        handlerMap.put("gljydg", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareReportTreeServiceImpl");
        handlerMap.put("gljysb", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareReportTreeServiceImpl");
    }

    public static DeclareReportTreeService createHandler(String typeId){
        // A null or unregistered typeId misses the map and returns null rather than failing, so
        // every caller must null-check the handler.
        String className = handlerMap.get(typeId);
        if (className == null) {
            return null;
        }
        return (DeclareReportTreeService) TypesContainer.createInstance(className);
    }

}
