package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

/** Host stand-in (Kingdee Cosmic platform): base of grids: the row listeners, the focused and selected rows. */
public abstract class AbstractGrid extends Control {
    private final EntryState entryState = new EntryState();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        entryState.focusRow = focusRow;
        List<Integer> list = new ArrayList<>();
        for (int r : selectRows) {
            list.add(r);
        }
        record("selectRows", list);
        if (getView() != null && getKey() != null) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    /** The focused row of a grid. */
    public static class EntryState {
        private int focusRow = -1;

        public int getFocusRow() {
            return focusRow;
        }
    }
}
