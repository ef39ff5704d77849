package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import host.Orm;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in (Kingdee Cosmic platform): the grid of a list: its filter, the rows its last query gave, the selected
 * rows and the current one. Its entity is the list view's, or for a list embedded in a form the one declared.
 */
public class BillList extends Control {
    private final FilterParameter filterParameter = new FilterParameter();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private List<DynamicObject> rows = new ArrayList<>();
    private int refreshed;
    private String billFormId;

    public String getBillFormId() {
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : billFormId;
    }

    /** The entity of a list embedded in a form (form metadata). */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getEntityId() {
        return getBillFormId();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilter(QFilter filter) {
        filterParameter.setFilter(filter);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        addListener(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        addListener(listener);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection(selected);
    }

    /** The current row: the one last clicked, else the last selected one. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current != null ? current : selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    public void clearSelection() {
        selected.clear();
        current = null;
        record("selected", new ArrayList<>());
    }

    /**
     * Counts the refresh and runs the list's query again: a list view's, or an embedded list's (its filter and what
     * its set-filter listeners add; rows shown as records).
     */
    public void refresh() {
        record("refreshed", ++refreshed);
        if (getView() instanceof ListView) {
            ((ListView) getView()).loadRows();
        } else if (billFormId != null) {
            SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(filterParameter.allFilters()),
                    filterParameter.getOrderBy());
            for (SetFilterListener l : listeners(SetFilterListener.class)) {
                l.setFilter(e);
            }
            List<QFilter> all = new ArrayList<>(e.getQFilters());
            all.addAll(e.getCustomQFilters());
            all.removeIf(Objects::isNull);
            List<DynamicObject> found = Orm.load(billFormId, all.toArray(new QFilter[0]), e.getOrderBy(), -1);
            List<Map<String, Object>> shown = new ArrayList<>();
            found.forEach(o -> shown.add(Store.toMap(o)));
            setRows(found, shown);
        }
    }

    /** The rows of the last query (host side). */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Takes the rows of a query and the values shown for them (host side). */
    public void setRows(List<DynamicObject> rows, List<Map<String, Object>> shown) {
        this.rows = new ArrayList<>(rows);
        record("rows", shown);
    }

    /** Selects rows by pk: rows of the last query, else records of the list's entity (host side). */
    public void select(List<Object> pks) {
        selected.clear();
        current = null;
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = null;
            for (DynamicObject r : rows) {
                o = o == null && Objects.equals(Orm.key(r.getPkValue()), Orm.key(pk)) ? r : o;
            }
            if (o == null && getBillFormId() != null) {
                o = BusinessDataServiceHelper.loadSingle(pk, getBillFormId());
            }
            ListSelectedRow row = rowOf(o, pk);
            selected.add(row);
            ids.add(row.getPrimaryKeyValue());
        }
        record("selected", ids);
    }

    /** Makes a row of the last query the current one (host side). */
    public ListSelectedRow setCurrentRow(int row) {
        if (row < 0 || row >= rows.size()) {
            throw new IllegalArgumentException("the list has no row " + row);
        }
        current = rowOf(rows.get(row), null);
        return current;
    }

    private static ListSelectedRow rowOf(DynamicObject o, Object pk) {
        if (o == null) {
            return new ListSelectedRow(Orm.key(pk));
        }
        Object number = Orm.path(o, "number");
        number = number != null ? number : Orm.path(o, "billno");
        Object name = Orm.path(o, "name");
        Object org = null;
        for (String f : new String[]{"org.id", "createorg.id", "useorg.id"}) {
            org = org != null ? org : Orm.path(o, f);
        }
        return new ListSelectedRow(o.getPkValue(), Orm.toStr(number), Orm.toStr(name), org);
    }
}
