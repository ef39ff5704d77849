package kd.bos.form.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): told before a form closes; may cancel the close. */
public class BeforeClosedEvent extends EventObject {
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
