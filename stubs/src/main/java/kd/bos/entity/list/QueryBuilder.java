/*
 * Holds a list query's entity and filters, fixed, and its changeable order.
 */
package kd.bos.entity.list;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/** Host stand-in (Kingdee Cosmic platform): the query of a list: its entity, filters and order. */
public class QueryBuilder {
    private final MainEntityType entityType;
    private final QFilter[] filters;
    private String orderBys;

    public QueryBuilder(MainEntityType entityType, QFilter[] filters, String orderBys) {
        this.entityType = entityType;
        this.filters = filters;
        this.orderBys = orderBys;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
