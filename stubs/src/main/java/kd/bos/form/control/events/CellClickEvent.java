package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): a click on a cell of a grid. */
public class CellClickEvent extends EventObject {
    private final String fieldKey;
    private final int row;

    public CellClickEvent(Object source, String fieldKey, int row) {
        super(source);
        this.fieldKey = fieldKey;
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public int getRow() {
        return row;
    }
}
