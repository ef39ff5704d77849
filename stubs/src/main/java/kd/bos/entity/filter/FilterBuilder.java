package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/**
 * Host stand-in (Kingdee Cosmic platform): builds a filter grid's condition for an entity: its QFilter (rows joined
 * by and/or, brackets kept; "equals" (67) with several values picked is "in") and its text: per row brackets, the
 * field's caption, the compare type's name and the values joined by ";", rows joined by AND/OR.
 */
public class FilterBuilder {
    /** Compare type code -> {name in the text, QFilter compare, like pattern}. */
    private static final Map<String, String[]> COMPARES = new HashMap<>();

    static {
        String[][] types = {{"67", " 等于", "="}, {"105", " 等于", "="}, {"83", " 不等于", "!="}, {"17", " 在……中", "in"},
            {"34", " 不在……中", "not in"}, {"59", " 包含", "like", "%v%"}, {"58", " 不包含", "not like", "%v%"},
            {"60", " 以……开始", "like", "v%"}, {"211", " 以……结束", "like", "%v"}};
        for (String[] t : types) {
            COMPARES.put(t[0], t);
        }
    }

    private final MainEntityType type;
    private final FilterCondition condition;
    private UserService userService;
    private TimeService timeService;
    private FilterObject filterObject;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /** Builds the QFilter and the text; values are taken as entered (no variables are replaced). */
    public void buildFilter(boolean replaceVariables) {
        Map<String, String> captions = new HashMap<>();
        for (Map<String, Object> c : new EntityTypeUtil().getFilterColumns(type)) {
            captions.put((String) c.get("fieldName"), (String) c.get("fieldCaption"));
        }
        StringBuilder sb = new StringBuilder();
        Deque<Object[]> frames = new ArrayDeque<>();
        QFilter acc = null;
        String logic = null;
        for (SimpleFilterRow r : condition.getFilterRow()) {
            String[] t = COMPARES.get(r.getCompareType());
            if (t == null) {
                throw new IllegalArgumentException("unknown compare type " + r.getCompareType() + " of " + r.getFieldName());
            }
            String left = r.getLeftBracket() == null ? "" : r.getLeftBracket();
            String right = r.getRightBracket() == null ? "" : r.getRightBracket();
            List<Object> values = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            for (FilterValue v : r.getValue()) {
                values.add(v.getValue());
                text.append(text.length() == 0 ? "" : ";").append(v.getValue());
            }
            sb.append(logic == null ? "" : "1".equals(logic) ? " OR " : " AND ").append(left)
                .append(captions.getOrDefault(r.getFieldName(), r.getFieldName())).append(t[1]).append(' ')
                .append(text).append(right);
            for (long i = left.chars().filter(ch -> ch == '(').count(); i > 0; i--) {
                frames.push(new Object[]{acc, logic});
                acc = null;
                logic = null;
            }
            boolean list = t[2].endsWith("in") || "67".equals(t[0]) && values.size() > 1;
            Object value = list ? values : values.isEmpty() ? null : values.get(0);
            if (t.length > 3) {
                value = t[3].replace("v", String.valueOf(value));
            }
            acc = join(acc, logic, new QFilter(r.getFieldName(), list && "=".equals(t[2]) ? "in" : t[2], value));
            for (long i = right.chars().filter(ch -> ch == ')').count(); i > 0 && !frames.isEmpty(); i--) {
                Object[] f = frames.pop();
                acc = join((QFilter) f[0], (String) f[1], acc);
            }
            logic = r.getLogic();
        }
        filterObject = new FilterObject(sb.toString());
        qFilter = acc;
    }

    private static QFilter join(QFilter acc, String logic, QFilter f) {
        return acc == null ? f : "1".equals(logic) ? acc.or(f) : acc.and(f);
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
