/*
 * Passes an organization id and tax period to the financial report import's template lookup and
 * returns its DynamicObject unchanged.
 */
package kd.taxc.bdtaxr.common.util.finance;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportimport.service.impl.FinanceDeclareReportImportImpl;

/** 财务报表申报检查：组织在所属期适用的财报模板 */
public class DeclareCheckFacility {
    public static DynamicObject getTemplateType(String orgId, Date skssqq, Date skssqz) {
        return FinanceDeclareReportImportImpl.getTemplateType(orgId, skssqq, skssqz);
    }
}
