package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to row clicks of a grid. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
