/*
 * Finds references of the form {X[id]} in formula text with one regular expression and splits each
 * into its type letter and identifier. getRefs chains both steps: it lists every reference,
 * re-parses each one, and keeps the identifiers of the requested type.
 */
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公式引用的拆解。引用写作 {类型[标识]}：Q=单元格值(表#行号#字段)，P=参数/取数值，C=常量，F=格式化显示(提示语中)。
 */
public class ParseUtils {
    /** 一个引用，如 {Q[tcvat_ybnsr_jsxm#1#qcye]} */
    public static final Pattern REF = Pattern.compile("\\{([A-Z])\\[([^\\[\\]{}]*)\\]\\}");

    /** 公式中的全部引用(按出现顺序，原样文本) */
    public static List<String> parseformula(String formula) {
        List<String> list = new ArrayList<>();
        if (formula == null) {
            return list;
        }
        Matcher m = REF.matcher(formula);
        while (m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /** 拆开一个引用(中括号)：type -> 类型字母，value -> 括号内的标识 */
    public static Map<String, String> parseFormulaZKH(String cellformula) {
        Map<String, String> map = new HashMap<>(4);
        Matcher m = REF.matcher(cellformula == null ? "" : cellformula);
        // Only the first reference is read; no match leaves the map empty, so getType returns
        // null.
        if (m.find()) {
            map.put("type", m.group(1));
            map.put("value", m.group(2));
        }
        return map;
    }

    public static String getType(Map<String, String> map) {
        return map.get("type");
    }

    public static String getValue(Map<String, String> map) {
        return map.get("value");
    }

    /** 公式中某类引用的标识 */
    public static List<String> getRefs(String formula, String type) {
        List<String> list = new ArrayList<>();
        for (String ref : parseformula(formula)) {
            Map<String, String> map = parseFormulaZKH(ref);
            // Calling equals on the requested type keeps a null parsed type from throwing.
            if (type.equals(getType(map))) {
                list.add(getValue(map));
            }
        }
        return list;
    }
}
