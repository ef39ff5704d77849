/*
 * Chooses the CcxwsDimensionPayService for a tax category id from a map filled once at class load.
 * FCS and CZTDSYS each get their own FcsCztdsysDimensionPayService instance. createService returns
 * null for any category that is not registered.
 */
package kd.taxc.bdtaxr.business.pay.impl.ccxws;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;

public class CcxwsDimensionPayServiceFactory {
    private static Map<Long,CcxwsDimensionPayService> serviceMap = new HashMap<>();

    static {
        serviceMap.put(BaseTaxCategory.YHS,new YhsDimensionPayService());
        serviceMap.put(BaseTaxCategory.FCS,new FcsCztdsysDimensionPayService());
        serviceMap.put(BaseTaxCategory.CZTDSYS,new FcsCztdsysDimensionPayService());
        serviceMap.put(BaseTaxCategory.HBS,new HbsDimensionPayService());
    }
    public static CcxwsDimensionPayService createService(Long taxtype){
        return serviceMap.get(taxtype);
    }
}
