/*
 * Creates the report-open handler for a declare type by mapping the type to a class name and
 * creating that class through TypesContainer. The three overseas templates (CIT, VAT and USA CIT)
 * share the Gtcp handler. Any other type, including one missing from the map or null, falls back
 * to the default handler.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.DeclareReportOpenService;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;

public class DeclareReportOpenFactory {

    private static final String GTCPCLASSNAME = "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.impl.GtcpDeclareReportOpenService";

    /**
     * The instance initializer of this anonymous HashMap subclass fills the map once, when the
     * class is loaded.
     */
    private static Map<String, String> handlerMap = new HashMap<String, String>(3) {
        {
            put(TemplateEnum.Overseas_CIT.getDeclareType(), GTCPCLASSNAME);
            put(TemplateEnum.Overseas_VAT.getDeclareType(), GTCPCLASSNAME);
            put(TemplateEnum.Overseas_USA_CIT.getDeclareType(), GTCPCLASSNAME);
        }
    };

    public static DeclareReportOpenService createHandler(String typeId) {
        String className = handlerMap.get(typeId);
        // A type with no entry uses the default handler instead of yielding null.
        if (className == null) {
            className = "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportopen.service.impl.DefaultDeclareReportOpenService";
        }
        DeclareReportOpenService handler = (DeclareReportOpenService) TypesContainer.createInstance(className);
        return handler;
    }
}
