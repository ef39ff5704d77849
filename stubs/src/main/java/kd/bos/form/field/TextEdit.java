package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

/** Host stand-in (Kingdee Cosmic platform): a text field editor. */
public class TextEdit extends FieldEdit {
    public void addButtonClickListener(ClickListener listener) {
        addListener(listener);
    }
}
