package kd.bos.form;

/** Host stand-in (Kingdee Cosmic platform): the button a user pressed in a message box. */
public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2), Retry(4);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
