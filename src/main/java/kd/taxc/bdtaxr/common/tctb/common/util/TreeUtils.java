/*
 * Inherits the tree and cache helpers and adds bos_org queries that return id, number, name and
 * status sorted by number. queryOrgListHasPermission narrows the results by permission and, when
 * asked, by tax main membership.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** 页面缓存与树工具（同 util.tree.TreeUtils），另加组织列表查询（bos_org：id,number,name,status） */
public class TreeUtils extends kd.taxc.bdtaxr.common.util.tree.TreeUtils {
    private static final String ORG_FIELDS = "id,number,name,status";

    /** 字段=值 的组织查询条件，id 按数值比较 */
    public static QFilter convertParam(String field, Object value) {
        // For field id the value is parsed to Long, so "12" becomes 12L; non-numeric text throws
        // NumberFormatException.
        Object v = "id".equals(field) && value != null ? Long.valueOf(value.toString()) : value;
        return new QFilter(field, "=", v);
    }

    public static DynamicObjectCollection queryOrgListByCondition(QFilter filter) {
        return QueryServiceHelper.query("bos_org", ORG_FIELDS, new QFilter[]{filter}, "number");
    }

    /** 有权限的组织；onlyTaxOrg 为 true 时只取已建纳税主体（tctb_tax_main）的组织 */
    public static DynamicObjectCollection queryOrgListHasPermission(HasPermOrgResult permOrgs, boolean onlyTaxOrg) {
        // Leaves out the org with id 0.
        QFilter filter = new QFilter("id", "!=", 0L);
        // Null permissions, or permission over all orgs, add no id restriction.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            filter = filter.and(new QFilter("id", "in", permOrgs.getHasPermOrgs()));
        }
        if (onlyTaxOrg) {
            // All tax main org ids are loaded and passed as one in list.
            filter = filter.and(new QFilter("id", "in", OrgUtils.getOrgIdlists()));
        }
        return QueryServiceHelper.query("bos_org", ORG_FIELDS, new QFilter[]{filter}, "number");
    }
}
