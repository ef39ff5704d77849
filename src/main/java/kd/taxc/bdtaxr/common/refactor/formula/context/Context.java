/*
 * Base for formula evaluation. Subclasses fill data, param and businessParam; eval then hands a
 * formula to a fresh recursive-descent Parser, whose reference lookups go back through ref and the
 * overridable cell. Values travel as BigDecimal, Boolean or String: num, text and truth convert
 * between them, and format rounds by field type. Errors surface as runtime exceptions, which
 * subclasses catch per cell or per formula into errorInfo.
 */
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

/**
 * 公式计算上下文：参数、业务参数、单元格数据和公式求值。
 * <p>公式语法：{Q[表#行号#字段]} 单元格值，{P[键]} 参数(取数)值，{C[文本]} 常量，'#键' 参数值，
 * 数字、'文本'，+ - * / %，&gt; &gt;= &lt; &lt;= == != &lt;&gt;，&amp;&amp; || !，括号，
 * 函数 sum(值,...) 合计、seq(起始行) 当前动态行序号、if(条件,真值,假值) 条件取值（只算取到的一支）；
 * {[DynRowCustomFormula]类名} 为外部插件公式。
 * 逻辑结果写作 1/0。</p>
 */
public abstract class Context {
    /**
     * Params are checked before businessParam when a P reference is resolved.
     */
    protected Map<String, Object> param = new HashMap<>(16);
    protected Map<String, Object> businessParam = new HashMap<>(16);
    /**
     * Cell key to text value; subclasses write formula results back here.
     */
    protected Map<String, String> data = new HashMap<>(16);
    protected Map<String, String> errorInfo = new HashMap<>(16);
    /** 求值时记下的引用取值，供预览日志 */
    protected List<String> logs;

    public Map<String, Object> getParam() {
        return param;
    }

    public Map<String, Object> getBusinessParam() {
        return businessParam;
    }

    public Map<String, String> getErrorInfo() {
        return errorInfo;
    }

    /** 单元格当前值，子类可按需先计算 */
    protected String cell(String key) {
        return data.get(key);
    }

    protected Object ref(String type, String key) {
        Object v;
        if ("Q".equals(type)) {
            v = cell(key);
        } else if ("P".equals(type)) {
            // containsKey is used rather than a null test, so a param present with a null value
            // wins over businessParam; a key in neither map falls back to the cell.
            v = param.containsKey(key) ? param.get(key) : businessParam.containsKey(key) ? businessParam.get(key) : cell(key);
        } else if ("C".equals(type)) {
            // A C reference yields the key text itself.
            v = key;
        } else {
            throw new IllegalArgumentException("Unsupported reference {" + type + "[" + key + "]}");
        }
        if (logs != null) {
            logs.add("{" + type + "[" + key + "]} = " + v);
        }
        return v;
    }

    /** 计算公式，cellKey 为公式所在单元格(seq 用) */
    public Object eval(String formula, String cellKey) {
        // A new Parser per call keeps the position state separate when a cell read starts a nested
        // evaluation in the middle of a parse.
        return new Parser(formula, cellKey).parse();
    }

    /** 值的文本形式：数值去尾零，逻辑值 1/0 */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            // 1200 strips to 1.2E+3 with a negative scale, so setScale(0) restores 1200; 2.50
            // becomes 2.5.
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v.toString();
    }

    /** 按字段类型整理值：数值去千分位并按精度(默认 2)四舍五入，整数取整，日期取 yyyy-MM-dd */
    public static String format(String value, EntityField field) {
        if (value == null || field == null || field.getFieldType() == null) {
            return value;
        }
        String type = field.getFieldType();
        try {
            if ("Decimal".equalsIgnoreCase(type) || "Integer".equalsIgnoreCase(type) || "Long".equalsIgnoreCase(type)) {
                // Decimal uses the field scale, or 2 when that scale is not positive; Integer and
                // Long round to 0 places. Example: 1,234.565 as Decimal with scale 2 gives
                // 1234.57.
                int scale = "Decimal".equalsIgnoreCase(type) ? (field.getScale() > 0 ? field.getScale() : 2) : 0;
                return num(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
            }
            if ("Date".equalsIgnoreCase(type) && !value.trim().isEmpty()) {
                return DateUtils.format(DateUtils.stringToDate(value.trim()), "yyyy-MM-dd");
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    public static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Null and blank count as zero, and thousands commas are dropped; any other non-numeric
        // text throws NumberFormatException.
        String s = v == null ? "" : v.toString().replace(",", "").trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (s.endsWith("%")) {
            // A percent suffix divides by 100: 12.5% gives 0.125.
            return new BigDecimal(s.substring(0, s.length() - 1).trim()).movePointLeft(2);
        }
        return new BigDecimal(s);
    }

    public static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = text(v).trim();
        if (s.isEmpty() || "false".equalsIgnoreCase(s)) {
            return false;
        }
        // Numeric text is true when it is non-zero, so 0.00 is false; non-numeric text such as abc
        // is true.
        return !isNum(s) || num(s).signum() != 0;
    }

    private static boolean isNum(Object v) {
        // Null, BigDecimal and Boolean count as numeric because num converts them without error.
        if (v instanceof BigDecimal || v instanceof Boolean || v == null) {
            return true;
        }
        try {
            num(v);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 递归下降求值 */
    private class Parser {
        private final String s;
        private final String cellKey;
        private int pos;
        /** 大于 0 时在 if 未取到的一支中：只解析，不做会出错的运算 */
        private int skipped;

        /**
         * Non-static inner class, so lookups reach the enclosing context and a subclass's cell
         * override is used; a null formula is treated as empty.
         */
        Parser(String s, String cellKey) {
            this.s = s == null ? "" : s;
            this.cellKey = cellKey;
        }

        Object parse() {
            if (s.trim().isEmpty()) {
                // A blank formula yields empty text instead of an error.
                return "";
            }
            Object v = or();
            skip();
            // Leftover text after the top-level expression is an error; for example, a chained 1 <
            // 2 < 3 stops after the first comparison and fails on the rest.
            if (pos < s.length()) {
                throw new IllegalArgumentException("Unexpected '" + s.substring(pos) + "' in formula " + s);
            }
            return v;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(String op) {
            skip();
            if (s.startsWith(op, pos)) {
                pos += op.length();
                return true;
            }
            return false;
        }

        /**
         * Precedence from low to high: ||, &&, one comparison, + and -, *, / and %, unary,
         * primary. Both sides of || and && are always evaluated, and the result is a Boolean.
         */
        private Object or() {
            Object v = and();
            while (eat("||")) {
                Object r = and();
                v = truth(v) || truth(r);
            }
            return v;
        }

        private Object and() {
            Object v = cmp();
            while (eat("&&")) {
                Object r = cmp();
                v = truth(v) && truth(r);
            }
            return v;
        }

        private Object cmp() {
            Object v = add();
            // Longer operators are tried first, so >= is not read as > followed by =; a single =
            // also tests equality.
            for (String op : new String[]{">=", "<=", "==", "!=", "<>", ">", "<", "="}) {
                if (eat(op)) {
                    Object r = add();
                    // The comparison is numeric when both sides convert and is a string compareTo
                    // otherwise: 10 > 9 is true, but '10a' > 9 is false because 10a sorts before 9
                    // as text.
                    int c = isNum(v) && isNum(r) ? num(v).compareTo(num(r)) : text(v).compareTo(text(r));
                    switch (op) {
                        case ">=": return c >= 0;
                        case "<=": return c <= 0;
                        case ">": return c > 0;
                        case "<": return c < 0;
                        case "!=": case "<>": return c != 0;
                        default: return c == 0;
                    }
                }
            }
            return v;
        }

        private Object add() {
            Object v = mul();
            while (true) {
                if (eat("+")) {
                    v = num(v).add(num(mul()));
                } else if (eat("-")) {
                    v = num(v).subtract(num(mul()));
                } else {
                    return v;
                }
            }
        }

        private Object mul() {
            Object v = unary();
            while (true) {
                if (eat("*")) {
                    v = num(v).multiply(num(unary()));
                } else if (eat("/")) {
                    BigDecimal r = num(unary());
                    // Quotients keep 10 decimal places, HALF_UP. Inside an untaken if branch,
                    // division and remainder are skipped, so if({Q[x]}==0, 0, 1/{Q[x]}) with x = 0
                    // gives 0 instead of failing.
                    v = skipped > 0 ? r : num(v).divide(r, 10, RoundingMode.HALF_UP);
                } else if (eat("%")) {
                    BigDecimal r = num(unary());
                    v = skipped > 0 ? r : num(v).remainder(r);
                } else {
                    return v;
                }
            }
        }

        private Object unary() {
            if (eat("!")) {
                return !truth(unary());
            }
            if (eat("-")) {
                return num(unary()).negate();
            }
            if (eat("+")) {
                return num(unary());
            }
            return primary();
        }

        private Object primary() {
            skip();
            if (pos >= s.length()) {
                throw new IllegalArgumentException("Incomplete formula " + s);
            }
            char c = s.charAt(pos);
            if (c == '(') {
                pos++;
                Object v = or();
                expect(")");
                return v;
            }
            if (c == '{') {
                return reference();
            }
            if (c == '\'' || c == '"') {
                // Quoted text runs to the next matching quote, with no escapes; text starting with
                // # is a P lookup, so '#rate' reads the param rate.
                int end = s.indexOf(c, pos + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("Unclosed text in formula " + s);
                }
                String t = s.substring(pos + 1, end);
                pos = end + 1;
                return t.startsWith("#") ? ref("P", t.substring(1)) : t;
            }
            int start = pos;
            // Only digits and dots are accepted, so .5 parses but 1.2.3 throws
            // NumberFormatException.
            if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(s.substring(start, pos));
            }
            while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos))) {
                pos++;
            }
            // Function names are lower-cased, so SUM and sum are the same; a name must be followed
            // by (.
            String name = s.substring(start, pos).toLowerCase();
            if (name.isEmpty() || !eat("(")) {
                throw new IllegalArgumentException("Unexpected '" + s.substring(start) + "' in formula " + s);
            }
            // Both branches are parsed to move past them, but only the taken branch's value is
            // returned, and division in the untaken one is skipped; references in the untaken
            // branch are still read.
            if ("if".equals(name)) {
                boolean cond = truth(or());
                expect(",");
                Object yes = branch(cond);
                expect(",");
                Object no = branch(!cond);
                expect(")");
                return cond ? yes : no;
            }
            List<Object> args = new ArrayList<>();
            // An empty argument list is allowed, so sum() is 0.
            if (!eat(")")) {
                do {
                    args.add(or());
                } while (eat(","));
                expect(")");
            }
            return call(name, args);
        }

        /** if 的一支：取到的求值，未取到的只解析 */
        private Object branch(boolean taken) {
            // A counter rather than a flag, so nested untaken branches are restored correctly in
            // finally.
            if (!taken) {
                skipped++;
            }
            try {
                return or();
            } finally {
                if (!taken) {
                    skipped--;
                }
            }
        }

        private Object reference() {
            int end = s.indexOf('}', pos);
            // Plugin formulas of the form {[...]...} are rejected with IllegalStateException.
            if (s.startsWith("{[", pos) && end > 0) {
                throw new IllegalStateException("Custom formula plugin unavailable: " + s.substring(pos, end + 1));
            }
            Matcher m = ParseUtils.REF.matcher(s);
            // The REF pattern must match right at the current position; group 1 is taken as the
            // reference type and group 2 as the key.
            if (!m.find(pos) || m.start() != pos) {
                throw new IllegalArgumentException("Bad reference in formula " + s);
            }
            pos = m.end();
            return ref(m.group(1), m.group(2));
        }

        private void expect(String t) {
            if (!eat(t)) {
                throw new IllegalArgumentException("Missing '" + t + "' in formula " + s);
            }
        }

        private Object call(String name, List<Object> args) {
            if ("sum".equals(name)) {
                BigDecimal sum = BigDecimal.ZERO;
                for (Object a : args) {
                    sum = sum.add(num(a));
                }
                return sum;
            }
            // With the cell key t#5#f, seq(3) gives 5 - 3 + 1 = 3. seq needs exactly one argument
            // and a cell key; otherwise it falls through to the unknown-function error.
            if ("seq".equals(name) && args.size() == 1 && cellKey != null) {
                // 动态行序号：当前行号 - 起始行 + 1
                String[] split = cellKey.split("#");
                return new BigDecimal(split[1]).subtract(num(args.get(0))).add(BigDecimal.ONE);
            }
            throw new IllegalArgumentException("Unknown function " + name + " in formula " + s);
        }
    }
}
