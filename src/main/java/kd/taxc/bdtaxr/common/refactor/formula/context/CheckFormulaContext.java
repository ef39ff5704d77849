/*
 * Runs check formulas against the stored data and params and returns one message map for each
 * formula that evaluates false. Cells are read as stored, since cell is not overridden here. A
 * formula that throws records its message in errorInfo under its key and adds no item.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 校验公式：公式结果为假时给出一条提示(title、content、jump 定位单元格、items 涉及单元格、rowitems)。
 * 提示语中的 {F[表达式]} 换成表达式的值。
 */
public class CheckFormulaContext extends Context {
    /**
     * Matches {F[expr]}, where expr may hold nested references such as {Q[...]} whose own ] would
     * otherwise end the match.
     */
    private static final Pattern FORMAT = Pattern.compile("\\{F\\[((?:\\{[A-Z]\\[[^\\]]*\\]\\}|[^\\]])*)\\]\\}");
    private Map<String, EntityField> typeMap;

    public List<Map<String, String>> cal(Map<String, String> dataMap, Map<String, ?> paramMap, List<FormulaVo> formulas) {
        return cal(dataMap, paramMap, formulas, null);
    }

    public List<Map<String, String>> cal(Map<String, String> dataMap, Map<String, ?> paramMap, List<FormulaVo> formulas,
                                         Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
        if (dataMap != null) {
            data.putAll(dataMap);
        }
        if (paramMap != null) {
            param.putAll(paramMap);
        }
        List<Map<String, String>> result = new ArrayList<>();
        if (formulas == null) {
            return result;
        }
        for (FormulaVo vo : formulas) {
            try {
                // A blank formula evaluates to empty text, which truth reads as false, so it
                // yields an item.
                if (truth(eval(vo.getFormula(), vo.getFormulaKey()))) {
                    continue;
                }
                Map<String, String> item = new HashMap<>(8);
                item.put("title", vo.getTitle());
                item.put("content", content(vo.getContent(), vo.getFormulaKey()));
                item.put("jump", vo.getFormulaKey());
                // The Q references of the formula, with duplicates dropped in first-seen order,
                // joined with commas; rowitems is always empty.
                item.put("items", String.join(",", new LinkedHashSet<>(ParseUtils.getRefs(vo.getFormula(), "Q"))));
                item.put("rowitems", "");
                result.add(item);
            } catch (RuntimeException e) {
                errorInfo.put(vo.getFormulaKey(), e.getMessage());
            }
        }
        return result;
    }

    private String content(String content, String key) {
        if (content == null) {
            return "";
        }
        Matcher m = FORMAT.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String expr = m.group(1);
            // An error here propagates to the catch in cal, so the whole item is dropped.
            Object v = eval(expr, key);
            List<String> refs = ParseUtils.getRefs(expr, "Q");
            // Field formatting applies only when the placeholder refers to exactly one Q cell: if
            // that field is Decimal with scale 2 and the cell holds 10.5, {F[{Q[t#1#f]}*2]} gives
            // 21.00.
            EntityField field = typeMap == null || refs.size() != 1 ? null : typeMap.get(refs.get(0));
            String text = v instanceof BigDecimal && field != null ? format(text(v), field) : text(v);
            // quoteReplacement keeps any $ and \ in the values literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
