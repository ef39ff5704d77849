/*
 * Calls the platform permission service for the current request's user: it finds the orgs that
 * hold a permission item on an app and entity, tests a function permission on the current form,
 * and registers download permission for temporary files.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** 权限：当前用户有权的组织（由平台权限服务给出）、功能权限、临时文件下载权限 */
public class PermissionUtils {
    /** 查询权限项 */
    private static final String PERM_ITEM_QUERY = "47150e89000000ac";

    /** 当前用户对当前表单（应用、实体）有查询权限的组织 */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        // The app id comes from the view's show parameter and the entity id from the view. The
        // permission item is fixed to the query item constant.
        return getAllPermOrgs(view.getFormShowParameter().getServiceAppId(), view.getEntityId(), PERM_ITEM_QUERY);
    }

    /**
     * The user is always the current request's user. The caller chooses the app, entity and
     * permission item.
     */
    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber, String permItemId) {
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNumber, permItemId);
    }

    /** 当前用户对当前表单的功能权限项：有全部组织权限的用户拥有 */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        // The answer is the result's all-org flag, not whether any org came back. A grant on only
        // some orgs does not count.
        return getAllPermOrgs(view.getFormShowParameter().getServiceAppId(), view.getEntityId(), permItemId)
                .hasAllOrgPerm();
    }

    /** 登记临时文件（多个以逗号分隔）的下载权限（当前用户、应用、实体、权限项） */
    public static void putTempFilePermissionCache(String urls, String appId, String entityNumber, String permItemId) {
        // Each comma-separated url is trimmed and registered on its own. An empty middle part such
        // as in "a,,b" still makes one call, with an empty url. A null string throws
        // NullPointerException.
        for (String url : urls.split(",")) {
            PermissionServiceHelper.putTempFilePermission(RequestContext.get().getCurrUserId(), url.trim(), appId,
                    entityNumber, permItemId);
        }
    }
}
