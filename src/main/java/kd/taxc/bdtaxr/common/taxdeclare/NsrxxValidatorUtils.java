/*
 * Checks an org's tax main record before declaring. nsrxxReviewed rejects an org for which the
 * main-data service returns no record, and allRequiredFieldValidator rejects a record that lacks
 * any required text or reference field. Both fail by throwing KDBizException with a localized
 * message naming the org, and both let a null or blank org id pass.
 */
package kd.taxc.bdtaxr.common.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/** 申报前对纳税主体信息（tctb_tax_main）的校验：已审核可用、必填信息完整 */
public class NsrxxValidatorUtils {

    /** 组织的纳税主体信息须已审核且可用 */
    public static void nsrxxReviewed(Long orgId) {
        // A null org id skips the check. Otherwise a missing record fails, and the message uses
        // the org name from bos_org, or the raw id when that org row is absent.
        if (orgId != null && TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData() == null) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", orgId)});
            throw new KDBizException(new ErrorCode("nsrxxReviewed", String.format(ResManager.loadKDString(
                    "【%s】纳税主体信息未审核或不可用，请先审核纳税主体信息。", "NsrxxValidatorUtils_0", "taxc-bdtaxr-common", new Object[0]),
                    org == null ? String.valueOf(orgId) : org.getString("name"))), new Object[0]);
        }
    }

    /** 主管税务机关、登记注册类型、登记日期、注册地址、生产经营地址、国标行业、会计准则须已维护 */
    public static void allRequiredFieldValidator(String orgId) {
        if (StringUtil.isBlank(orgId)) {
            return;
        }
        // A non-numeric id throws NumberFormatException here. An org with no record passes
        // silently, which leaves that case to nsrxxReviewed.
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId)).getData();
        if (taxMain == null) {
            return;
        }
        // Text fields fail when blank, and reference fields fail through isEmptyRef. One missing
        // field is enough to fail, and the message does not say which field it was.
        if (StringUtil.isBlank(taxMain.getString("registeraddress")) || StringUtil.isBlank(taxMain.getString("registertime"))
                || StringUtil.isBlank(taxMain.getString("actualaddress")) || isEmptyRef(taxMain, "taxoffice")
                || isEmptyRef(taxMain, "registertype") || isEmptyRef(taxMain, "codeandname") || isEmptyRef(taxMain, "accountingstandards")) {
            // Falls back to the raw org id string when taxorg is not set.
            String orgName = taxMain.getDynamicObject("taxorg") == null ? orgId : taxMain.getDynamicObject("taxorg").getString("org.name");
            throw new KDBizException(new ErrorCode("allRequiredField", String.format(ResManager.loadKDString(
                    "【%1$s】纳税主体信息维护不完整，请先完善纳税主体信息。", "NsrxxValidatorUtils_1", "taxc-bdtaxr-common", new Object[0]), orgName)),
                    new Object[0]);
        }
    }

    private static boolean isEmptyRef(DynamicObject taxMain, String field) {
        // Reads the referenced id as a string; blank and "0" both count as not filled, so an empty
        // reference and one with id 0 are treated alike.
        String id = taxMain.getString(field + ".id");
        return StringUtil.isBlank(id) || "0".equals(id);
    }
}
