/*
 * Looks up tax organizations by organization id or number, either as full records or as distinct
 * organization ids, and narrows organization ids to those with a tax main body under a given
 * taxation system. filterByTaxationsys is public and is also used by TaxcCombineDataServiceHelper.
 */
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 税务组织（bastax_taxorg：org 组织、taxpayer 纳税人名称、unifiedsocialcode 纳税人识别号、istaxpayer 是否纳税人）查询。
 * 纳税人在某税收制度下：istaxpayer 且在该税收制度下有纳税主体（tctb_tax_main，taxationsys 空为中国）。
 */
public class TaxcOrgDataServiceHelper {
    private static final String TAX_ORG = "bastax_taxorg";

    private static List<DynamicObject> load(QFilter filter) {
        // Loaded records are copied into a new ArrayList, so callers get a list they can modify.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TAX_ORG, "id,org,taxpayer,unifiedsocialcode,istaxpayer",
                new QFilter[]{filter})));
    }

    /**
     * Organization ids are made distinct before returning.
     */
    private static List<Long> orgIds(QFilter filter) {
        return QueryServiceHelper.query(TAX_ORG, "org.id as orgid", new QFilter[]{filter}).stream()
                .map(d -> d.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        List<DynamicObject> list = load(new QFilter("org", "=", orgId));
        // Only the first matching tax organization is returned; with none, success carries null
        // rather than a failure.
        return TaxResult.success(list.isEmpty() ? null : list.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return TaxResult.success(load(new QFilter("org", "in", orgIds)));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgNum(List<String> orgNumbers) {
        return TaxResult.success(load(new QFilter("org.number", "in", orgNumbers)));
    }

    /** 有税务组织的组织 */
    public static TaxResult<List<Long>> queryTaxcOrgIdByOrgId(List<Long> orgIds) {
        return TaxResult.success(orgIds(new QFilter("org", "in", orgIds)));
    }

    public static TaxResult<Long> queryTaxcOrgIdByOrgNum(String orgNumber) {
        List<Long> ids = orgIds(new QFilter("org.number", "=", orgNumber));
        // An organization number with no tax organization is a failure whose message names that
        // number.
        return ids.isEmpty() ? TaxResult.fail(String.format(ResManager.loadKDString("组织%s不是税务组织。",
                "TaxcOrgDataServiceHelper_0", "taxc-bdtaxr-common"), orgNumber)) : TaxResult.success(ids.get(0));
    }

    /** 组织中在该税收制度下为纳税人的（taxationsysId 为空不限税收制度） */
    public static TaxResult<List<Long>> queryTaxcOrgIdsByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId) {
        // The taxpayer flag is checked first, then the taxation system narrows the result further.
        List<Long> taxpayers = orgIds(new QFilter("org", "in", orgIds).and("istaxpayer", "=", Boolean.TRUE));
        return TaxResult.success(filterByTaxationsys(taxpayers, taxationsysId));
    }

    /** 组织中在该税收制度下有纳税主体的 */
    public static List<Long> filterByTaxationsys(List<Long> orgIds, Long taxationsysId) {
        // A null taxation system or an empty list returns the input list itself without querying.
        if (taxationsysId == null || orgIds.isEmpty()) {
            return orgIds;
        }
        QFilter sys = new QFilter("taxationsys", "=", taxationsysId);
        // For the China system, tax main bodies with no taxation system also count, matching how
        // an empty system is read as China.
        if (AccrualConstant.TAXSYSTEM_CHINA.equals(taxationsysId)) {
            sys = sys.or(new QFilter("taxationsys", "is null", null));
        }
        List<Long> withMain = QueryServiceHelper.query("tctb_tax_main", "orgid.id as orgid",
                new QFilter[]{new QFilter("orgid", "in", orgIds), sys}).stream().map(d -> d.getLong("orgid")).collect(Collectors.toList());
        // The input order is kept and ids without a matching tax main body are dropped; for
        // example [3, 1, 2] with bodies for 1 and 3 gives [3, 1].
        return orgIds.stream().filter(withMain::contains).collect(Collectors.toList());
    }
}
