/*
 * Loads provision share plans by organization and filters their rules. matches is the common test:
 * the rule exists, is enabled, fits the tax type and taxation system when those are given, and its
 * period overlaps the requested one. ProvisionRuleDataServiceHelper uses matches directly, while
 * the category query applies it to each plan's rule entries.
 */
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * 计提共享方案（tctb_provision_shareplan：组织分录 orgentity.org，规则分录 ruleentity.rule 引用计提规则 itp_proviston_plan：
 * taxsystem、taxarea、taxtype、cycle、booktype、startdate、enddate、enable、isdimprovision、provisiondimension）。
 */
public class ProvisionSharePlanDataServiceHelper {
    public static final String SHARE_PLAN = "tctb_provision_shareplan";

    /** 含这些组织的方案 */
    public static TaxResult<List<DynamicObject>> queryProvisionSharePlanByOrgIds(List<Long> orgIds) {
        // A plan is returned if any of its organization entries holds one of the given
        // organizations.
        return TaxResult.success(new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(SHARE_PLAN,
                "id,orgentity.org,ruleentity.rule", new QFilter[]{new QFilter("orgentity.org", "in", orgIds)}))));
    }

    /** 含这些组织、且有该税收制度和税种的可用规则与期间有交集的方案；规则分录只留这样的规则 */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId,
            Long taxsystemId, Date startDate, Date endDate) {
        DynamicObjectCollection plans = new DynamicObjectCollection();
        for (DynamicObject plan : queryProvisionSharePlanByOrgIds(orgIds).getData()) {
            // Non-matching rule entries are removed from the freshly loaded plan in place, so the
            // returned plans hold only matching rules.
            plan.getDynamicObjectCollection("ruleentity").removeIf(r -> !matches(r.getDynamicObject("rule"), categoryId, taxsystemId,
                    startDate, endDate));
            // A plan left with no rules is dropped entirely.
            if (!plan.getDynamicObjectCollection("ruleentity").isEmpty()) {
                plans.add(plan);
            }
        }
        return TaxResult.success(plans);
    }

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(List<Long> orgIds,
            Long categoryId, Long taxsystemId, Date startDate, Date endDate) {
        // Behaves the same as queryProvisionSharePlanByOrgIdsAndCategoryId, which already filters
        // by date range.
        return queryProvisionSharePlanByOrgIdsAndCategoryId(orgIds, categoryId, taxsystemId, startDate, endDate);
    }

    static boolean matches(DynamicObject rule, Long categoryId, Long taxsystemId, Date startDate, Date endDate) {
        // A null tax type or taxation system skips that check; the ids are unboxed and compared as
        // numbers.
        if (rule == null || !rule.getBoolean("enable") || categoryId != null && categoryId != rule.getLong("taxtype.id")
                || taxsystemId != null && taxsystemId != rule.getLong("taxsystem.id")) {
            return false;
        }
        Date from = rule.getDate("startdate");
        Date to = rule.getDate("enddate");
        // Periods overlap when the rule starts no later than the query end and ends no earlier
        // than the query start; a null bound on either side is open. Example: a rule from day 10
        // to day 20 and a query from day 20 to day 25 match, since day 10 is not after day 25 and
        // day 20 is not before day 20.
        return (endDate == null || from == null || !from.after(endDate)) && (startDate == null || to == null || !to.before(startDate));
    }
}
