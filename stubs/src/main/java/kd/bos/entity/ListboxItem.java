package kd.bos.entity;

/** Host stand-in (Kingdee Cosmic platform): an item of a list box: id and name. */
public class ListboxItem {
    private final String id;
    private final String name;

    public ListboxItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
