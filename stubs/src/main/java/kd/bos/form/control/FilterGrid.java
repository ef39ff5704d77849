package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** Host stand-in (Kingdee Cosmic platform): a filter grid: its entity, columns and filter condition. */
public class FilterGrid extends Control {
    private final FilterGridState filterGridState = new FilterGridState();
    private String entityNumber;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        record("entityNumber", entityNumber);
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        record("filterColumns", filterColumns);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
        record("filterCondition", filterCondition);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        addListener(listener);
    }

    /** The condition entered in a filter grid. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
