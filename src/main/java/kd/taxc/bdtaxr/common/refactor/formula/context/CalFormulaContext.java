/*
 * Evaluates a report's formula cells on top of Context, resolving cell lazily: a cell still in
 * pending is computed on its first read, so references resolve in dependency order without
 * sorting. initCal computes every formula. cal walks qformulas outward from the changed cells, and
 * linkageCal takes the affected set ready-made; both skip keys in rformulas. All three call init
 * first and return the shared data map.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 申报表计算公式的求值：初始化计算、单元格联动计算、公式预览。
 * 公式单元格按引用先后求值(被引用的公式格先算)，数值按字段精度四舍五入后存入数据。
 */
public class CalFormulaContext extends Context {
    /** 单元格 -> 计算公式 */
    private final Map<String, String> formulas = new HashMap<>(64);
    /** 待计算的单元格 */
    private final Set<String> pending = new HashSet<>(64);
    private Map<String, EntityField> typeMap;

    @Override
    protected String cell(String key) {
        // Removing the key before evaluating lets pending also act as a cycle guard: a formula
        // that reaches its own cell again reads the stored value instead of recursing.
        if (pending.remove(key)) {
            try {
                data.put(key, formatCell(key, eval(formulas.get(key), key)));
            } catch (RuntimeException e) {
                // On failure the message is kept under the cell key, and the cell keeps its
                // earlier value.
                errorInfo.put(key, e.getMessage());
            }
        }
        return data.get(key);
    }

    private String formatCell(String key, Object v) {
        EntityField field = typeMap == null ? null : typeMap.get(key);
        // Only numeric results with a known field are rounded; text, booleans and cells missing
        // from typeMap go through text alone.
        return v instanceof BigDecimal && field != null ? format(text(v), field) : text(v);
    }

    private void init(FormulaCalVo vo, Map<String, String> dataMap, Map<String, FormulaVo> formulaVoMap) {
        if (vo != null) {
            if (vo.getParamMap() != null) {
                param.putAll(vo.getParamMap());
            }
            if (vo.getBusinessParam() != null) {
                businessParam.putAll(vo.getBusinessParam());
            }
            // typeMap is replaced whenever vo is given, even by null.
            typeMap = vo.getMetaTypeMap();
        }
        if (dataMap != null) {
            data.putAll(dataMap);
        }
        if (formulaVoMap != null) {
            for (Map.Entry<String, FormulaVo> e : formulaVoMap.entrySet()) {
                String type = e.getValue().getFormulaType();
                // Formulas of type 2 or 3, and null formulas, never enter formulas, so those cells
                // are neither computed nor reachable as dependents.
                if (!"2".equals(type) && !"3".equals(type) && e.getValue().getFormula() != null) {
                    formulas.put(e.getKey(), e.getValue().getFormula());
                }
            }
        }
    }

    /** 计算全部公式，返回数据(入参数据 + 公式结果) */
    public Map<String, String> initCal(FormulaCalVo vo, Map<String, String> dataMap, Map<String, FormulaVo> formulaVoMap,
                                       Map<String, String> rformulas, Map<String, String> mformulas) {
        // Extras are added before init with putIfAbsent, and init then uses put, so formulaVoMap
        // wins over rformulas, which wins over mformulas.
        for (Map<String, String> extra : Arrays.asList(rformulas, mformulas)) {
            if (extra != null) {
                extra.forEach((k, f) -> formulas.putIfAbsent(k, f));
            }
        }
        init(vo, dataMap, formulaVoMap);
        pending.addAll(formulas.keySet());
        // Cells already computed through a reference are out of pending, so their turn here only
        // returns the value.
        for (String key : formulas.keySet()) {
            cell(key);
        }
        return data;
    }

    /** 单元格变动后，重算依赖它们的公式格(逐级)，返回全部数据(入参数据 + 重算结果)；取数公式(R)不重算 */
    public Map<String, String> cal(Map<String, String> dataMap, FormulaCalVo vo, Map<String, FormulaVo> formulaVoMap,
                                   Map<String, Map<String, String>> qformulas, Map<String, String> rformulas, String... cellKeys) {
        init(vo, dataMap, formulaVoMap);
        Set<String> keys = new LinkedHashSet<>();
        // Breadth-first walk: with A changed, qformulas A->{B} and B->{C}, and formulas for B and
        // C, keys becomes [B, C]. keys.add stops a cycle from queueing a cell twice; the changed
        // cells themselves are recomputed only if they are reached as a dependent.
        Deque<String> queue = new ArrayDeque<>(Arrays.asList(cellKeys));
        while (!queue.isEmpty()) {
            Map<String, String> dependents = qformulas == null ? null : qformulas.get(queue.poll());
            if (dependents != null) {
                for (String k : dependents.keySet()) {
                    if (formulas.containsKey(k) && keys.add(k)) {
                        queue.add(k);
                    }
                }
            }
        }
        return calKeys(keys, rformulas);
    }

    /** 重算给定的单元格(已含逐级影响的全部单元格)，返回全部数据；取数公式(R)不重算 */
    public Map<String, String> linkageCal(Map<String, String> variableKeys, Map<String, String> dataMap, FormulaCalVo vo,
                                          Map<String, FormulaVo> formulaVoMap, Map<String, String> rformulas) {
        init(vo, dataMap, formulaVoMap);
        // Only the key set of variableKeys is used; its values are ignored.
        return calKeys(variableKeys == null ? new HashSet<>() : variableKeys.keySet(), rformulas);
    }

    private Map<String, String> calKeys(Set<String> keys, Map<String, String> rformulas) {
        List<String> todo = new ArrayList<>();
        for (String k : keys) {
            if (formulas.containsKey(k) && (rformulas == null || !rformulas.containsKey(k))) {
                todo.add(k);
            }
        }
        // All targets are marked pending before any is computed, so a target that another target
        // reads is recomputed first, whatever the order of the set.
        pending.addAll(todo);
        todo.forEach(this::cell);
        return data;
    }

    /** 试算一个公式：success、data(结果)、logs(引用取值与错误) */
    public Map<String, Object> previewFormula(String formula) {
        Map<String, Object> result = new HashMap<>(4);
        // A non-null logs list turns on reference logging in ref, and it is cleared afterwards so
        // later evaluations log nothing. No cell key is given, so seq fails here as an unknown
        // function.
        logs = new ArrayList<>();
        try {
            result.put("data", text(eval(formula, null)));
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            logs.add(e.getMessage());
            result.put("success", Boolean.FALSE);
        }
        result.put("logs", logs);
        logs = null;
        return result;
    }
}
