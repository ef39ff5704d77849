/*
 * Tells whether a user holds a permission item on one org, from the platform's list of permitted
 * orgs.
 */
package kd.taxc.bdtaxr.common.helper.bos.perm;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** 用户在组织上对实体权限项的功能权限：按平台给出的有权组织判断 */
public class PermDataServiceHelper {
    public static TaxResult<Boolean> checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        // All-org permission answers true whatever orgId is.
        return TaxResult.success(orgs.hasAllOrgPerm() || orgs.getHasPermOrgs().contains(orgId));
    }
}
