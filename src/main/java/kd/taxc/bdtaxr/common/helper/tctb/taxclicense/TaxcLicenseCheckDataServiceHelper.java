/*
 * Checks application licences, either once for the application alone or per organization in a
 * batch, through LicenseServiceHelper.checkPerformGroup.
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 许可：应用（特性分组）的许可；按组织批量校验，值为 true 表示该组织没有许可 */
public class TaxcLicenseCheckDataServiceHelper {
    public static TaxResult<LicenseCheckResult> checkTxftPerformGroup(String appId) {
        return TaxResult.success(LicenseServiceHelper.checkPerformGroup(appId, null));
    }

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        // The flag is inverted: true means the organization lacks a licence, false means it has
        // one.
        Map<Long, Boolean> noLicense = new HashMap<>(orgIds.size() * 2);
        for (Long orgId : orgIds) {
            // Each organization costs one licence check, and a repeated id simply overwrites its
            // own entry.
            noLicense.put(orgId, !LicenseServiceHelper.checkPerformGroup(appId, orgId).getHasLicense());
        }
        return TaxResult.success(noLicense);
    }
}
