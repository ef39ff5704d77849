/*
 * Finds the org change record in force on one date or during a skssqq to skssqz range, keeping the
 * one with the latest effectdate among those that overlap it.
 */
package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 纳税主体的变更记录（tctb_org_change_record：org 组织、effectdate 生效日期、invaliddate 失效日期（空为长期），
 * 及其期间的纳税主体属性，如 farmdeducttype 农产品核定扣除方式）。
 */
public class OrgChangeRecordUtil {
    public static final String CHANGE_RECORD = "tctb_org_change_record";

    /** 组织在 date 当日有效的变更记录（最近生效的），无则 null */
    public static DynamicObject loadChangeRecord(String orgId, Date date) {
        return loadChangeRecord(orgId, date, date);
    }

    /** 与所属期 [skssqq, skssqz] 有交集的变更记录中最近生效的，无则 null */
    public static DynamicObject loadChangeRecord(String orgId, Date skssqq, Date skssqz) {
        // A record overlaps when it takes effect by skssqz and either has no end or ends on or
        // after skssqq. For a range of days 1 to 90, a record effective on day 30 with no end
        // matches, and so does one ending on day 5; one ending on day 0 does not.
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("effectdate", "<=", skssqz))
                .and(new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", skssqq));
        DynamicObject latest = null;
        for (DynamicObject row : BusinessDataServiceHelper.load(CHANGE_RECORD, "org,effectdate,invaliddate,farmdeducttype", filter.toArray())) {
            // Keeps the record with the latest effectdate; on a tie, the first one loaded stays.
            if (latest == null || row.getDate("effectdate").after(latest.getDate("effectdate"))) {
                latest = row;
            }
        }
        return latest;
    }
}
