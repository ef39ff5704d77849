/*
 * Reads the tax-organization-to-organization relation rows whose validity overlaps a given period,
 * and returns them either as a flat list or as a map keyed by tax organization. Both public
 * readers go through queryRelations, so they share one filter and the default-first ordering.
 */
package kd.taxc.bdtaxr.common.tctb.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织取数关系（tctb_org_relation：taxorg 税务组织、org 关联组织（核算组织）、isdefault 默认、startdate/enddate 有效期，空为不限）。
 */
public class TaxOrgTakeRelationServiceHelper {
    public static final String ORG_RELATION = "tctb_org_relation";

    /** 与期间有交集的关系行：taxorg、org */
    public static List<DynamicObject> queryRelations(List<Long> taxOrgs, Date startDate, Date endDate) {
        // Only rows of the given tax organizations are read. Each date bound below is added only
        // when it is supplied, so a null bound leaves that side of the period open.
        QFilter filter = new QFilter("taxorg", "in", taxOrgs);
        if (endDate != null) {
            // A relation overlaps unless it starts after the period ends. For a January–March
            // period, a row starting in February with no end date is kept.
            filter = filter.and(new QFilter("startdate", "is null", null).or("startdate", "<=", endDate));
        }
        if (startDate != null) {
            filter = filter.and(new QFilter("enddate", "is null", null).or("enddate", ">=", startDate));
        }
        return new ArrayList<>(QueryServiceHelper.query(ORG_RELATION, "taxorg.id as taxorg,org.id as org,isdefault",
                new QFilter[]{filter}, "isdefault desc"));
    }

    /** 税务组织在期间内关联的组织（默认关系在前） */
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgs, Date startDate, Date endDate) {
        return queryRelations(taxOrgs, startDate, endDate).stream().map(d -> d.getLong("org")).collect(Collectors.toList());
    }

    /** 税务组织 id（文本） -> 期间内关联的组织 */
    public static Map<String, List<Long>> getOrgRelationMapByTaxOrgs(List<Long> taxOrgs, Date startDate, Date endDate) {
        Map<String, List<Long>> map = new HashMap<>();
        for (DynamicObject row : queryRelations(taxOrgs, startDate, endDate)) {
            // The key is the id as text, so callers must look up with String ids. The org order
            // under each key follows the default-first sort.
            map.computeIfAbsent(row.getString("taxorg"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        return map;
    }
}
