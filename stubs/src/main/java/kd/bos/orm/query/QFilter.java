package kd.bos.orm.query;

import host.Orm;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Host stand-in (Kingdee Cosmic platform): a query condition "property cp value" with and/or nests (applied left to
 * right). Evaluated in memory by host.Orm; toString() writes expression text that QFilter.of parses back.
 */
public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** An and/or part of a filter. */
    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The and/or nests; with children, the nests of the nests too. */
    public List<QFilterNest> getNests(boolean withChildren) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (withChildren) {
                list.addAll(n.filter.getNests(true));
            }
        }
        return list;
    }

    /** The parts joined by "and" as separate filters (the whole filter when it has an "or"). */
    public List<QFilter> recombine() {
        List<QFilter> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            if ("OR".equals(n.op)) {
                list.clear();
                list.add(this);
                return list;
            }
        }
        list.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            list.addAll(n.filter.recombine());
        }
        return list;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** A filter from expression text (as toString() writes it; "?" take the params in order). */
    public static QFilter of(String expression, Object... params) {
        return new Parser(expression, params).parse();
    }

    public static QFilter fromSerializedString(String text) {
        return of(text);
    }

    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        String op = cp == null ? "=" : cp.trim();
        String s = property + " " + op;
        String low = op.toLowerCase();
        if (low.endsWith("in")) {
            List<String> items = new ArrayList<>();
            for (Object v : Orm.values(value)) {
                items.add(literal(v));
            }
            s += " (" + String.join(", ", items) + ")";
        } else if (!low.endsWith("null")) {
            s += " " + literal(value);
        }
        for (QFilterNest n : nests) {
            s = "(" + s + " " + n.op + " " + n.filter + ")";
        }
        return s;
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            return literal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).toPlainString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        String s = v instanceof Date ? Orm.format((Date) v) : v instanceof ILocaleString
            ? ((ILocaleString) v).getLocaleValue() : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    /** Reads "a = 1 AND (b IN ('x', 'y') OR c IS NULL)": or/and (and binds first), ( ), = != <> > >= < <=, [not] in, [not] like, is [not] null. */
    private static final class Parser {
        private final String s;
        private final Object[] params;
        private int pos;
        private int param;

        Parser(String s, Object[] params) {
            this.s = s;
            this.params = params;
        }

        QFilter parse() {
            QFilter f = or();
            if (peek() != null) {
                throw new IllegalArgumentException("unexpected '" + peek() + "' in filter: " + s);
            }
            return f;
        }

        private QFilter or() {
            QFilter f = and();
            while (word("or")) {
                f.or(and());
            }
            return f;
        }

        private QFilter and() {
            QFilter f = atom();
            while (word("and")) {
                f.and(atom());
            }
            return f;
        }

        private QFilter atom() {
            if ("(".equals(peek())) {
                next();
                QFilter f = or();
                expect(")");
                return f;
            }
            String left = next();
            if (word("is")) {
                boolean not = word("not");
                if (!word("null")) {
                    throw new IllegalArgumentException("null expected in filter: " + s);
                }
                return new QFilter(left, not ? QCP.is_notnull : QCP.is_null, null);
            }
            boolean not = word("not");
            if (word("in")) {
                expect("(");
                List<Object> list = new ArrayList<>();
                while (!")".equals(peek())) {
                    list.add(value(next()));
                    if (",".equals(peek())) {
                        next();
                    }
                }
                expect(")");
                return new QFilter(left, not ? QCP.not_in : QCP.in, list);
            }
            if (word("like")) {
                return new QFilter(left, not ? "not like" : "like", value(next()));
            }
            String op = next();
            if (op == null || !op.matches("=|!=|<>|>|>=|<|<=")) {
                throw new IllegalArgumentException("compare type expected in filter: " + s);
            }
            return new QFilter(left, op, value(next()));
        }

        private Object value(String t) {
            if (t == null) {
                throw new IllegalArgumentException("value expected in filter: " + s);
            }
            if ("?".equals(t)) {
                return params[param++];
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1).replace("''", "'");
            }
            if (t.matches("-?\\d+")) {
                return Long.valueOf(t);
            }
            if (t.matches("-?\\d*\\.\\d+")) {
                return new BigDecimal(t);
            }
            return "null".equalsIgnoreCase(t) ? null : t;
        }

        private boolean word(String w) {
            if (w.equalsIgnoreCase(peek())) {
                next();
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!t.equals(next())) {
                throw new IllegalArgumentException("'" + t + "' expected in filter: " + s);
            }
        }

        private String peek() {
            int p = pos;
            String t = next();
            pos = p;
            return t;
        }

        private String next() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            if (pos >= s.length()) {
                return null;
            }
            int start = pos;
            char c = s.charAt(pos);
            if (c == '\'') {
                pos++;
                while (pos < s.length()) {
                    if (s.charAt(pos) == '\'' && (pos + 1 >= s.length() || s.charAt(pos + 1) != '\'')) {
                        break;
                    }
                    pos += s.charAt(pos) == '\'' ? 2 : 1;
                }
                pos++;
            } else if ("(),?".indexOf(c) >= 0) {
                pos++;
            } else if ("=!<>".indexOf(c) >= 0) {
                pos++;
                if (pos < s.length() && "=>".indexOf(s.charAt(pos)) >= 0) {
                    pos++;
                }
            } else {
                while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)) && "(),=!<>'".indexOf(s.charAt(pos)) < 0) {
                    pos++;
                }
            }
            return s.substring(start, pos);
        }
    }
}
