/*
 * Reads formula rows from the formula entity through the platform query helper and converts each
 * row into a FormulaVo. Methods that return maps index those objects by formula key. Every read
 * goes through load, which sets the selected columns and sorts by formulakey; toMap then keeps
 * that order. The read methods differ only in their filters on template id, formula type and
 * formula key. One method deletes the rows that match a type, key and template instead of reading
 * them.
 */
package kd.taxc.bdtaxr.common.refactor.formula.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报模板公式的查询(公式表 bdtaxr_formula_edit)。
 * 公式类型 formulatype：1=计算(取数)公式 2=校验公式 3=单元格类型 4=文本映射；formulakey 为单元格键 表#行号#字段。
 */
public class QueryFormulaService {
    public static final String FORMULA_ENTITY = "bdtaxr_formula_edit";
    /**
     * Column list used by every read in load; each getString call in load reads one of these
     * names.
     */
    private static final String FIELDS = "formulakey,formula,formulatype,formulaname,celltype,title,content,describe,name,templateid,taxtype";

    /**
     * Runs one query with the given filters, sorted by formulakey, and maps each row to a new
     * FormulaVo; no matching rows gives an empty list, never null.
     */
    protected static List<FormulaVo> load(String entity, QFilter... filters) {
        List<FormulaVo> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, FIELDS, filters, "formulakey")) {
            FormulaVo vo = new FormulaVo();
            vo.setFormulaKey(row.getString("formulakey"));
            vo.setFormula(row.getString("formula"));
            vo.setFormulaType(row.getString("formulatype"));
            vo.setFormulaName(row.getString("formulaname"));
            vo.setCellType(row.getString("celltype"));
            vo.setTitle(row.getString("title"));
            vo.setContent(row.getString("content"));
            vo.setDescribe(row.getString("describe"));
            vo.setName(row.getString("name"));
            list.add(vo);
        }
        return list;
    }

    protected static Map<String, FormulaVo> toMap(List<FormulaVo> list) {
        // Sized at twice the list length to limit rehashing; LinkedHashMap keeps load's formulakey
        // order, and a duplicate key keeps the last row at the position of the first.
        Map<String, FormulaVo> map = new LinkedHashMap<>(list.size() * 2);
        for (FormulaVo vo : list) {
            map.put(vo.getFormulaKey(), vo);
        }
        return map;
    }

    public static Map<String, FormulaVo> getFormulaVoMap(List<QFilter> filters) {
        // The caller's filter list is converted to an array for load; a null list throws here.
        return toMap(load(FORMULA_ENTITY, filters.toArray(new QFilter[0])));
    }

    public static List<FormulaVo> queryDBFormulaByFormulaKey(String formulaType, String formulaKey, String templateId) {
        // Filtering on type, key and template id together narrows the result to one cell's
        // formulas of one type; any duplicate rows are all returned.
        return load(FORMULA_ENTITY, new QFilter("formulatype", "=", formulaType), new QFilter("formulakey", "=", formulaKey),
                new QFilter("templateid", "=", templateId));
    }

    /** 模板的计算公式(计算与文本映射) */
    public static Map<String, FormulaVo> queryDBFormulaById(Long templateId) {
        // The Long id is passed as text, like the string ids in the other queries; types 1 and 4
        // share one map, so a cell holding both keeps only one of them.
        return toMap(load(FORMULA_ENTITY, new QFilter("templateid", "=", String.valueOf(templateId)),
                new QFilter("formulatype", "in", Arrays.asList("1", "4"))));
    }

    /** 模板的校验公式 */
    public static List<FormulaVo> queryDBFormulaType(String templateType, String skssqq, String skssqz, String templateId) {
        // Type 2 is fixed here, so the caller gets only the check formulas of the given template,
        // in formulakey order.
        return queryDBFormulaListByType(templateType, "2", templateId);
    }

    public static List<FormulaVo> queryDBFormulaListByType(String templateType, String formulaType, String templateId) {
        return load(FORMULA_ENTITY, new QFilter("templateid", "=", templateId), new QFilter("formulatype", "=", formulaType));
    }

    public static Map<String, FormulaVo> queryDBFormulaByTypeId(String templateId, String formulaType) {
        // Passing null as the template type works because the list query filters by template id
        // and formula type alone.
        return toMap(queryDBFormulaListByType(null, formulaType, templateId));
    }

    /** 单元格类型配置；未给模板时取该类型在期间内生效的模板 */
    public static List<FormulaVo> queryDBCellConfig(String type, String startDate, String endDate, String templateId) {
        // A null or blank templateId is resolved to the template configured for this type in the
        // period from startDate to endDate; when none matches, an empty list is returned and no
        // formula query runs.
        if (templateId == null || templateId.trim().isEmpty()) {
            DynamicObject template = TemplateUtils.getTemplateObjectByConfig(type, null, DateUtils.stringToDate(startDate),
                    DateUtils.stringToDate(endDate));
            if (template == null) {
                return new ArrayList<>(0);
            }
            // From here on templateId holds the resolved id, and the query below reads type 3
            // cell-type rows for it.
            templateId = template.getString("id");
        }
        return queryDBFormulaListByType(type, "3", templateId);
    }

    /** 删除模板单元格上某类公式，删了返回 true */
    public static boolean deleteFormulaByKeyAndType(String formulaType, String formulaKey, Long templateId) {
        QFilter[] filters = {new QFilter("formulatype", "=", formulaType), new QFilter("formulakey", "=", formulaKey),
                new QFilter("templateid", "=", String.valueOf(templateId))};
        // A delete count of zero, meaning no row matched, gives false.
        return DeleteServiceHelper.delete(FORMULA_ENTITY, filters) > 0;
    }
}
