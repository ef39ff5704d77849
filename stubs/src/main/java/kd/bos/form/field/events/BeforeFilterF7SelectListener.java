package kd.bos.form.field.events;

/** Host stand-in (Kingdee Cosmic platform): listens before the selection list of a filter field opens. */
public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
