package kd.bos.form.field;

/**
 * Host stand-in (Kingdee Cosmic platform): a large text field editor; its full text is kept in the tag field (key +
 * "_tag").
 */
public class LargeTextEdit extends TextEdit {
    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
