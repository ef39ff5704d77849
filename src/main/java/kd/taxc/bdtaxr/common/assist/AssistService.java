/*
 * Returns the values of one policy parameter code whose validity range overlaps the given period.
 * Values set for the given org come first, followed by general values that have no org; each group
 * is ordered by start date, newest first. Rows belonging to other orgs are dropped.
 */
package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 政策参数（tctb_assist_param：number 参数编码、org 组织（空为通用）、startdate/enddate 有效期（空为不限）、value 参数值）：
 * 与期间有交集的参数值，组织专用的在前。
 */
public class AssistService {
    public static List<String> queryAssistParams(String param, String orgId, String startDate, String endDate) {
        // This is an overlap test: start ≤ period end and end ≥ period start, with empty dates
        // matching anything. A value valid from March with no end therefore matches a January–June
        // period.
        QFilter filter = new QFilter("number", "=", param)
                .and(new QFilter("startdate", "is null", null).or("startdate", "<=", DateUtils.stringToDate(endDate)))
                .and(new QFilter("enddate", "is null", null).or("enddate", ">=", DateUtils.stringToDate(startDate)));
        List<String> own = new ArrayList<>();
        List<String> common = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_assist_param", "org.id as org,value", new QFilter[]{filter}, "startdate desc")) {
            long org = row.getLong("org");
            // A missing org reads as 0L and marks the value as general.
            if (org == 0L) {
                common.add(row.getString("value"));
            } else if (String.valueOf(org).equals(orgId)) {
                own.add(row.getString("value"));
            }
        }
        own.addAll(common);
        return own;
    }
}
