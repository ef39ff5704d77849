/*
 * Loads declaration headers and their tables through the business data services, and builds string
 * maps keyed main-table#field that describe a declaration's main record. Headers are found either
 * by id or by organization, type and period. queryYbnsrTable then fetches every listed entity for
 * one header id. createMutiCnDeclareMain layers request values over the stored main record and can
 * add taxpayer details from getOrgInfoById.
 */
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * 申报主表查询：2.0 主表 tcvat_nsrxx（org、type、skssqq、skssqz…），其附表按 sbbid 关联；3.0 为模型主表（org、templatetype…）。
 */
public class YbnsrService {
    public static final String NSRXX = "tcvat_nsrxx";

    public static DynamicObject queryYbnsr(String sbbid) {
        // A null id, or one that is not all digits after trimming (such as "12a" or " "), gives
        // null instead of reaching Long.valueOf.
        if (sbbid == null || !sbbid.trim().matches("\\d+")) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid.trim()), NSRXX);
    }

    /** 组织、申报表类型、所属期的 2.0 申报表；扩展参数中是主表字段的也作为条件 */
    public static DynamicObject queryYbnsr(String orgId, String type, String skssqq, String skssqz, Map<String, Object> extendParams) {
        List<QFilter> filters = new ArrayList<>();
        // orgId must be numeric text, or Long.valueOf throws. The two period bounds are matched by
        // equality as parsed dates, not as a range.
        filters.add(new QFilter("org", "=", Long.valueOf(orgId)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq)));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz)));
        if (extendParams != null) {
            extendParams.forEach((k, v) -> {
                // Only keys naming a property of the main entity become filters, and null values
                // are dropped, so unknown extension keys are silently ignored.
                if (v != null && EntityMetadataCache.getDataEntityType(NSRXX).getProperty(k) != null) {
                    filters.add(new QFilter(k, "=", v));
                }
            });
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(NSRXX, MetadataUtil.getAllFieldToQuery(NSRXX),
                filters.toArray(new QFilter[0]));
        // When several headers match, the first one returned by load is used.
        return found.length == 0 ? null : found[0];
    }

    /** 3.0 模型主表中组织、申报表类型、所属期（及扩展条件）的申报表 */
    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String templateType, String skssqq, String skssqz,
                                                      QFilter extendFilter) {
        QFilter filter = new QFilter("org", "=", orgId).and("templatetype", "=", templateType)
                .and("skssqq", "=", DateUtils.stringToDate(skssqq)).and("skssqz", "=", DateUtils.stringToDate(skssqz));
        DynamicObject[] found = BusinessDataServiceHelper.load(mainTable, MetadataUtil.getAllFieldToQuery(mainTable),
                extendFilter == null ? new QFilter[]{filter} : new QFilter[]{filter, extendFilter});
        return found.length == 0 ? null : found[0];
    }

    /** 申报表各表（metaMap 的键为实体）的数据：主表按 id，附表按 sbbid */
    public static Map<String, DynamicObjectCollection> queryYbnsrTable(String sbbid, Map<String, String> metaMap) {
        Map<String, DynamicObjectCollection> tables = new HashMap<>();
        // Each key of metaMap is loaded with all its queryable fields, ordered by id. The values
        // of metaMap are not used here.
        for (String entity : metaMap.keySet()) {
            // The header entity is matched on its own id and every other entity on sbbid. The
            // sbbid value is passed as a Long for entities in LONG_SBBID_ENTITIES and as the raw
            // string otherwise.
            QFilter filter = NSRXX.equals(entity) ? new QFilter("id", "=", Long.valueOf(sbbid))
                    : new QFilter("sbbid", "=", DeclareConstant.LONG_SBBID_ENTITIES.contains(entity) ? Long.valueOf(sbbid) : sbbid);
            // The loaded array is wrapped in a collection typed by the entity's metadata with no
            // parent, so a table with no rows still gets an empty collection.
            tables.put(entity, new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null, Arrays.asList(BusinessDataServiceHelper.load(entity,
                    MetadataUtil.getAllFieldToQuery(entity), new QFilter[]{filter}, "id"))));
        }
        return tables;
    }

    /** 组织的纳税人信息（主表#字段）：org、nsrsbh、nsrmc、taxauthority */
    public static Map<String, String> getOrgInfoById(long orgId, String mainTable) {
        Map<String, String> info = new HashMap<>(8);
        // The org entry is always present, even when no tax master data is found.
        info.put(mainTable + "#org", String.valueOf(orgId));
        DynamicObject taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId).getData();
        if (taxMain != null) {
            // Taxpayer code and name come from the linked taxorg object, and the authority from
            // the id of taxoffice.
            info.put(mainTable + "#nsrsbh", TaxOrgUtil.getUnifiedsocialcode(taxMain.getDynamicObject("taxorg")));
            info.put(mainTable + "#nsrmc", TaxOrgUtil.getTaxpayer(taxMain.getDynamicObject("taxorg")));
            info.put(mainTable + "#taxauthority", taxMain.getString("taxoffice.id"));
        }
        return info;
    }

    /**
     * 3.0 申报主表的参数（主表#字段）：已保存的主表数据，再以本次的 id、编号、类型、组织、所属期、模板、纳税期限及扩展参数覆盖；
     * withOrgInfo 时加组织的纳税人信息。
     */
    public static Map<String, String> createMutiCnDeclareMain(Long modelId, String id, String billNo, String templateType, String orgId,
            String skssqq, String skssqz, boolean withOrgInfo, Map<String, Object> extendParams, Long templateId) {
        // With no modelId, or one MultiTableEnum cannot resolve, the TSCOO1 main table is used.
        DeclareTable table = modelId == null ? null : MultiTableEnum.getDeclareTable(modelId);
        String main = table == null ? MultiTableEnum.TSCOO1.getDeclareMainTable() : table.getMainTable();
        Map<String, String> map = new HashMap<>(64);
        // Stored values are read only for a numeric id and skip null fields. Everything read is
        // then overwritten by the request values set below.
        if (id != null && id.matches("\\d+")) {
            String fields = MetadataUtil.getAllFieldToQuery(main);
            DynamicObject saved = QueryServiceHelper.queryOne(main, fields, new QFilter[]{new QFilter("id", "=", Long.valueOf(id))});
            if (saved != null) {
                for (String field : fields.split(",")) {
                    if (!field.isEmpty() && saved.get(field) != null) {
                        map.put(main + "#" + field, saved.getString(field));
                    }
                }
            }
            map.put(main + "#id", id);
        }
        if (billNo != null && !billNo.isEmpty()) {
            map.put(main + "#billno", billNo);
        }
        // These four entries are always written, even with null values, replacing stored ones.
        map.put(main + "#templatetype", templateType);
        map.put(main + "#org", orgId);
        map.put(main + "#skssqq", skssqq);
        map.put(main + "#skssqz", skssqz);
        map.put(main + "#taxlimit", DateUtils.getTaxLimit(DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz)));
        if (templateId != null) {
            map.put(main + "#templateid", String.valueOf(templateId));
        }
        // Organization details need a numeric orgId. They are added after the request values, so
        // they replace stored nsrsbh, nsrmc and taxauthority.
        if (withOrgInfo && orgId != null && orgId.matches("\\d+")) {
            map.putAll(getOrgInfoById(Long.parseLong(orgId), main));
        }
        // Extension parameters come last, so any non-null value overrides keys set above,
        // including id or org.
        if (extendParams != null) {
            extendParams.forEach((k, v) -> {
                if (v != null) {
                    map.put(main + "#" + k, String.valueOf(v));
                }
            });
        }
        return map;
    }
}
