package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveListener;

/** Host stand-in (Kingdee Cosmic platform): the list of chosen items beside a selection tree. */
public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();

    /** Adds the items whose value is not in the list yet. */
    public void addItems(List<ValueTextItem> list) {
        for (ValueTextItem i : list) {
            if (items.stream().noneMatch(x -> x.getValue().equals(i.getValue()))) {
                items.add(i);
            }
        }
        record("items", items);
    }

    public void removeItem(String value) {
        items.removeIf(i -> i.getValue().equals(value));
        record("items", items);
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        addListener(listener);
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
        addListener(listener);
    }
}
