package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** Host stand-in (Kingdee Cosmic platform): the licence service. This host holds no licence: every check is refused. */
public class LicenseServiceHelper {
    /** The licence of a feature group or an app (for an org, or for the tenant when orgId is null). */
    public static LicenseCheckResult checkPerformGroup(String group, Long orgId) {
        // The group and orgId are never looked up here, unlike the platform, which checks the
        // actual licence.
        return new LicenseCheckResult(group);
    }
}
