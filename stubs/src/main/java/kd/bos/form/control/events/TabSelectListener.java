package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to tab selection. */
public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
