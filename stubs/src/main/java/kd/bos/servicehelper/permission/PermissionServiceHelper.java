package kd.bos.servicehelper.permission;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * Host stand-in (Kingdee Cosmic platform): the permission service. The run's user (host.Session) may act for every
 * org; any other user for none. Temp files are downloadable by the run's user without a grant.
 */
public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        // appId, entityNum and permItemId are ignored here, unlike the platform, which checks that
        // permission item.
        return new HasPermOrgResult(userId == RequestContext.get().getCurrUserId());
    }

    /** Grants a user the download of a temp file; the run's one user needs no grant, so nothing is kept. */
    public static void putTempFilePermission(long userId, String url, String appId, String entityNum, String permItemId) {
    }
}
