/*
 * Looks up tax-subject records (tctb_tax_main) by organization, organization number, taxpayer
 * number, unified social credit code or organization attribute, and wraps each answer in a success
 * result. Every query goes through load, which reads the fixed FIELDS set for the given filters,
 * and one, which keeps only the first row or null. Nearly every public query adds valid() and
 * taxationsys(...), so only audited, enabled subjects of the requested taxation system come back.
 * The category query trims the entry rows of the loaded objects in memory before returning them.
 */
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 纳税主体（tctb_tax_main）查询。字段：orgid（组织）、taxorg（税务组织 bastax_taxorg：taxpayer、unifiedsocialcode、istaxpayer）、
 * taxationsys（税收制度，空为中国）、status（C 已审核）、enable（1 可用）、orgattr（组织属性），
 * 税种卡片 categoryentryentity（taxtype、enable…），境外税种 hwsentryentity（hwstaxtype、hwstaxarea、hwsenable、hwstaxlimit）。
 * 除 WithNoStatus 外只取已审核且可用的纳税主体；未指定税收制度时取中国的。
 */
public class TaxcMainDataServiceHelper {
    /**
     * Entity key used by every load in this class.
     */
    private static final String TAX_MAIN = "tctb_tax_main";
    /** 调用方读取的字段：单据状态、组织、税务组织、主管税务机关、登记信息、税种卡片及境外税种、资质分录 */
    private static final String FIELDS = "id,billstatus,orgid,taxorg,taxoffice,registertype,registertime,registeraddress,"
            + "actualaddress,codeandname,accountingstandards,categoryentryentity,hwsentryentity,apitudeentryentity";

    /**
     * Both conditions are joined with and, so a subject must be audited (C) and also enabled (1)
     * to match.
     */
    private static QFilter valid() {
        return new QFilter("status", "=", "C").and("enable", "=", "1");
    }

    /**
     * A real non-China id matches only that system. A null id or the China id matches China or an
     * empty taxationsys, so subjects with no system recorded count as Chinese; for example null
     * gives "taxationsys = China or taxationsys is null".
     */
    private static QFilter taxationsys(Long taxationsysId) {
        if (taxationsysId != null && !AccrualConstant.TAXSYSTEM_CHINA.equals(taxationsysId)) {
            return new QFilter("taxationsys", "=", taxationsysId);
        }
        return new QFilter("taxationsys", "=", AccrualConstant.TAXSYSTEM_CHINA).or(new QFilter("taxationsys", "is null", null));
    }

    /**
     * Every filter is passed together to the platform load. The array is copied into an ArrayList
     * so callers can add or remove items, which the list from Arrays.asList alone would not allow.
     */
    private static List<DynamicObject> load(QFilter... filters) {
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(TAX_MAIN, FIELDS, filters)));
    }

    /**
     * The result is always success. The data is null when nothing matches; when several match, the
     * first in load order is taken, and this code sets no sort order.
     */
    private static TaxResult<DynamicObject> one(QFilter... filters) {
        List<DynamicObject> list = load(filters);
        return TaxResult.success(list.isEmpty() ? null : list.get(0));
    }

    /**
     * distinct keeps the first occurrence, so two subjects of the same organization give one id,
     * in load order.
     */
    private static List<Long> orgIds(List<DynamicObject> mains) {
        return mains.stream().map(d -> d.getLong("orgid.id")).distinct().collect(Collectors.toList());
    }

    /** orgId：组织 id（数值或其文本） */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Object orgId) {
        // A null orgId returns false without a query, because && stops early. String.valueOf then
        // Long.valueOf accepts a Long or digit text such as "123"; other text throws
        // NumberFormatException.
        return TaxResult.success(orgId != null && !load(new QFilter("orgid", "=", Long.valueOf(String.valueOf(orgId))), valid(),
                taxationsys(null)).isEmpty());
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        return one(new QFilter("orgid", "=", orgId), valid(), taxationsys(null));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        // The extra filter on the joined tax organization keeps only subjects whose taxorg is
        // marked as a taxpayer.
        return one(new QFilter("orgid", "=", orgId), new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE), valid(), taxationsys(null));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return TaxResult.success(load(new QFilter("orgid", "in", orgIds), valid(), taxationsys(null)));
    }

    /** 不限审核、可用状态；taxationsysId 为空时不限税收制度 */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, Long taxationsysId) {
        // Only the organization filter is always applied. Audit and enable state are not checked
        // here.
        QFilter filter = new QFilter("orgid", "in", orgIds);
        // A null taxationsysId loads every system. A China id still also matches an empty
        // taxationsys, through taxationsys().
        return TaxResult.success(taxationsysId == null ? load(filter) : load(filter, taxationsys(taxationsysId)));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByIsTaxpayer() {
        return TaxResult.success(load(new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE), valid(), taxationsys(null)));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(List<Long> orgIds) {
        // The filters match queryTaxcMainByOrgIds plus the taxpayer flag, and only distinct
        // organization ids are returned.
        return TaxResult.success(orgIds(load(new QFilter("orgid", "in", orgIds),
                new QFilter("taxorg.istaxpayer", "=", Boolean.TRUE), valid(), taxationsys(null))));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByOrgAttrIds(List<Long> orgAttrIds) {
        return TaxResult.success(orgIds(load(new QFilter("orgattr", "in", orgAttrIds), valid(), taxationsys(null))));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        // Passing null selects the China rule in taxationsys().
        return queryTaxcMainByOrgNum(orgNumber, null);
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber, Long taxationsysId) {
        return one(new QFilter("orgid.number", "=", orgNumber), valid(), taxationsys(taxationsysId));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByTaxpayer(String taxpayer) {
        return one(new QFilter("taxorg.taxpayer", "=", taxpayer), valid(), taxationsys(null));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByUnifiedsocialCode(String code) {
        return queryTaxcMainByUnifiedsocialCode(code, null);
    }

    public static TaxResult<DynamicObject> queryTaxcMainByUnifiedsocialCode(String code, Long taxationsysId) {
        return one(new QFilter("taxorg.unifiedsocialcode", "=", code), valid(), taxationsys(taxationsysId));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdsByUnifiedsocialCodes(List<String> codes) {
        return TaxResult.success(orgIds(load(new QFilter("taxorg.unifiedsocialcode", "in", codes), valid(), taxationsys(null))));
    }

    /** 组织的纳税主体，税种卡片只留 taxType 的行 */
    public static TaxResult<List<DynamicObject>> queryTaxcMainAndCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxType) {
        // Reusing queryTaxcMainByOrgIds limits the result to valid Chinese subjects; the objects
        // returned are those freshly loaded ones.
        List<DynamicObject> mains = queryTaxcMainByOrgIds(orgIds).getData();
        for (DynamicObject main : mains) {
            // The removal changes the loaded entry collection in memory only. With rows zzs and
            // qysds and taxType "zzs", only the zzs row remains. taxType must not be null when any
            // row exists, since equals is called on it.
            main.getDynamicObjectCollection("categoryentryentity").removeIf(c -> !taxType.equals(c.getString("taxtype")));
        }
        return TaxResult.success(mains);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        return queryTaxcMainAndCategoryByOrgIdsAndTaxtype(orgIds, "zzs");
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainQysdsByOrgIds(List<Long> orgIds) {
        return queryTaxcMainAndCategoryByOrgIdsAndTaxtype(orgIds, "qysds");
    }

    /** 组织在该税收制度下的纳税主体（含境外税种分录） */
    public static TaxResult<DynamicObject> queryHwsCategoryByOrgId(Long orgId, Long taxationsysId) {
        return one(new QFilter("orgid", "=", orgId), valid(), taxationsys(taxationsysId));
    }

    /** 境外税种分录中该税种、辖区（enable 时只取启用行）的纳税期限 */
    public static TaxResult<List<String>> queryHwsTaxlimitByOrgId(Long orgId, Long taxationsysId, Long categoryId,
                                                                 Long taxAreaId, boolean enable) {
        // The lookup rule is the same as queryHwsCategoryByOrgId: first valid subject of that
        // organization in the taxation system.
        DynamicObject main = queryHwsCategoryByOrgId(orgId, taxationsysId).getData();
        // With no subject, the result is an empty list, not a failure.
        if (main == null) {
            return TaxResult.success(Collections.emptyList());
        }
        DynamicObjectCollection rows = main.getDynamicObjectCollection("hwsentryentity");
        // A row is kept only when both its tax type id and area id equal the arguments; both must
        // be non-null, since equals is called on them. With enable false, disabled rows are kept
        // too. One value is returned per matching row, so duplicates stay.
        return TaxResult.success(rows.stream()
                .filter(r -> categoryId.equals(r.getLong("hwstaxtype.id")) && taxAreaId.equals(r.getLong("hwstaxarea.id"))
                        && (!enable || r.getBoolean("hwsenable")))
                .map(r -> r.getString("hwstaxlimit")).collect(Collectors.toList()));
    }
}
