package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/** Host stand-in (Kingdee Cosmic platform): told after rows were added to an entry; the source is the model. */
public class AfterAddRowEventArgs extends EventObject {
    private final EntryProp entryProp;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp) {
        super(source);
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
