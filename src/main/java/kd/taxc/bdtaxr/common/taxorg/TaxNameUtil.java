/*
 * Returns TaxAppEnum's category for the app id, with "other" passed as the fallback.
 */
package kd.taxc.bdtaxr.common.taxorg;

import kd.taxc.bdtaxr.common.constant.TaxAppEnum;

/** 应用对应的税种类别（操作日志的税种）；多税种或未知应用为 other */
public class TaxNameUtil {
    public static String getTaxName(String appId) {
        return TaxAppEnum.getCategoryType(appId, "other");
    }
}
