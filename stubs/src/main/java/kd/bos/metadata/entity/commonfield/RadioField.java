package kd.bos.metadata.entity.commonfield;

/** Host stand-in (Kingdee Cosmic platform): the metadata of one radio button: its item value and its group. */
public class RadioField extends Field {
    private String items;
    private String group;

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
