/*
 * Formula lookups for old templates: both methods reuse the parent's load and toMap against the
 * old formula entity instead of the new one.
 */
package kd.taxc.bdtaxr.common.formula.db.formula;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * 旧版模板的公式查询(公式表 tpo_formula_edit)，字段与新版相同
 */
public class QueryFormulaService extends kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService {
    private static final String OLD_FORMULA_ENTITY = "tpo_formula_edit";

    public static Map<String, FormulaVo> getFormulaVoMap(List<QFilter> filters) {
        // The list is copied into an array, so an empty list loads with no filter conditions at
        // all.
        return toMap(load(OLD_FORMULA_ENTITY, filters.toArray(new QFilter[0])));
    }

    public static Map<String, FormulaVo> queryDBFormulaByTypeId(String templateId, String formulaType) {
        // Template id and formula type are two separate filters, so a formula must match both.
        return toMap(load(OLD_FORMULA_ENTITY, new QFilter("templateid", "=", templateId), new QFilter("formulatype", "=", formulaType)));
    }
}
