package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): a tab page was selected. */
public class TabSelectEvent extends EventObject {
    public TabSelectEvent(Object source) {
        super(source);
    }
}
