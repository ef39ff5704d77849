package kd.bos.form.events;

/** Host stand-in (Kingdee Cosmic platform): listens to the filter setting of a list. */
public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
