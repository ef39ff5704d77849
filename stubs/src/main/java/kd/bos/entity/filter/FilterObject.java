package kd.bos.entity.filter;

/** Host stand-in (Kingdee Cosmic platform): a built filter: its text. */
public class FilterObject {
    private final String filter;

    public FilterObject(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
