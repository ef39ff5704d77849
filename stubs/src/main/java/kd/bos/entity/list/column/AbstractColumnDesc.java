package kd.bos.entity.list.column;

/** Host stand-in (Kingdee Cosmic platform): how a list column shows its field; the source of packageData. */
public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
