/*
 * Recalculates imported declaration data in place using the template's formulas. Cells in
 * resultMap are first grouped into each dynamic-row setting by row number, so row-expanded
 * formulas can be built. CacheFormulaService then supplies all formulas together with the R, M and
 * CP groups. Only formulas outside those three groups are passed to CalFormulaContext.linkageCal,
 * along with org, period and template type as business parameters. The returned values are written
 * back over resultMap.
 */
package kd.taxc.bdtaxr.common.cal.eval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 引入的申报数据保存前按模板公式计算：引用单元格的计算公式按引入值重算，取数(R)、文本映射(M)、插件公式保留引入值
 */
public class ImportReportCalService {

    public static void cal(long templateId, String templateType, String orgId, String startDate, String endDate,
                           Map<String, String> resultMap, Map<String, EntityField> typeMap) {
        // Formulas are read from the database by template id, and all other work is delegated to
        // calculate.
        calculate(QueryFormulaService.queryDBFormulaById(templateId), templateId, templateType, orgId, startDate, endDate, resultMap, typeMap);
    }

    @SuppressWarnings("unchecked")
    public static void calculate(Map<String, FormulaVo> dbFormulas, long templateId, String templateType, String orgId, String startDate,
                                 String endDate, Map<String, String> resultMap, Map<String, EntityField> typeMap) {
        List<DynamicRowModel> dynRows = DynamicRowService.getDynRowSetList(templateId);
        for (DynamicRowModel model : dynRows) {
            // The entity is the first segment of the setting's number, e.g. "t#5" gives "t".
            String entity = model.getDynRowNo().split("#")[0];
            TreeMap<Long, Map<String, String>> rows = new TreeMap<>();
            resultMap.forEach((k, v) -> {
                // The identity check makes sure a cell joins only the setting that matchDyn
                // assigns it to, even when several settings share one entity.
                if (k.startsWith(entity + "#") && DynamicRowService.matchDyn(dynRows, k) == model) {
                    // The row number comes from the middle key segment, which must be numeric;
                    // "t#3#f" lands in row 3.
                    rows.computeIfAbsent(Long.valueOf(k.split("#")[1]), r -> new HashMap<>(16)).put(k, v);
                }
            });
            // TreeMap values give the rows in ascending numeric order.
            model.setRowList(new ArrayList<>(rows.values()));
        }
        Map<String, Object> all = CacheFormulaService.getAllFormulas(templateId, dynRows, dbFormulas);
        Map<String, FormulaVo> formulas = (Map<String, FormulaVo>) all.get("all");
        Map<String, String> keys = new HashMap<>(formulas.size());
        // Only formulas in none of the R, M or CP maps are recalculated; those groups keep their
        // imported values.
        for (String key : formulas.keySet()) {
            if (!((Map<String, String>) all.get("R")).containsKey(key) && !((Map<String, String>) all.get("M")).containsKey(key)
                    && !((Map<String, String>) all.get("CP")).containsKey(key)) {
                keys.put(key, key);
            }
        }
        FormulaCalVo calVo = new FormulaCalVo();
        calVo.setMetaTypeMap(typeMap);
        Map<String, Object> param = new HashMap<>(8);
        param.put("orgId", orgId);
        param.put("skssqq", startDate);
        param.put("skssqz", endDate);
        param.put("templateType", templateType);
        calVo.setBusinessParam(param);
        // Recomputed keys overwrite the imported values; every other cell keeps what was imported.
        resultMap.putAll(new CalFormulaContext().linkageCal(keys, resultMap, calVo, formulas, null));
    }
}
