/*
 * Reads an application parameter for an organization through SystemParamUtil, always wrapping the
 * value in a successful TaxResult.
 */
package kd.taxc.bdtaxr.common.helper.bos.param;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/** 应用参数（见 SystemParamUtil） */
public class SystemParamDataServiceHelper {
    public static TaxResult<Object> getAppParameter(String appId, String key, Long orgId) {
        return TaxResult.success(SystemParamUtil.getAppParameter(appId, key, orgId));
    }
}
