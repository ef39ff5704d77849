package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): told before a click is handled; the source is the control. */
public class BeforeClickEvent extends EventObject {
    private boolean cancel;

    public BeforeClickEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
