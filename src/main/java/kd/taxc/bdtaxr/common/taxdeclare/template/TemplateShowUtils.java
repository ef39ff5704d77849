/*
 * Reads, shows and exports declare data against old-format templates. The inherited methods are
 * reused, with template lookup pointed at TemplateUtilsOld and the export variants given null for
 * their two extra arguments.
 */
package kd.taxc.bdtaxr.common.taxdeclare.template;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/** 旧版申报模板（tpo_template_old）的展示与引出，其余同新版 */
public class TemplateShowUtils extends kd.taxc.bdtaxr.common.refactor.template.TemplateShowUtils {
    /**
     * Main table whose keys are rewritten to the table#row#field shape.
     */
    private static final String MAIN = "tcvat_nsrxx";

    /** 已保存的申报表数据：主表 tcvat_nsrxx#1#字段，模板类型的附表 表#行号#字段 */
    public static Map<String, String> queryData(String templateType, String pk, String split) {
        Map<String, String> map = new HashMap<>(256);
        // pk must be numeric, because the main row is matched by Long.valueOf(pk). A key with
        // exactly one '#', such as "tcvat_nsrxx#field", becomes "tcvat_nsrxx#1#field", and keys of
        // any other shape are kept as they are.
        TemplateUtils.dataToMap(MAIN, "#", new QFilter[]{new QFilter("id", "=", Long.valueOf(pk))})
                .forEach((k, v) -> map.put(k.split("#").length == 2 ? k.replace("#", "#1#") : k, v));
        // The other tables of the type are matched on sbbid equal to the pk text; when two tables
        // yield the same key, the later one overwrites the earlier.
        for (String entity : TemplateUtils.queryEntityByTypeId(templateType).keySet()) {
            if (!MAIN.equals(entity)) {
                map.putAll(TemplateUtils.dataToMap(entity, "#", new QFilter[]{new QFilter("sbbid", "=", pk)}));
            }
        }
        return map;
    }

    public static Map<String, EntityField> queryTemplateField(Long templateId) {
        return queryTemplateFieldByTmpId(templateId, TemplateUtilsOld.OLD_TEMPLATE);
    }

    public static InputStream getbuildExcel(String buildType, Long templateId) throws IOException {
        // The template is looked up only in the old-template table.
        DynamicObject template = TemplateUtilsOld.getTemplateObjectById(String.valueOf(templateId));
        if (template == null) {
            // A missing template is reported as IOException carrying the id, not as null.
            throw new IOException("Template not found: " + templateId);
        }
        return getbuildExcel(buildType, template);
    }

    /** 申报结果表 Excel，返回文件路径 */
    public static String downResultExcel(DynamicObject template, List<String> hideSheets, Map<String, String> valMap) {
        // Delegates with null for the two trailing arguments of the new-style export.
        return downResultExcelNew(template, hideSheets, valMap, null, null);
    }

    public static InputStream getDownResultExcelFile(DynamicObject template, List<String> hideSheets, Map<String, String> valMap) throws IOException {
        return getDownResultExcelFileNew(template, hideSheets, valMap, null, null);
    }
}
