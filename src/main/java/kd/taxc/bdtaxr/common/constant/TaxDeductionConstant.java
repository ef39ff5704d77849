/*
 * Maps template types to base tax ids, used to restrict the tax types of the preferential
 * catalogue.
 */
package kd.taxc.bdtaxr.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 优惠目录（tpo_taxdeduction）按模板类型限定的税种。
 */
public class TaxDeductionConstant {

    /** 模板类型 -> 基础税种id */
    public static Map<String, Long> getMap() {
        // The map is rebuilt on every call. VAT types map to ZZS, income tax types map to QYSDS,
        // and "yhs" maps to YHS; any other type gets null from get.
        Map<String, Long> map = new HashMap<>(16);
        for (String type : new String[]{"zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_yz_fzjg"}) {
            map.put(type, BaseTaxCategory.ZZS);
        }
        for (String type : new String[]{"qysdsjb", "qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_jb", "qysds_hdzs_nb"}) {
            map.put(type, BaseTaxCategory.QYSDS);
        }
        map.put("yhs", BaseTaxCategory.YHS);
        return map;
    }
}
