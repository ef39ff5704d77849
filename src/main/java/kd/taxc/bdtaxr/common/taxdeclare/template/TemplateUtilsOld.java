/*
 * Handles old-format templates and their declare reports. It narrows inherited lookups to the
 * old-template table, formats values as numbers, checks whether a report exists through the
 * inherited id lookup, and deletes reports from the main table a template type configures.
 */
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/** 旧版申报模板（tpo_template_old）与其申报数据，其余同新版 */
public class TemplateUtilsOld extends TemplateUtils {
    public static final String OLD_TEMPLATE = "tpo_template_old";

    public static DynamicObject getTemplateObjectById(String templateId) {
        // The exists check comes first, so an absent id gives null instead of a load failure.
        // templateId must be numeric text.
        return QueryServiceHelper.exists(OLD_TEMPLATE, new QFilter[]{new QFilter("id", "=", Long.valueOf(templateId))})
                ? BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId), OLD_TEMPLATE) : null;
    }

    /**
     * Looks up by id alone; templateType does not change the result.
     */
    public static DynamicObject getTemplateObjectById(String templateType, String templateId) {
        return getTemplateObjectById(templateId);
    }

    public static DynamicObject getTemplateObjectByConfig(String templateType, String orgId, Date startDate, Date endDate) {
        return getTemplateObjectByConfig(templateType, orgId, startDate, endDate, OLD_TEMPLATE);
    }

    /** 按数值显示：不论字段类型，保留字段精度（默认 2 位）的小数 */
    public static String defaultDataFormat(String value, EntityField field) {
        // Null or blank input is returned unchanged.
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        // With field scale 4, "1.23456" becomes "1.2346". With no field, or a scale of 0 or less,
        // two places are used, so "3" becomes "3.00".
        int scale = field != null && field.getScale() > 0 ? field.getScale() : 2;
        try {
            return Context.num(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public static Boolean queryReportExists(String orgId, String templateType, Date startDate, Date endDate, String taxLimit) {
        // A report counts as existing whenever the inherited id lookup returns a non-null id.
        return queryReportExistsId(orgId, templateType, startDate, endDate, taxLimit) != null;
    }

    /** 按 id 删除模板类型主表（tpo_template_type.maintable，缺省 tcvat_nsrxx）的申报表，withDetail 时连同类型附表中 sbbid 关联的行 */
    public static void deleteReport(boolean withDetail, Long[] sbbIds, String templateType) {
        DynamicObject type = BusinessDataServiceHelper.loadSingle(templateType, "tpo_template_type");
        // The main table defaults to tcvat_nsrxx when the type row or its maintable is missing.
        String main = type == null || type.getString("maintable") == null ? "tcvat_nsrxx" : type.getString("maintable");
        if (withDetail) {
            // Detail tables hold sbbid as text, so the ids are converted before the in filter,
            // while the main table is matched on the Long ids.
            String[] ids = new String[sbbIds.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = String.valueOf(sbbIds[i]);
            }
            for (String entity : queryEntityByTypeId(templateType).keySet()) {
                if (!main.equals(entity)) {
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sbbid", "in", ids)});
                }
            }
        }
        // The main rows are deleted last, after any detail rows tied to them.
        DeleteServiceHelper.delete(main, new QFilter[]{new QFilter("id", "in", sbbIds)});
    }
}
