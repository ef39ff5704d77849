package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.FormView;
import host.Orm;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Host stand-in (Kingdee Cosmic platform): an open list of an entity (the bill form id). Before binding it sets up
 * the filter container (a column per header field; references as "ref.id" and "ref.name") and the list columns
 * (header fields, references as "ref.name"), then queries: the filters of the show parameter and of the list grid,
 * those of the last search, and what setFilter adds, through the data provider; each shown cell goes through
 * packageData. Scenario events: {"select": [pks]}, {"hyperLink": field, "row": i} (a list row), {"search": values}.
 */
public class ListView extends FormView implements IListView {
    private static final String BILL_LIST = "billlistap";
    private static final String FILTER_CONTAINER = "filtercontainerap";
    private List<IListColumn> columns = new ArrayList<>();
    private final List<QFilter> searchFilters = new ArrayList<>();

    public ListView(FormShowParameter parameter, List<IFormPlugin> plugins) {
        super(asList(parameter), plugins);
    }

    /**
     * Whether a form opens as a list: shown with list parameters, or (not shown as a bill with bill parameters) one of
     * its plug-ins is a list plug-in.
     */
    public static boolean isList(FormShowParameter parameter, List<IFormPlugin> plugins) {
        if (parameter instanceof ListShowParameter || parameter instanceof BillShowParameter) {
            return parameter instanceof ListShowParameter;
        }
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                return true;
            }
        }
        return false;
    }

    /** List parameters for a form opened as a list; its entity: custom param "billFormId", else the form id. */
    private static ListShowParameter asList(FormShowParameter p) {
        if (p instanceof ListShowParameter) {
            return (ListShowParameter) p;
        }
        ListShowParameter l = new ListShowParameter();
        l.setFormId(p.getFormId());
        l.setCaption(p.getCaption());
        l.setParentPageId(p.getParentPageId());
        l.setParentFormId(p.getParentFormId());
        l.setStatus(p.getStatus());
        l.setOpenStyle(p.getOpenStyle());
        l.setCloseCallBack(p.getCloseCallBack());
        l.setCustomParams(p.getCustomParams());
        Object bill = p.getCustomParam("billFormId");
        l.setBillFormId(bill != null ? bill.toString() : p.getFormId());
        return l;
    }

    @Override
    protected FormViewPluginProxy createPluginProxy(List<IFormPlugin> plugins) {
        return new ListViewPluginProxy(plugins);
    }

    @Override
    public String getBillFormId() {
        String bill = ((ListShowParameter) parameter).getBillFormId();
        return bill != null ? bill : parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList().getSelectedRows();
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow r : getSelectedRows()) {
            Long id = r.getMainOrgId() == null ? null : Orm.toLong(r.getMainOrgId());
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Selects list rows by pk. */
    public void select(List<Object> pks) {
        billList().select(pks);
    }

    private BillList billList() {
        return getControl(BILL_LIST);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected void bindData() {
        BillList list = billList();
        List<String> filterFields = new ArrayList<>();
        List<IListColumn> cols = new ArrayList<>();
        for (IDataEntityProperty p : list.getEntityType().getProperties()) {
            if (p instanceof BasedataProp) {
                filterFields.addAll(Arrays.asList(p.getName() + ".id", p.getName() + ".name"));
                cols.add(new ListColumn(p.getName() + ".name"));
            } else if (!(p instanceof EntryProp)) {
                filterFields.add(p.getName());
                cols.add(new ListColumn(p.getName()));
            }
        }
        FilterContainer fc = getControl(FILTER_CONTAINER);
        fc.init(filterFields, e -> fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(e))));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(list, cols);
        for (CreateListColumnsListener l : list.listeners(CreateListColumnsListener.class)) {
            l.beforeCreateListColumns(args);
        }
        ((ListViewPluginProxy) getService(FormViewPluginProxy.class)).fireBeforeCreateListColumns(args);
        columns = args.getListColumns();
        listen();
        loadRows();
        Object[] pks = ((ListShowParameter) parameter).getSelectedRows();
        if (pks != null) {
            select(Arrays.asList(pks));
        }
        super.bindData();
    }

    /** The list plug-ins hear the list's setFilter. */
    @Override
    protected void listen() {
        fireList(billList()::addSetFilterListener);
    }

    /** Runs the list's query and shows its rows (see the class comment). */
    public void loadRows() {
        BillList list = billList();
        ListShowParameter lp = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().allFilters());
        filters.addAll(list.getFilterParameter().allFilters());
        filters.addAll(searchFilters);
        String orderBy = lp.getListFilterParameter().getOrderBy();
        SetFilterEvent e = new SetFilterEvent(list, filters, orderBy != null ? orderBy : list.getFilterParameter().getOrderBy());
        for (SetFilterListener l : list.listeners(SetFilterListener.class)) {
            l.setFilter(e);
        }
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        all.removeIf(Objects::isNull);
        BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs(list);
        fireList(p -> p.beforeCreateListDataProvider(a));
        ListDataProvider provider = a.getListDataProvider() != null ? a.getListDataProvider() : new ListDataProvider();
        provider.setQueryBuilder(new QueryBuilder(list.getEntityType(), all.toArray(new QFilter[0]), e.getOrderBy()));
        List<DynamicObject> rows = provider.getData(0, -1);
        List<Map<String, Object>> shown = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row.getPkValue());
            for (IListColumn c : columns) {
                if (c != null) {
                    String key = c instanceof ListColumn && ((ListColumn) c).getKey() != null ? ((ListColumn) c).getKey()
                            : c.getListFieldKey();
                    PackageDataEvent pe = new PackageDataEvent(new ColumnDesc(key), row, i, Orm.path(row, c.getListFieldKey()));
                    fireList(p -> p.packageData(pe));
                    m.put(key, pe.getFormatValue());
                }
            }
            shown.add(m);
        }
        list.setRows(rows, shown);
    }

    /** Refreshing a list runs its query again. */
    @Override
    public void refresh() {
        billList().refresh();
    }

    /** Runs a scenario event; a list also takes {"search": {group: [{"FieldName": [..], "Value": [..]}]}}. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void handle(JSONObject e) {
        if (e.containsKey("search")) {
            FilterContainer fc = getControl(FILTER_CONTAINER);
            SearchClickEvent evt = new SearchClickEvent(fc, (Map) e.getJSONObject("search"));
            fc.search(evt, s -> fireList(p -> p.filterContainerSearchClick(new FilterContainerSearchClickArgs(s))));
            searchFilters.clear();
            for (List<Map<String, List<Object>>> group : evt.getFilterValues().values()) {
                searchFilters.addAll(evt.getFilterModel().getCommonFilterParameter(group).getQFilters());
            }
            billList().refresh();
        } else {
            super.handle(e);
        }
    }

    /** Selects list rows by pk (entry rows when an entry is named). */
    @Override
    protected void select(JSONArray rows, String entry) {
        if (entry != null) {
            super.select(rows, entry);
        } else {
            select(rows.toJavaList(Object.class));
        }
    }

    /**
     * A hyperlink click on a list row: the row becomes current, billListHyperLinkClick is told and, unless
     * cancelled, the row's bill is shown.
     */
    @Override
    protected void hyperLink(String field, int row) {
        BillList list = billList();
        ListSelectedRow current = list.setCurrentRow(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, field, row, current));
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(current.getPrimaryKeyValue());
            bill.setStatus(OperationStatus.EDIT);
            showForm(bill);
        }
    }

    /** An operation on a list works on the selected rows' records. */
    @Override
    protected DynamicObject[] operationData() {
        return BusinessDataServiceHelper.load(getSelectedRows().getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType(getBillFormId()));
    }

    /** A do-nothing operation on a list succeeds for the selected rows. */
    @Override
    protected List<Object> dataIds() {
        return new ArrayList<>(Arrays.asList(getSelectedRows().getPrimaryKeyValues()));
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }
}
