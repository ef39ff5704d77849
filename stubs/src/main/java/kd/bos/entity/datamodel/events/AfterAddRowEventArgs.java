package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/** Host stand-in (Kingdee Cosmic platform): told after rows were added to an entry; the source is the model. */
public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;
    private final int insertRow;
    private final int count;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, int insertRow, int count) {
        super(source);
        this.entryProp = entryProp;
        this.insertRow = insertRow;
        this.count = count;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    }

    public int getCount() {
        return count;
    }
}
