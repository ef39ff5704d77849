/*
 * Queries enabled organizations from bos_org, sorted by number, optionally narrowed by a caller's
 * filter.
 */
package kd.taxc.bdtaxr.common.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 可用的组织（bos_org，enable 为 1），可再加条件 */
public class OrgServiceHelper {
    public static DynamicObjectCollection queryEnableOrgs(String selectFields, QFilter filter) {
        QFilter enable = new QFilter("enable", "=", Boolean.TRUE);
        // A null filter leaves only the enable condition; otherwise the two are ANDed into one
        // filter.
        return QueryServiceHelper.query("bos_org", selectFields, new QFilter[]{filter == null ? enable : enable.and(filter)}, "number");
    }
}
