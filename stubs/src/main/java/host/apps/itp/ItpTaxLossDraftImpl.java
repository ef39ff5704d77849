package host.apps.itp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Other-app stand-in (itp, income-tax provision): the tax-loss settings of the store (itp_taxloss_setting: org,
 * taxationsys, startdate, enddate, years the losses carry forward) looked up for an org.
 */
public class ItpTaxLossDraftImpl {
    /** The carry-forward years of the org's tax-loss setting in force on the period's end; null when it has none. */
    public Integer calculate(Long orgId, Long taxationsysId, Date skssqz) {
        DynamicObject setting = QueryServiceHelper.queryOne("itp_taxloss_setting", "years", new QFilter[]{
                new QFilter("org", "=", orgId), new QFilter("taxationsys", "=", taxationsysId),
                new QFilter("startdate", "<=", skssqz), new QFilter("enddate", ">=", skssqz)});
        return setting == null ? null : setting.getInt("years");
    }
}
