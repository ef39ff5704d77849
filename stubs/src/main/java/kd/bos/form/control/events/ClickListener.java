package kd.bos.form.control.events;

import java.util.EventObject;

/** Host stand-in (Kingdee Cosmic platform): listens to clicks on buttons and other controls. */
public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
