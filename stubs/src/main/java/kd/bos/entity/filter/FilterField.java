package kd.bos.entity.filter;

/** Host stand-in (Kingdee Cosmic platform): a field that filters may use, by its full (dotted) name. */
public class FilterField {
    private final String fullFieldName;

    public FilterField(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }
}
