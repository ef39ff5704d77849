/*
 * Collects organization ids from tax-organization or tax-main records and narrows them to those
 * the user may access, returning the list in a successful TaxResult. Every public query ends in
 * withPerm; taxOrgIds feeds it ids sorted by org number with duplicates removed. The taxpayer
 * variants filter by taxation system before the permission check. Apart from the view query, they
 * pass null for app, entity and permission item.
 */
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;

/** 按权限查组织：税务组织（bastax_taxorg）、纳税主体（tctb_tax_main）中用户有权的组织 */
public class TaxcCombineDataServiceHelper {
    /**
     * With all-org permission the input list is returned unchanged; otherwise the order is kept
     * and unpermitted ids are dropped, so [1,2,3] with permitted {3,1} gives [1,3].
     */
    private static List<Long> withPerm(long userId, List<Long> orgIds, String appId, String entityNum, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        return perm.hasAllOrgPerm() ? orgIds : orgIds.stream().filter(perm.getHasPermOrgs()::contains).collect(Collectors.toList());
    }

    /**
     * The "org != 0" filter used by callers excludes rows with no org; distinct keeps the first
     * occurrence in number order.
     */
    private static List<Long> taxOrgIds(QFilter filter) {
        return QueryServiceHelper.query("bastax_taxorg", "org.id as orgid", new QFilter[]{filter}, "org.number").stream()
                .map(d -> d.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(long userId) {
        return TaxResult.success(withPerm(userId, taxOrgIds(new QFilter("org", "!=", 0L)), null, null, null));
    }

    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String appId, String entityNum, String permItemId) {
        return TaxResult.success(withPerm(userId, taxOrgIds(new QFilter("org", "!=", 0L)), appId, entityNum, permItemId));
    }

    /** viewNumber：组织视图，本模块的组织视图即税务组织 */
    public static TaxResult<List<Long>> queryOrgIdByViewWithPerm(Long userId, String appId, String entityNum, String permItemId,
                                                                String viewNumber) {
        // viewNumber is ignored, so this gives the same result as the four-argument overload.
        return queryOrgIdByViewWithPerm(userId, appId, entityNum, permItemId);
    }

    /** 有权的纳税人税务组织（在该税收制度下有纳税主体）；containsNonTaxpayer 时也含非纳税人 */
    public static TaxResult<List<Long>> queryTaxcOrgIdByIsTaxpayerWithPerm(long userId, Long taxationsysId, boolean containsNonTaxpayer) {
        // Without containsNonTaxpayer only rows with istaxpayer true are kept; with it, every row
        // that has an org.
        QFilter filter = containsNonTaxpayer ? new QFilter("org", "!=", 0L) : new QFilter("istaxpayer", "=", Boolean.TRUE);
        return TaxResult.success(withPerm(userId, TaxcOrgDataServiceHelper.filterByTaxationsys(taxOrgIds(filter), taxationsysId), null, null, null));
    }

    /** 有权的、已审核可用纳税主体（taxationsysId 为空不限税收制度）中税务组织为纳税人的组织 */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId, Long taxationsysId) {
        // status "C" with enable "1" selects audited, enabled tax mains; this query has no sort,
        // so the order is whatever the query returns.
        QFilter filter = new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE).and("status", "=", "C").and("enable", "=", "1");
        List<Long> orgIds = QueryServiceHelper.query("tctb_tax_main", "orgid.id as orgid", new QFilter[]{filter}).stream()
                .map(d -> d.getLong("orgid")).distinct().collect(Collectors.toList());
        return TaxResult.success(withPerm(userId, TaxcOrgDataServiceHelper.filterByTaxationsys(orgIds, taxationsysId), null, null, null));
    }
}
