/*
 * Finds declaration templates by type and tax period, reads the entities a template type lists,
 * flattens entity rows into cell-key maps, and finds or deletes existing declaration reports.
 * Every template lookup ends in findTemplate, which queries candidates newest first and loads the
 * first whose conditionjson does or does not mark it as zero-declaration, as asked.
 * queryReportExistsId and deleteReport build the same filters through reportFilters, and
 * deleteReport uses queryEntityByTypeId to find the linked entities it clears before the report
 * rows themselves.
 */
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.ImportDataVo;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;

/**
 * 申报模板(bdtaxr_template_main，类型 bdtaxr_template_type)与申报数据的常用处理。
 * 零申报模板以 conditionjson 含 zerodeclare 区分。
 */
public class TemplateUtils {
    private static final String TEMPLATE_ENTITY = "bdtaxr_template_main";
    private static final String TYPE_ENTITY = "bdtaxr_template_type";
    private static final String DECLARE_ENTITY = "tcvat_nsrxx";
    private static final String ZERO_DECLARE = "zerodeclare";

    public static DynamicObject getTemplateObjectByConfig(DeclareRequestModel requestModel) {
        // The period start and end strings become dates through DateUtils.stringToDate, and the
        // org id becomes its string form, before the lookup.
        return getTemplateObjectByConfig(requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
                DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
    }

    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate) {
        // Asks for the non-zero template in the main template entity.
        return findTemplate(templateType, startDate, endDate, TEMPLATE_ENTITY, false);
    }

    /** 指定模板实体的生效模板，可加过滤 */
    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate,
                                                          String entity, QFilter... filters) {
        return findTemplate(templateType, startDate, endDate, entity, false, filters);
    }

    public static DynamicObject getZeroDeclareTemplate(String templateType, String orgId, Date startDate, Date endDate) {
        // Same lookup as the non-zero case, but only a template whose conditionjson carries the
        // zero-declaration marker can be returned.
        return findTemplate(templateType, startDate, endDate, TEMPLATE_ENTITY, true);
    }

    /** 类型为 templateType、有效期覆盖所属期的模板中最新生效的一个 */
    private static DynamicObject findTemplate(String templateType, Date startDate, Date endDate, String entity, boolean zero,
                                              QFilter... filters) {
        List<QFilter> list = new ArrayList<>();
        // The template must be of the given type, must start on or before the period start, and
        // must end on or after the period end or have no end date at all. A null start or end date
        // drops that bound.
        list.add(new QFilter("type.number", "=", templateType));
        if (startDate != null) {
            list.add(new QFilter("startdate", "<=", startDate));
        }
        if (endDate != null) {
            list.add(new QFilter("enddate", ">=", endDate).or(QFilter.isNull("enddate")));
        }
        // Extra filters are appended after the fixed ones, and null entries are skipped.
        for (QFilter f : filters) {
            if (f != null) {
                list.add(f);
            }
        }
        // Rows are sorted by startdate descending, so the first row that passes the zero check is
        // the latest effective template. Only id and conditionjson are queried here, and the full
        // object is loaded just for that one row.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,conditionjson", list.toArray(new QFilter[0]), "startdate desc")) {
            String condition = row.getString("conditionjson");
            // The zero flag must equal whether the marker is present. A null conditionjson counts
            // as non-zero, so such a template can only be found when zero is false.
            if (zero == (condition != null && condition.contains(ZERO_DECLARE))) {
                return BusinessDataServiceHelper.loadSingle(row.get("id"), entity);
            }
        }
        // No candidate matched the period, the filters and the zero flag.
        return null;
    }

    public static DynamicObject getTemplateObjectById(String templateId) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        return getTemplateDynamicObjectById(Long.valueOf(templateId));
    }

    public static DynamicObject getTemplateObjectById(String templateType, String templateId) {
        return getTemplateObjectById(templateId);
    }

    public static DynamicObject getTemplateDynamicObjectById(Long templateId) {
        // The existence check comes first, so an unknown id yields null instead of a load attempt.
        return QueryServiceHelper.exists(TEMPLATE_ENTITY, new QFilter[]{new QFilter("id", "=", templateId)})
                ? BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_ENTITY) : null;
    }

    /** 模板所属类型的主表 */
    public static String getMainTableByTemplateId(Object templateId) {
        // The id is turned into text and parsed as a Long, so either a Long or a numeric string is
        // accepted; anything else throws NumberFormatException.
        DynamicObject row = QueryServiceHelper.queryOne(TEMPLATE_ENTITY, "type.maintable",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(templateId)))});
        return row == null ? null : row.getString("type.maintable");
    }

    /** 模板类型下的实体：实体标识 -> 名称 */
    public static Map<String, String> queryEntityByTypeId(String templateType) {
        // LinkedHashMap keeps the query's row order. A repeated entity id keeps its first position
        // but takes the last name.
        Map<String, String> map = new LinkedHashMap<>(16);
        DynamicObjectCollection rows = QueryServiceHelper.query(TYPE_ENTITY, "entryentity.entityid,entryentity.entityname",
                new QFilter[]{new QFilter("number", "=", templateType)});
        for (DynamicObject row : rows) {
            map.put(row.getString("entryentity.entityid"), row.getString("entryentity.entityname"));
        }
        return map;
    }

    /** 申报基础单据下全部单元格(表#行号#字段)的字段类型 */
    public static Map<String, EntityField> getAllEntity(Map<String, String> metaMap) {
        return TaxDeclarePluginService.getAllFieldTypeToShow(metaMap);
    }

    public static Map<String, EntityField> getAllFieldTypeToShow(Map<String, String> listTab) {
        return TaxDeclarePluginService.getAllFieldTypeToShow(listTab);
    }

    /** 需要保存的单元格 -> 字段类型 */
    public static Map<String, String> getAllFieldToSave(Map<String, String> metaMap) {
        Map<String, String> map = new HashMap<>(256);
        // Keeps the same cell keys and replaces each field descriptor with its field type string.
        getAllFieldTypeToShow(metaMap).forEach((k, v) -> map.put(k, v.getFieldType()));
        return map;
    }

    /** 实体数据转为 实体#字段(分录行为 实体#行号#字段) -> 值 */
    public static Map<String, String> dataToMap(String entity, String split, QFilter[] filters) {
        Map<String, String> map = new HashMap<>(64);
        // The metadata utility gives a comma-separated field list, which is used both as the
        // select list and, split below, as the key suffixes.
        String fields = MetadataUtil.getAllFieldToQuery(entity);
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, filters)) {
            // Rows with a non-null ewblxh get the row number inside the key. For example, with
            // split "#", ewblxh 3 and field amount, the key is entity#3#amount. Rows without one
            // share the key entity#field, so a later row overwrites an earlier one.
            String prefix = fields.contains("ewblxh") && row.getString("ewblxh") != null
                    ? entity + split + row.getString("ewblxh") + split : entity + split;
            for (String field : fields.split(",")) {
                // Both the key and the lookup use the trimmed field name, so spaces after the
                // commas do no harm; ewblxh itself is stored as a field too.
                map.put(prefix + field.trim(), row.getString(field.trim()));
            }
        }
        return map;
    }

    /** 按字段类型整理值：数值去千分位并按精度四舍五入，整数取整，日期取 yyyy-MM-dd */
    public static String dataFormatPreSave(String value, EntityField field) {
        return Context.format(value, field);
    }

    public static String dataFormat(String value, EntityField field) {
        return dataFormatPreSave(value, field);
    }

    /** 已有的申报表(tcvat_nsrxx) */
    public static DynamicObject queryReportExistsId(String orgId, String templateType, Date startDate, Date endDate, String taxLimit) {
        List<QFilter> filters = reportFilters(orgId, templateType, startDate, endDate, taxLimit);
        return QueryServiceHelper.queryOne(DECLARE_ENTITY, "id,billno,datatype", filters.toArray(new QFilter[0]));
    }

    private static List<QFilter> reportFilters(Object orgId, String templateType, Date startDate, Date endDate, String taxLimit) {
        List<QFilter> filters = new ArrayList<>();
        // orgId goes through String.valueOf, so a Long or a numeric string works.
        filters.add(new QFilter("org", "=", Long.valueOf(String.valueOf(orgId))));
        filters.add(new QFilter("type", "=", templateType));
        filters.add(new QFilter("skssqq", "=", startDate));
        filters.add(new QFilter("skssqz", "=", endDate));
        // When taxLimit is null or empty, reports of any tax limit match.
        if (taxLimit != null && !taxLimit.isEmpty()) {
            filters.add(new QFilter("taxlimit", "=", taxLimit));
        }
        return filters;
    }

    /** 删除组织该类型该所属期的申报表及其子表(按 sbbid)数据 */
    public static void deleteReport(Long orgId, String templateType, Date startDate, Date endDate, String taxLimit) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(DECLARE_ENTITY, "id",
                reportFilters(orgId, templateType, startDate, endDate, taxLimit).toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        // With no report matched, nothing is deleted in any entity.
        if (ids.isEmpty()) {
            return;
        }
        // The linked rows are matched on sbbid by the string form of each report id.
        List<String> sbbIds = new ArrayList<>(ids.size());
        ids.forEach(id -> sbbIds.add(String.valueOf(id)));
        // Child entities come from the template type's entry. The report entity is skipped here so
        // that its rows go last, after every linked entity has been cleared.
        for (String entity : queryEntityByTypeId(templateType).keySet()) {
            if (!DECLARE_ENTITY.equals(entity)) {
                DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sbbid", "in", sbbIds)});
            }
        }
        DeleteServiceHelper.delete(DECLARE_ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public static void deleteReport(ImportDataVo vo) {
        // Unpacks the import record into the same organisation, type, period and tax-limit filter.
        deleteReport(Long.valueOf(vo.getOrgId()), vo.getTemplateTypeId(), vo.getStartDate(), vo.getEndDate(), vo.getTaxLimit());
    }
}
