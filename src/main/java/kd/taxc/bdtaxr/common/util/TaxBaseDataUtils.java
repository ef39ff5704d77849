/*
 * Reads the tax-type cards of organizations from tctb_tax_main and answers two questions: which
 * organizations have an enabled card for a tax type, and which declaration deadline one
 * organization's card uses. Both lookups share one query that can be narrowed by tax type. The
 * app-based variant first maps the app id to its category tax type.
 */
package kd.taxc.bdtaxr.common.util;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;

/** 纳税主体（tctb_tax_main）税种卡片：categoryentryentity 的 taxtype、enable（"1" 启用）、deadline（aysb/ajsb/ansb） */
public class TaxBaseDataUtils {
    /**
     * Each returned row is one card joined to its org, so an org with several cards yields several
     * rows.
     */
    private static DynamicObjectCollection queryCards(List<Long> orgIds, String taxType) {
        QFilter filter = new QFilter("orgid", "in", orgIds);
        if (taxType != null) {
            filter = filter.and("categoryentryentity.taxtype", "=", taxType);
        }
        return QueryServiceHelper.query("tctb_tax_main", "orgid.id as orgid,categoryentryentity.taxtype as taxtype,"
                + "categoryentryentity.enable as enable,categoryentryentity.deadline as deadline", new QFilter[]{filter});
    }

    /** 启用了 taxType 税种卡片（taxType 为空时任一卡片）的组织 */
    public static List<Long> filterEnableOrgsByTaxType(List<Long> orgIds, String taxType) {
        // The tax type is checked again on every row and org ids are de-duplicated, so an org with
        // two matching enabled cards appears once. With a null tax type, any enabled card
        // qualifies.
        return queryCards(orgIds, taxType).stream()
                .filter(d -> "1".equals(d.getString("enable")) && (taxType == null || taxType.equals(d.getString("taxtype"))))
                .map(d -> d.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    /** 启用了应用所属税种卡片的组织 */
    public static List<Long> getTaxEnableFromTaxMain(List<Long> orgIds, String appId) {
        return filterEnableOrgsByTaxType(orgIds, TaxAppEnum.getCategoryType(appId, null));
    }

    /** 税种卡片的申报期限：month、season、year；未维护为空串 */
    public static String getDeadLine(Long orgId, String taxType, Date date) {
        for (DynamicObject card : queryCards(Collections.singletonList(orgId), taxType)) {
            // taxType must be non-null here, and the first matching card wins. Example: deadline
            // "ajsb" returns "season", and an unmapped code is returned unchanged.
            if (taxType.equals(card.getString("taxtype"))) {
                String deadline = card.getString("deadline");
                return "aysb".equals(deadline) ? "month" : "ajsb".equals(deadline) ? "season" : "ansb".equals(deadline) ? "year" : deadline;
            }
        }
        return "";
    }
}
