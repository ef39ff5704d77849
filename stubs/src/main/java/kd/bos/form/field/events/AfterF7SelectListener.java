package kd.bos.form.field.events;

/** Host stand-in (Kingdee Cosmic platform): listens after a value was picked from a selection list. */
public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent evt);
}
