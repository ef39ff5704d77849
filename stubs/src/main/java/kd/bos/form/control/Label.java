package kd.bos.form.control;

/** Host stand-in (Kingdee Cosmic platform): a label. */
public class Label extends Control {
    public void setText(String text) {
        record("text", text);
    }
}
