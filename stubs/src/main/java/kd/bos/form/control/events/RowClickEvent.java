package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): a click on a row of a grid; the source is the grid. */
public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() {
        return row;
    }
}
