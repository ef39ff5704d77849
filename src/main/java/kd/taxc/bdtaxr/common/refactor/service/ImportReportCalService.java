/*
 * Loads a template's type 1 and type 4 formulas from the formula query service in the
 * common.formula.db.formula package into one map. It then passes that map, with the organisation
 * and period, to the eval-package calculation service, which fills resultMap.
 */
package kd.taxc.bdtaxr.common.refactor.service;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.formula.db.formula.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

/**
 * 旧版模板引入数据的公式计算(公式取自旧版公式表)
 */
public class ImportReportCalService {

    public static void cal(IPageCache pageCache, long templateId, String templateType, String orgId, String startDate, String endDate,
                           Map<String, String> resultMap) {
        Map<String, FormulaVo> formulas = QueryFormulaService.queryDBFormulaByTypeId(String.valueOf(templateId), "1");
        // Type 4 entries replace type 1 entries that have the same cell key.
        formulas.putAll(QueryFormulaService.queryDBFormulaByTypeId(String.valueOf(templateId), "4"));
        kd.taxc.bdtaxr.common.cal.eval.ImportReportCalService.calculate(formulas, templateId, templateType, orgId, startDate, endDate,
                resultMap, null);
    }
}
