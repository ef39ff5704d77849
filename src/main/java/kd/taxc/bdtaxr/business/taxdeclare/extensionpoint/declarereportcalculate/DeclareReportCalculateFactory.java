/*
 * Picks the calculation-result handler for a declaration form: createHandler looks up the form
 * code in a static table of class names and instantiates the matching class through
 * TypesContainer, returning it as the DeclareReportCalculateService interface.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.DeclareReportCalculateService;

public class DeclareReportCalculateFactory {

    //利用反射创建的，这里全部使用接口返回
    private static Map<String, String> handlerMap = new HashMap<>();

    static {
        handlerMap.put("qysdsjb","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl.QysdsyjDeclareReportCalculateServiceImpl");
        handlerMap.put("qysdsnb","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl.QysdsnbDeclareReportCalculateServiceImpl");
        handlerMap.put("gljydg","kd.taxc.ictm.business.declarereport.extension.IctmDeclareReportCalculateServiceImpl");
        handlerMap.put("USA_CIT","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl.GtcpDeclareReportCalculateServiceImpl");
        handlerMap.put("sdsjt_jt","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl.ItpDeclareReportCalculateServiceImpl");
        handlerMap.put("sdsjt_bd","kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service.impl.ItpDeclareReportCalculateServiceImpl");
    }

    /**
     * 创建申报计算结果处理类
     * @param typeId 表单编码
     * @return
     */
    public static DeclareReportCalculateService createHandler(String typeId){
        String className = handlerMap.get(typeId);
        // An unknown or null typeId finds no entry, so callers get null rather than an exception
        // and must check for it.
        if (className == null){
            return null;
        }
        return (DeclareReportCalculateService) TypesContainer.createInstance(className);
    }

}
