package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to searches in a filter container. */
public interface SearchClickListener {
    void search(SearchClickEvent evt);
}
