package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to list box clicks. */
public interface ListboxClickListener {
    void listboxClick(ListboxEvent evt);
}
