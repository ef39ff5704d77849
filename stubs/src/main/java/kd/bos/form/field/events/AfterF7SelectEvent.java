package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * Host stand-in (Kingdee Cosmic platform): told after a value was picked from a selection list; the source is the
 * field.
 */
public class AfterF7SelectEvent extends EventObject {
    public AfterF7SelectEvent(Object source) {
        super(source);
    }
}
