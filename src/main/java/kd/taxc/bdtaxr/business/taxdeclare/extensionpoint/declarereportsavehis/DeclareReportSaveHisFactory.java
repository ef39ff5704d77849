/*
 * Looks up the implementation class name registered for a tax type id and builds an instance
 * through TypesContainer, so callers get the save-history service for a tax type or null when none
 * is registered.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsavehis.service.DeclareReportSaveHisService;

/**
 * description: 申报表备案存储实现
 */
public class DeclareReportSaveHisFactory {

    private static Map<String, String> handlerMap = new HashMap<>();

    /**
     * 获取申报表备案存储实现类
     * @param typeId 税种id
     */
    public static DeclareReportSaveHisService createHandler(String typeId) {
        // A tax type id with no entry, including a null id, short-circuits to null rather than
        // reaching reflective creation, so callers must check the result before use.
        String className = handlerMap.get(typeId);
        if(className == null){
            return null;
        }
        return (DeclareReportSaveHisService) TypesContainer.createInstance(className);
    }
}
