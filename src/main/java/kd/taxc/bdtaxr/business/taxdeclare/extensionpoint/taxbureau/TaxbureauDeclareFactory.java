/*
 * Maps declaration type ids to the class names of their TaxbureauDeclareService implementations,
 * filled once when the class loads. getInstance looks the id up and creates the named class by
 * reflection through TypesContainer; any id without an entry, null included, gets a new
 * TaxbureauDefultService instead.
 */
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.TaxbureauDeclareService;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.impl.TaxbureauDefultService;

public class TaxbureauDeclareFactory {

    private static Map<String,String> handlerMap = new HashMap<>();

    static {
        // 财务报表申报的批量自动处理服务处理接口
        handlerMap.put("FR0002", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.impl.TcvvtFinanceDeclareCompareAndConvertServiceImpl");
        // Both financial report type ids share one implementation class.
        handlerMap.put("FR0003", "kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.taxbureau.service.impl.TcvvtFinanceDeclareCompareAndConvertServiceImpl");
    }

    public static TaxbureauDeclareService getInstance(String typeId) {
        String className = handlerMap.get(typeId);
        if (className == null) {
            return new TaxbureauDefultService();
        }
        // The cast assumes every mapped class implements TaxbureauDeclareService.
        return (TaxbureauDeclareService) TypesContainer.createInstance(className);
    }
}
