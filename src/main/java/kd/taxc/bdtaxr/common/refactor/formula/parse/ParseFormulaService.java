/*
 * Expands template formulas across dynamic rows and sorts calculation formulas into five
 * per-instance maps keyed by cell key. A caller first expands with generateDynFormula, or with
 * dynCopies for a single formula. It then passes every expanded entry to parseFormulas and reads
 * the results through the getters, which return the live maps. The maps keep growing across calls,
 * so one instance serves one template pass.
 */
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;

import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.DynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 计算公式的展开与归类。归类(均以单元格键为键)：
 * Q：被引用单元格 -> {引用它的公式格 -> 公式}(联动用的反向依赖)；C：不含引用的常量公式 -> 值；
 * R：只取参数(P)、不引用单元格的取数公式；M：文本映射公式(公式类型 4)；CP：外部插件公式 {[...]...}。
 */
public class ParseFormulaService {
    /**
     * Reverse dependencies: referenced cell to a map of formula cell to formula text, so a change
     * to one cell can find every formula that reads it.
     */
    private final Map<String, Map<String, String>> qformulas = new HashMap<>(64);
    private final Map<String, String> cformulas = new HashMap<>(16);
    private final Map<String, String> rformulas = new HashMap<>(64);
    private final Map<String, String> mformulas = new HashMap<>(16);
    private final Map<String, String> cpformulas = new HashMap<>(4);

    /** 整理公式文本，返回其中的引用 */
    public static List<String> parseDetail(FormulaVo formulaVo) {
        // The trimmed text is written back into the FormulaVo, so the caller's object changes, not
        // just the returned list.
        if (formulaVo.getFormula() != null) {
            formulaVo.setFormula(formulaVo.getFormula().trim());
        }
        return ParseUtils.parseformula(formulaVo.getFormula());
    }

    /** 动态行模板行上的公式按实际行数复制到每一行，其他公式中对动态行整列的引用展开到全部行 */
    public Map<String, FormulaVo> generateDynFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        // With no dynamic rows the input map itself is returned, not a copy.
        if (dynRowList == null || dynRowList.isEmpty()) {
            return formulas;
        }
        Map<String, FormulaVo> result = new HashMap<>(formulas.size() * 2);
        for (Map.Entry<String, FormulaVo> e : formulas.entrySet()) {
            for (FormulaVo vo : dynCopies(e.getKey(), e.getValue(), dynRowList)) {
                // Copies of different formulas can land on the same key; the later one in HashMap
                // iteration order, which is unspecified, wins.
                result.put(vo.getFormulaKey(), vo);
            }
        }
        return result;
    }

    /** 一个公式在动态行展开后的各份(键为 key 所在的实际单元格) */
    public static List<FormulaVo> dynCopies(String key, FormulaVo formulaVo, List<DynamicRowModel> dynRowList) {
        List<FormulaVo> list = new ArrayList<>();
        DynamicRowModel model = DynamicRowService.matchDyn(dynRowList, key);
        // A key outside any dynamic row gives one copy under the same key. A dynamic-row key gives
        // one copy per actual row, and none when the row list is null or empty. For example, three
        // rows starting at row 5 give keys built for rows 5, 6 and 7.
        int size = model == null ? 1 : model.getRowList() == null ? 0 : model.getRowList().size();
        // A missing start row defaults to 1.
        long start = model == null || model.getStartRow() == null ? 1L : model.getStartRow();
        for (int i = 1; i <= size; i++) {
            // Deep copy through serialization, so rewriting this copy's formula leaves the
            // original and the sibling copies untouched.
            FormulaVo vo = (FormulaVo) SerializationUtils.clone(formulaVo);
            String newKey = model == null ? key : DynamicRowService.getNewKey(key, start + i - 1);
            vo.setFormulaKey(newKey);
            // The 1-based copy index and the full row list let the helper rewrite the references
            // for this copy.
            vo.setFormula(DynamicRowService.handleCopyFormula(vo.getFormula(), newKey, model, i, dynRowList));
            list.add(vo);
        }
        return list;
    }

    /** 归类一个计算公式 */
    public void parseFormulas(String key, FormulaVo formulaVo) {
        String formula = formulaVo.getFormula();
        String type = formulaVo.getFormulaType();
        // Blank formulas and types 2 and 3 are not calculation formulas and are skipped; a null
        // type passes and is handled like type 1.
        if (formula == null || formula.trim().isEmpty() || "2".equals(type) || "3".equals(type)) {
            return;
        }
        // Plugin formulas are still classified below, so a key can sit in CP and also in Q, M or
        // R.
        if (formula.contains("{[")) {
            cpformulas.put(key, formula);
        }
        List<String> qRefs = ParseUtils.getRefs(formula, "Q");
        for (String ref : qRefs) {
            // Each referenced cell gets its own inner map, so the same formula is listed under
            // every distinct cell it references.
            qformulas.computeIfAbsent(ref, k -> new HashMap<>(4)).put(key, formula);
        }
        // Type 4 goes to M even when it has Q references, and it then appears in both Q and M.
        if ("4".equals(type)) {
            mformulas.put(key, formula);
        } else if (qRefs.isEmpty() && ParseUtils.getRefs(formula, "P").isEmpty() && !formula.contains("{[")
                && !formula.contains("'#")) {
            // A formula with no Q or P reference, no plugin block and no '# is evaluated once here
            // with empty data; an evaluation error stores an empty string.
            cformulas.put(key, new SimpleFormulaContext(null).calculate(formulaVo));
        } else if (qRefs.isEmpty()) {
            // The remaining formulas without Q references, such as P-only, plugin or '# formulas,
            // go to R; those with Q references are reachable only through Q, and CP if they hold a
            // plugin block.
            rformulas.put(key, formula);
        }
    }

    public Map<String, Map<String, String>> getQformulas() {
        return qformulas;
    }

    public Map<String, String> getCformulas() {
        return cformulas;
    }

    public Map<String, String> getRformulas() {
        return rformulas;
    }

    public Map<String, String> getMformulas() {
        return mformulas;
    }

    public Map<String, String> getCpformulas() {
        return cpformulas;
    }
}
