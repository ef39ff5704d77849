package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Host stand-in (Kingdee Cosmic platform): the app-parameter service. A scenario gives the parameters as
 * bos_app_parameter records (app, key, org, value).
 */
public class SystemParamServiceHelper {
    /** The value of an app's parameter for each org; null where it is not set. */
    public static Map<Long, Object> loadAppParameters(String appId, String key, List<Long> orgIds) {
        Map<Long, Object> result = new HashMap<>(orgIds.size() * 2);
        for (Long orgId : orgIds) {
            result.put(orgId, null);
        }
        QFilter filter = new QFilter("app", "=", appId).and("key", "=", key).and("org", "in", orgIds);
        for (DynamicObject row : QueryServiceHelper.query("bos_app_parameter", "org,value", new QFilter[]{filter})) {
            result.put(row.getLong("org"), row.get("value"));
        }
        return result;
    }
}
