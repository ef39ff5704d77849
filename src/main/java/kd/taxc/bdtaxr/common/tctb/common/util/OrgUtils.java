/*
 * Holds organization queries over the tax main, latest org group and bos_org entities. It also
 * builds a notice that is appended to a caller's message for VAT branch organizations in a summary
 * group.
 */
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/** 组织相关查询：纳税主体（tctb_tax_main）、税务组织分组（tctb_org_group_latest）、业务组织（bos_org）。 */
public class OrgUtils {
    /**
     * Uses the platform line separator, so the line ending depends on the OS.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /** 分组在 date 当日有效：生效日期 <= date 且 (失效日期为空或 >= date) */
    public static QFilter getQFilter(Date date) {
        // Matches rows in effect on date: effectdate <= date, and invaliddate either null or >=
        // date.
        return new QFilter("effectdate", "<=", date)
                .and(new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", date));
    }

    public static DynamicObjectCollection queryTaxOrg(String selectFields, QFilter filter) {
        return QueryServiceHelper.query("tctb_tax_main", selectFields, new QFilter[]{filter});
    }

    /** 所有纳税主体的组织 id */
    public static List<Long> getOrgIdlists() {
        // distinct removes repeated org ids, since several tax main rows can share one org.
        return QueryServiceHelper.query("tctb_tax_main", "orgid.id as orgid", new QFilter[0]).stream().map(d -> d.getLong("orgid")).distinct().collect(Collectors.toList());
    }

    /**
     * 增值税一般纳税人申报表（zzsybnsr）的组织若在所属期内是增值税汇总纳税（summaryway=2）的分支机构，
     * 缴款由总机构汇总处理，追加一行提示到 message。
     */
    public static void getfzybqyMessage(String type, String orgId, String skssqq, String skssqz, StringBuilder message) {
        // Any other type, or a null orgId, leaves message unchanged.
        if (!"zzsybnsr".equals(type) || orgId == null) {
            return;
        }
        Long org = Long.valueOf(orgId);
        // The group must start on or before the period start and not end before the period end, so
        // it covers the whole period. It must also be a zzs group with summary way 2, bill status
        // C and status 2 that contains this org.
        boolean isFzjg = QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{
                new QFilter("taxtype", "=", "zzs"),
                new QFilter("summaryway", "=", "2"),
                new QFilter("billstatus", "=", "C"),
                new QFilter("status", "=", "2"),
                new QFilter("effectdate", "<=", DateUtils.stringToDate(skssqq)),
                new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", DateUtils.stringToDate(skssqz)),
                new QFilter("orgrow.orgid", "=", org)});
        if (!isFzjg) {
            return;
        }
        DynamicObject bosOrg = QueryServiceHelper.queryOne("bos_org", "name", new QFilter[]{new QFilter("id", "=", org)});
        // Falls back to the id text when bos_org has no row.
        String orgName = bosOrg == null ? orgId : bosOrg.getString("name");
        // Each call appends a line, so several calls build a multi-line message.
        message.append(String.format(ResManager.loadKDString("%1$s %2$s 至 %3$s 为增值税汇总纳税的分支机构，税款由总机构汇总缴纳。",
                "OrgUtils_0", "taxc-bdtaxr-common", new Object[0]), orgName, skssqq, skssqz)).append(SEPARATOR);
    }
}
