package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

/** Host stand-in (Kingdee Cosmic platform): an entry shown as cards. */
public class CardEntry extends EntryGrid {
    public void addSelectRowsListener(SelectRowsEventListener listener) {
        addListener(listener);
    }

    public void selectCard(int row) {
        selectRows(new int[]{row}, row);
    }

    /** Tells the select-rows listeners that the selection changed. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        SelectRowsEvent evt = new SelectRowsEvent(this, newRows, oldRows == null ? new ArrayList<>() : oldRows);
        for (SelectRowsEventListener l : listeners(SelectRowsEventListener.class)) {
            l.selectRowsChange(evt);
        }
    }
}
