package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in (Kingdee Cosmic platform): a search in a filter container. Filter values: group ("commonfilter",
 * "customfilter", ...) -> rows {"FieldName": [field], "Value": [values]}.
 */
public class SearchClickEvent extends EventObject {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public SearchClickEvent(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }

    public FilterModel getFilterModel() {
        return new FilterModel();
    }

    /** Turns filter rows into QFilters: one value is "=", two values a range (>= first, nested <= second). */
    public static class FilterModel {
        public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> rows) {
            FilterParameter p = new FilterParameter();
            if (rows == null) {
                return p;
            }
            for (Map<String, List<Object>> row : rows) {
                List<Object> fields = row.get("FieldName");
                List<Object> values = row.get("Value");
                if (fields == null || fields.isEmpty() || values == null || values.isEmpty()) {
                    continue;
                }
                String field = String.valueOf(fields.get(0));
                QFilter f = values.size() == 1 ? new QFilter(field, "=", values.get(0))
                        : new QFilter(field, ">=", values.get(0)).and(new QFilter(field, "<=", values.get(1)));
                p.getQFilters().add(f);
            }
            return p;
        }
    }
}
