package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): a combo field editor: the items a user can pick. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        List<String> shown = new ArrayList<>();
        for (ComboItem i : comboItems) {
            shown.add(i.toString());
        }
        record("comboItems", shown);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
