package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to clicks on toolbar items. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
