package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): a click on an item of a list box. */
public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
