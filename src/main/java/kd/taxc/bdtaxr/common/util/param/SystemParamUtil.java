/*
 * Reads application parameters by app, parameter key and organization from the platform parameter
 * service; the single-organization reads go through the batch lookup and pick out their one entry.
 */
package kd.taxc.bdtaxr.common.util.param;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** 应用参数（按应用、参数键、组织）：由平台参数服务给出 */
public class SystemParamUtil {
    public static Object getAppParameter(String appId, String key, Long orgId) {
        // Wraps the id in a one-element list and reads it back from the returned map, so an unset
        // value comes back as null.
        return getAppParameterBatch(appId, key, Collections.singletonList(orgId)).get(orgId);
    }

    /** 布尔型参数（true 或 "true"） */
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        Object value = getAppParameter(appId, key, orgId);
        // Boolean.TRUE or the text "TRUE" in any case gives true; null becomes the text "null" and
        // gives false.
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /** 每个组织的参数值，未设置为 null */
    public static Map<Long, Object> getAppParameterBatch(String appId, String key, List<Long> orgIds) {
        return SystemParamServiceHelper.loadAppParameters(appId, key, orgIds);
    }
}
