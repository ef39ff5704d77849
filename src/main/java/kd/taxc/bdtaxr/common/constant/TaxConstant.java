/*
 * Provides localised names for tax period codes.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 纳税期限常量。
 */
public class TaxConstant {

    /** 纳税期限编码 -> 名称 */
    public static Map<String, String> getTaxLimitNameMap() {
        // A new map is built on every call, so callers may modify it; the names load through
        // ResManager under keys TaxConstant_0 to TaxConstant_3.
        Map<String, String> map = new HashMap<>(8);
        map.put("month", ResManager.loadKDString("月", "TaxConstant_0", "taxc-bdtaxr-common"));
        map.put("season", ResManager.loadKDString("季", "TaxConstant_1", "taxc-bdtaxr-common"));
        map.put("halfyear", ResManager.loadKDString("半年", "TaxConstant_2", "taxc-bdtaxr-common"));
        map.put("year", ResManager.loadKDString("年", "TaxConstant_3", "taxc-bdtaxr-common"));
        return map;
    }
}
