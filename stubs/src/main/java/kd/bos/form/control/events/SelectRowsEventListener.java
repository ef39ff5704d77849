package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to row selection changes. */
public interface SelectRowsEventListener {
    void selectRowsChange(SelectRowsEvent evt);
}
