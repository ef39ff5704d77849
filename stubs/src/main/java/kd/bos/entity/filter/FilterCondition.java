package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): the rows of a filter grid. */
public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
