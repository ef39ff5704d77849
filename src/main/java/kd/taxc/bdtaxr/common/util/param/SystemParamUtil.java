package kd.taxc.bdtaxr.common.util.param;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 应用参数（按应用、参数键、组织）：取自平台参数表 bos_app_parameter（app, key, org, value） */
public class SystemParamUtil {
    public static final String PARAM_ENTITY = "bos_app_parameter";

    public static Object getAppParameter(String appId, String key, Long orgId) {
        return getAppParameterBatch(appId, key, Collections.singletonList(orgId)).get(orgId);
    }

    /** 布尔型参数（true 或 "true"） */
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        Object value = getAppParameter(appId, key, orgId);
        return Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value));
    }

    /** 每个组织的参数值，未设置为 null */
    public static Map<Long, Object> getAppParameterBatch(String appId, String key, List<Long> orgIds) {
        Map<Long, Object> result = new HashMap<>(orgIds.size() * 2);
        for (Long orgId : orgIds) {
            result.put(orgId, null);
        }
        QFilter filter = new QFilter("app", "=", appId).and("key", "=", key).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query(PARAM_ENTITY, "org,value", new QFilter[]{filter})) {
            result.put(row.getLong("org"), row.get("value"));
        }
        return result;
    }
}
