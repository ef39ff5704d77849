package kd.bos.mvc.list;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Host stand-in (Kingdee Cosmic platform): runs a list's query for a page of rows; plug-ins may give their own. */
public class ListDataProvider {
    private QueryBuilder queryBuilder;
    private int start;
    private int limit = -1;

    public QueryBuilder getQueryBuilder() {
        return queryBuilder;
    }

    public void setQueryBuilder(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /** Sets up the page to read (limit -1: all rows); subclasses may change the query here. */
    protected void initContext(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    /** The rows of a page: the stored records of the entity that pass the filters, in the order asked. */
    public List<DynamicObject> getData(int start, int limit) {
        initContext(start, limit);
        DynamicObject[] all = BusinessDataServiceHelper.load(queryBuilder.getEntityType().getName(), "",
                queryBuilder.getFilters(), queryBuilder.getOrderBys());
        int from = Math.min(this.start, all.length);
        int to = this.limit < 0 ? all.length : Math.min(all.length, from + this.limit);
        return Arrays.asList(all).subList(from, to);
    }
}
