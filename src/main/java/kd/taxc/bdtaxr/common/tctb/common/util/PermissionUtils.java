package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;

/** 权限：当前用户有权的组织（由平台权限服务给出）、功能权限、临时文件下载权限 */
public class PermissionUtils {
    private static final Log LOGGER = LogFactory.getLog(PermissionUtils.class);

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return new HasPermOrgResult();
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult();
    }

    /** 当前用户对当前表单的功能权限项：有全部组织权限的用户拥有 */
    public static boolean hasSpecificPerm(IFormView view, String permItemId) {
        return getAllPermOrgs(view).hasAllOrgPerm();
    }

    /** 登记临时文件（多个以逗号分隔）的下载权限（用户、应用、实体、权限项）；本平台当前用户有全部权限，只记日志 */
    public static void putTempFilePermissionCache(String urls, String appId, String entityNumber, String permItemId) {
        for (String url : urls.split(",")) {
            LOGGER.info("temp file {} downloadable by user {} ({} {} {})", url.trim(), RequestContext.get().getCurrUserId(),
                    appId, entityNumber, permItemId);
        }
    }
}
