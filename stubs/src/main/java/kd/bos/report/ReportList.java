package kd.bos.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Orm;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/** Host stand-in (Kingdee Cosmic platform): the grid of a report: its rows, selected rows and hyperlink listeners. */
public class ReportList extends Control {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final EntryState entryState = new EntryState();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public IReportListModel getReportModel() {
        return rows::get;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /**
     * Runs the report's query (no report data plug-in here): beforeQuery, then the records of the report's entity that
     * the query's filters select; each shown cell goes through packageData.
     */
    public void query(List<AbstractReportFormPlugin> plugins, String entity) {
        ReportQueryParam param = new ReportQueryParam();
        plugins.forEach(p -> p.beforeQuery(param));
        rows.clear();
        rows.addAll(Orm.load(entity, param.getFilter().getQFilters().toArray(new QFilter[0]), null, -1));
        List<Map<String, Object>> shown = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : rows.get(i).getDynamicObjectType().getProperties()) {
                Object v = rows.get(i).get(p.getName());
                if (!(p instanceof EntryProp)) {
                    PackageDataEvent e = new PackageDataEvent(new ReportColumn(p.getName()), rows.get(i), i,
                            v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    plugins.forEach(pl -> pl.packageData(e));
                    m.put(p.getName(), e.getFormatValue());
                }
            }
            shown.add(m);
        }
        record("rows", shown);
    }

    /** Selects report rows (by index). */
    public void select(List<Integer> selected) {
        entryState.selectedRows = selected.stream().mapToInt(Integer::intValue).toArray();
        record("selected", selected);
    }

    /** The selected rows of the report grid. */
    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
