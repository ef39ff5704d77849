/*
 * Wraps the platform license service. check turns its answer into the same true-means-blocked
 * convention OrgCheckUtil uses, and checkTxftPerformGroup returns the raw result for a feature
 * group.
 */
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/** 许可校验：问平台许可服务，按其答复；无许可时在页面（有时）提示并返回 true */
public class LicenseCheckServiceHelper {
    public static boolean check(Object orgId, IFormView view, String appId) {
        // Null or blank org becomes null; other text is trimmed and parsed, so non-numeric text
        // throws NumberFormatException.
        Long org = orgId == null || orgId.toString().trim().isEmpty() ? null : Long.valueOf(orgId.toString().trim());
        LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(appId, org);
        if (result.getHasLicense()) {
            return false;
        }
        // Without a view, no notice is shown, but true is still returned.
        if (view != null) {
            view.showErrorNotification(result.getMsg());
        }
        return true;
    }

    /** 特性分组（如计税底稿 tcdrs）的许可 */
    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        // Checks the group with no organization.
        return LicenseServiceHelper.checkPerformGroup(group, null);
    }
}
