package host.apps.itp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Other-app stand-in (itp, income-tax provision): the provision plans of the store (itp_jtplan: org, taxationsys,
 * taxtype, zttype account book, period month|season|year, taxareagroup) looked up for an org.
 */
public class ItpJtPlanServiceImpl {
    /** The period of the org's provision plan; null when it has none. */
    public String getProvisionPeriod(Long orgId, Long taxationsysId, Long taxtype, String ztType, Date skssqq, Date skssqz) {
        DynamicObject plan = plan(orgId, taxationsysId, taxtype, ztType);
        return plan == null ? null : plan.getString("period");
    }

    /** The tax-area group of the org's provision plan; null when it has none. */
    public String getProvisionTaxareagroup(Long orgId, Long taxationsysId, Long taxtype, String ztType, Date skssqq, Date skssqz) {
        DynamicObject plan = plan(orgId, taxationsysId, taxtype, ztType);
        return plan == null ? null : plan.getString("taxareagroup");
    }

    private static DynamicObject plan(Long orgId, Long taxationsysId, Long taxtype, String ztType) {
        return QueryServiceHelper.queryOne("itp_jtplan", "period,taxareagroup.id taxareagroup", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("taxationsys", "=", taxationsysId),
                new QFilter("taxtype", "=", taxtype), new QFilter("zttype", "=", ztType)});
    }
}
