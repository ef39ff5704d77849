/*
 * Loads a template's formulas through the query service and prepares them for calculation and
 * checking. The calculation path creates a fresh ParseFormulaService on each call and expands the
 * formulas over the dynamic rows. It then classifies every expanded entry and returns the expanded
 * map with the parser's maps, as either a FormulaCollectionVo or a keyed Map. Cell-type and check
 * formulas are only expanded per dynamic row, never classified.
 */
package kd.taxc.bdtaxr.common.refactor.formula.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.db.QueryFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseFormulaService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 模板公式：取出、按动态行展开并归类
 */
public class CacheFormulaService {

    /** 模板计算公式展开归类后的集合 */
    public static FormulaCollectionVo getAllFormulasVo(Object templateId, List<DynamicRowModel> dynRowList) {
        ParseFormulaService parser = new ParseFormulaService();
        // templateId is turned into text and parsed as a Long, so any object whose text form is a
        // number works; anything else throws NumberFormatException.
        Map<String, FormulaVo> all = parse(parser, QueryFormulaService.queryDBFormulaById(Long.valueOf(String.valueOf(templateId))), dynRowList);
        return new FormulaCollectionVo(all, parser.getCformulas(), parser.getRformulas(), parser.getMformulas(),
                parser.getCpformulas(), parser.getQformulas());
    }

    /** 同上，按键取：all 全部公式，Q 反向依赖，C 常量，R 取数，M 文本映射，CP 插件 */
    public static Map<String, Object> getAllFormulas(Object templateId, List<DynamicRowModel> dynRowList) {
        return getAllFormulas(templateId, dynRowList, null);
    }

    /** 同上，dbCalFormulas 为已取出的计算公式(为空时按模板查询) */
    public static Map<String, Object> getAllFormulas(Object templateId, List<DynamicRowModel> dynRowList, Map<String, FormulaVo> dbCalFormulas) {
        ParseFormulaService parser = new ParseFormulaService();
        // Pre-loaded formulas skip the query and templateId is not read; with no dynamic rows,
        // that same map object comes back under all.
        Map<String, FormulaVo> all = parse(parser, dbCalFormulas != null ? dbCalFormulas
                : QueryFormulaService.queryDBFormulaById(Long.valueOf(String.valueOf(templateId))), dynRowList);
        Map<String, Object> map = new HashMap<>(8);
        map.put("all", all);
        map.put("Q", parser.getQformulas());
        map.put("C", parser.getCformulas());
        map.put("R", parser.getRformulas());
        map.put("M", parser.getMformulas());
        map.put("CP", parser.getCpformulas());
        return map;
    }

    private static Map<String, FormulaVo> parse(ParseFormulaService parser, Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        Map<String, FormulaVo> all = parser.generateDynFormula(formulas, dynRowList);
        // Classification runs on the expanded map so that each row copy is sorted under its own
        // key; the parser's maps fill up as a side effect.
        all.forEach(parser::parseFormulas);
        return all;
    }

    /** 模板的单元格类型配置(公式类型 3) */
    public static Map<String, FormulaVo> getCellFormulas(Long templateId) {
        // Type 3 rows keyed by cell key, with no dynamic-row expansion.
        return QueryFormulaService.queryDBFormulaByTypeId(String.valueOf(templateId), "3");
    }

    /** 单元格类型配置，动态行展开到每一行(无行时保留模板行) */
    public static Map<String, FormulaVo> getCellTypeFormulas(Long templateId, List<DynamicRowModel> dynRowList) {
        Map<String, FormulaVo> map = new HashMap<>(64);
        for (Map.Entry<String, FormulaVo> e : getCellFormulas(templateId).entrySet()) {
            List<FormulaVo> copies = ParseFormulaService.dynCopies(e.getKey(), e.getValue(), dynRowList);
            // A dynamic-row cell with zero actual rows yields no copies, so its template-row entry
            // is kept as is.
            if (copies.isEmpty()) {
                map.put(e.getKey(), e.getValue());
            }
            copies.forEach(vo -> map.put(vo.getFormulaKey(), vo));
        }
        return map;
    }

    public static List<FormulaVo> queryCheckFormulas(String templateId) {
        // A null template type works because the list query filters by template id and type 2
        // only.
        return QueryFormulaService.queryDBFormulaListByType(null, "2", templateId);
    }

    /** 申报请求的校验公式：请求中已带的优先 */
    public static List<FormulaVo> queryCheckFormulas(DeclareRequestModel requestModel) {
        FormulaCollectionVo formulas = requestModel.getFormulas();
        // Check formulas already on the request are returned as they are, even when the list is
        // empty; only a null collection or a null list falls back to the database.
        if (formulas != null && formulas.getDbCheckFormulas() != null) {
            return formulas.getDbCheckFormulas();
        }
        return QueryFormulaService.queryDBFormulaType(requestModel.getTemplateType(), requestModel.getSkssqq(),
                requestModel.getSkssqz(), String.valueOf(requestModel.getTemplateId()));
    }

    /** 申报请求的校验公式，动态行展开到每一行 */
    public static List<FormulaVo> queryCheckFormulas(DeclareRequestModel requestModel, List<DynamicRowModel> dynRowList) {
        List<FormulaVo> list = new ArrayList<>();
        for (FormulaVo vo : queryCheckFormulas(requestModel)) {
            // Each check formula becomes one copy per actual row of its dynamic row, or a single
            // copy outside one, so the result can be longer or shorter than the source.
            list.addAll(ParseFormulaService.dynCopies(vo.getFormulaKey(), vo, dynRowList));
        }
        return list;
    }
}
