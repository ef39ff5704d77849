package kd.bos.form.field.events;

/** Host stand-in (Kingdee Cosmic platform): listens before a base-data selection list opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
