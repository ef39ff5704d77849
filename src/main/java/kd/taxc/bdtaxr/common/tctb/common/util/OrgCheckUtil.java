/*
 * Runs ordered checks before a declare page opens. Each check shows its own notice and returns
 * true on failure, and || stops at the first failure, so the user sees at most one notice. The
 * overloads of setDefaultOrg choose a default organization from a list.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;

/**
 * 打开申报页面前的组织校验，不通过时在页面提示并返回 true：
 * 组织须维护纳税主体，须启用税种（核定，零申报组织不校验），应用须有许可（订阅）。
 */
public class OrgCheckUtil {
    public static boolean check(IFormView view, String orgId, String appId, String categoryCode) {
        // Order is organization and tax main first, then tax category, then license.
        return checkTaxMain(view, orgId) || checkCategory(view, orgId, categoryCode)
                || LicenseCheckServiceHelper.check(orgId, view, appId);
    }

    /** 核定零申报组织：不校验税种启用 */
    public static boolean zeroDeclareCheck(IFormView view, String orgId, String appId, String categoryCode) {
        // Leaves out the tax category check entirely.
        return checkTaxMain(view, orgId) || LicenseCheckServiceHelper.check(orgId, view, appId);
    }

    private static boolean checkTaxMain(IFormView view, String orgId) {
        // Null, blank and "0" all mean no organization is chosen.
        if (orgId == null || orgId.trim().isEmpty() || "0".equals(orgId)) {
            view.showTipNotification(ResManager.loadKDString("请选择组织。", "OrgCheckUtil_0", "taxc-bdtaxr-common"));
            return true;
        }
        // Passing the blank check does not guarantee numeric text; non-numeric text throws
        // NumberFormatException here.
        if (!QueryServiceHelper.exists("tctb_tax_main", new QFilter[]{new QFilter("orgid", "=", Long.valueOf(orgId))})) {
            view.showTipNotification(ResManager.loadKDString("当前组织未维护纳税主体信息，请前往【基础设置】→【纳税主体信息】维护。",
                    "OrgCheckUtil_1", "taxc-bdtaxr-common"));
            return true;
        }
        return false;
    }

    private static boolean checkCategory(IFormView view, String orgId, String categoryCode) {
        // A null or empty categoryCode skips the check; otherwise it passes when the filter
        // returns at least one enabled organization.
        if (categoryCode == null || categoryCode.isEmpty()
                || !TaxBaseDataUtils.filterEnableOrgsByTaxType(Collections.singletonList(Long.valueOf(orgId)), categoryCode).isEmpty()) {
            return false;
        }
        view.showTipNotification(String.format(ResManager.loadKDString("当前组织的纳税主体信息未启用%s税种卡片。", "OrgCheckUtil_2",
                "taxc-bdtaxr-common"), categoryCode));
        return true;
    }

    /** 用户有权的纳税主体组织中取默认组织 */
    public static Long setDefaultOrg(long org, long userId, IFormView view) {
        // The candidates are the organizations the view's permissions allow, limited to those that
        // have a tax main record.
        return setDefaultOrg(view, org, TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(view), true));
    }

    /** org 在可选组织中则取 org，否则取第一个，没有可选组织为 null */
    public static Long setDefaultOrg(IFormView view, long org, DynamicObjectCollection orgs) {
        Long first = null;
        // With ids [3,7,9], org 7 gives 7 and org 5 gives 3; an empty list gives null.
        for (DynamicObject row : orgs) {
            long id = row.getLong("id");
            if (id == org) {
                return id;
            }
            first = first == null ? id : first;
        }
        return first;
    }
}
