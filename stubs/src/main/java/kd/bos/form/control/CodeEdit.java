package kd.bos.form.control;

/** Host stand-in (Kingdee Cosmic platform): a code editor. */
public class CodeEdit extends Control {
    public void setText(String text) {
        record("text", text);
    }
}
