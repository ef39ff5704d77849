/*
 * Checks whether an organization is among those the platform reports as permitted for an
 * application, entity and permission item.
 */
package kd.taxc.bdtaxr.common.helper.bos.perm;

import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

/** 用户在组织上对实体权限项的功能权限：按平台给出的有权组织判断 */
public class PermDataServiceHelper {
    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = PermissionUtils.getAllPermOrgs(appId, entityNum, permItemId);
        // Permission over all organizations short-circuits, so any orgId then passes.
        return TaxResult.success(orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId));
    }
}
