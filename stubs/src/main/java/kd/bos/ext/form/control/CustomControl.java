package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

/** Host stand-in (Kingdee Cosmic platform): a custom (client-drawn) control; the data sent to it is recorded. */
public class CustomControl extends Control {
    public void setData(Object data) {
        record("data", data);
    }
}
