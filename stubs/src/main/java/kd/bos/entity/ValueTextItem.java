package kd.bos.entity;

/** Host stand-in (Kingdee Cosmic platform): a value and the text shown for it. */
public class ValueTextItem {
    private final String value;
    private final String text;

    public ValueTextItem(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
