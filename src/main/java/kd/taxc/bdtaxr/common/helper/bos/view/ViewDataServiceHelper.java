/*
 * Reads organization-view data: ids of all enabled organizations, and the id of a root
 * organization with no parent.
 */
package kd.taxc.bdtaxr.common.helper.bos.view;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.OrgServiceHelper;

/** 组织视图（bos_org）：全部可用组织、根组织（无上级的组织） */
public class ViewDataServiceHelper {
    public static TaxResult<List<Long>> getAllOrg() {
        // The ids keep the number order of OrgServiceHelper's query.
        return TaxResult.success(OrgServiceHelper.queryEnableOrgs("id", null).stream().map(d -> d.getLong("id"))
                .collect(Collectors.toList()));
    }

    public static TaxResult<Long> getRootOrgId() {
        // Id 0 is excluded, so a placeholder row with no parent is never taken as the root; if
        // nothing matches, success carries null.
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{
                new QFilter("parent", "is null", null), new QFilter("id", "!=", 0L)});
        return TaxResult.success(root == null ? null : root.getLong("id"));
    }
}
