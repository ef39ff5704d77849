package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * Host stand-in (Kingdee Cosmic platform): told after a value was picked from a selection list; the source is the
 * field.
 */
public class AfterF7SelectEvent extends EventObject {
    private final Object selectedValue;

    public AfterF7SelectEvent(Object source, Object selectedValue) {
        super(source);
        this.selectedValue = selectedValue;
    }

    public Object getSelectedValue() {
        return selectedValue;
    }
}
