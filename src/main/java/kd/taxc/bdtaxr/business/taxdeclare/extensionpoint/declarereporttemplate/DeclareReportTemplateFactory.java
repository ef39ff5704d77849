/*
 * Chooses the report-template builder for a tax type by mapping a tax type id to a fully qualified
 * implementation class name and creating that class reflectively on every call. Entries are fixed
 * in the static initializer, so the map is filled before createHandler can run, and unknown ids
 * yield null. Classes are named as strings, so they may live in other modules and are only
 * resolved when a matching id is requested.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;

/**
 * @descrption: 申报表构建
 */
public class DeclareReportTemplateFactory {

    /**
     * Keys are tax type ids and values are class names passed to TypesContainer.createInstance,
     * and each named class must implement DeclareReportTemplateService or the cast in
     * createHandler fails.
     */
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        handlerMap.put("qysdsjb", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.TccitYjReportTemplateServiceImp");
        handlerMap.put("qysdsnb", "kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl.TccitNBReportTemplateServiceImpl");
        handlerMap.put("gljysb", "kd.taxc.ictm.business.declarereport.extension.IctmDeclareReportTemplateServiceImpl");
        handlerMap.put("xfsjfj", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.impl.TcctDeclareReportTemplateServiceImpl");
        // Two ids share one implementation, so both tax types get the same template adjustments.
        handlerMap.put("sdsjt_jt" , "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.impl.ItpDeclareReportTemplateServiceImpl");
        handlerMap.put("sdsjt_bd" , "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.impl.ItpDeclareReportTemplateServiceImpl");

    }

    /**
     * 获取申报模版构建实现类
     * @param typeId 税种id
     */
    public static DeclareReportTemplateService createHandler(String typeId) {
        String className = handlerMap.get(typeId);
        if(className == null){
            return null;
        }
        // A new instance is created per call, so implementations hold no state across requests.
        return (DeclareReportTemplateService) TypesContainer.createInstance(className);
    }

}
