/*
 * Reads a template's stored content and type to derive three views: cell keys found by a regular
 * expression, the entities involved, and the row prefixes used by each entity. The entity and row
 * views each rescan the content through getTemplateKeys.
 */
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 2.0 申报模板（bdtaxr_template_main）的元数据：模板单元格 ${实体#行号#字段} 的键、
 * 模板用到的实体（模板类型登记的实体、类型主表、单元格引用的实体）、各实体用到的行。
 */
public class TemplateFormulaServiceHelper {
    /**
     * Each of the three parts must be non-empty and contain no braces or #. So ${a#1#b} matches,
     * while ${a#b} and ${a#1#b#c} do not.
     */
    private static final Pattern KEY = Pattern.compile("\\$\\{([^{}#]+)#([^{}#]+)#([^{}#]+)\\}");

    /** 实体 -> 实体 */
    public static Map<String, String> getMetaDataListByTmpId(Long templateId) {
        Map<String, String> map = new LinkedHashMap<>(16);
        DynamicObject row = QueryServiceHelper.queryOne("bdtaxr_template_main", "type.number,type.maintable",
                new QFilter[]{new QFilter("id", "=", templateId)});
        // A template with no type row still yields the entities its cells reference. The
        // LinkedHashMap keeps first-seen order: type entities, then the main table, then cell
        // entities in content order.
        if (row != null) {
            for (String entity : TemplateUtils.queryEntityByTypeId(row.getString("type.number")).keySet()) {
                map.put(entity, entity);
            }
            String main = row.getString("type.maintable");
            if (StringUtil.isNotBlank(main)) {
                map.put(main, main);
            }
        }
        for (String key : getTemplateKeys(templateId).keySet()) {
            String entity = key.substring(0, key.indexOf('#'));
            map.put(entity, entity);
        }
        return map;
    }

    /** 模板单元格的键 实体#行号#字段 -> 单元格文本 ${实体#行号#字段} */
    public static Map<String, String> getTemplateKeys(Long templateId) {
        Map<String, String> map = new LinkedHashMap<>(256);
        DynamicObject template = TemplateUtils.getTemplateDynamicObjectById(templateId);
        Matcher m = KEY.matcher(template == null || template.getString("content_tag") == null ? "" : template.getString("content_tag"));
        while (m.find()) {
            // Repeated cells collapse to one key, e.g. ${t#2#f} gives key t#2#f mapped to the full
            // text ${t#2#f}.
            map.put(m.group(1) + "#" + m.group(2) + "#" + m.group(3), m.group());
        }
        return map;
    }

    /** 实体 -> 模板用到的行前缀 实体#行号# */
    public static Map<String, Set<String>> getMetadataRowList(Long templateId) {
        Map<String, Set<String>> map = new LinkedHashMap<>(16);
        for (String key : getTemplateKeys(templateId).keySet()) {
            String[] split = key.split("#");
            map.computeIfAbsent(split[0], k -> new HashSet<>()).add(split[0] + "#" + split[1] + "#");
        }
        return map;
    }
}
