package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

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

    /** The selected rows of the report grid. */
    public static class EntryState {
        private int[] selectedRows = new int[0];

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
