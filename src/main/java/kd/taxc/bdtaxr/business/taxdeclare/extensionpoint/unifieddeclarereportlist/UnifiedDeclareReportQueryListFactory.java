/*
 * Picks the service that supplies organization ids and template types for the unified declaration
 * report list, keyed by bill form id. A lookup miss falls back to a new default service instance;
 * a hit builds the named class reflectively.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist.service.UnifiedDeclareReportQueryListService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportlist.service.impl.DefaultUnifiedDeclareReportQueryListService;

/**
 * @Description 统一申报报表查询列表工厂
 */
public class UnifiedDeclareReportQueryListFactory {
    /**
     * Maps a bill form id to the fully qualified class name of its service; it is private and is
     * not filled anywhere in this class.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    public static UnifiedDeclareReportQueryListService getInstance(String billFormId) {
        String className = handlerMap.get(billFormId);
        if (className == null) {
            return new DefaultUnifiedDeclareReportQueryListService();
        }
        // The cast throws ClassCastException if the named class does not implement the service
        // interface.
        return (UnifiedDeclareReportQueryListService) TypesContainer.createInstance(className);
    }
}
