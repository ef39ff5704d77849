/*
 * Maps an application id to the consumer that builds taxable-list update filters for declaration
 * messages; a static block fills the map once with shared instances for "tcret" and "totf".
 */
package kd.taxc.bdtaxr.business.serviceImpl.taxablelist;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TaxableListDeclareConsumerFactory {
    private static Map<String,TaxableListDeclareConsumerService> serviceMap = new HashMap<>();

    static {
        serviceMap.put("tcret", new TcretTaxableListDeclareConsumerService());
        serviceMap.put("totf", new TotfTaxableListDeclareConsumerService());
    }

    public static TaxableListDeclareConsumerService getService(String appid) {
        TaxableListDeclareConsumerService service = serviceMap.get(appid);
        // An unknown or null id fails at once with a localized message naming that id.
        if (service == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的应报清单消费服务实现未找到。", "TaxableListDeclareConsumerFactory_0", "taxc-bdtaxr", new Object[0]), appid));
        }
        return service;
    }
}
