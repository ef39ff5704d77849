package kd.bos.form.field;

import kd.bos.form.control.Control;

/** Host stand-in (Kingdee Cosmic platform): the editor of a field. */
public class FieldEdit extends Control {
    public String getFieldKey() {
        return getKey();
    }
}
