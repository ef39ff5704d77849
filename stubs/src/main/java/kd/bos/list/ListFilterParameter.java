package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/** Host stand-in (Kingdee Cosmic platform): the filters and order a list form opens with. */
public class ListFilterParameter extends FilterParameter {
    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        setQFilters(qFilters == null ? null : new ArrayList<>(qFilters));
        setOrderBy(orderBy);
    }
}
