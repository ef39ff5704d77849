package kd.bos.list.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): an item (param = its value) or all items (param null) removed. */
public class F7SelectedListRemoveEvent extends EventObject {
    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}
