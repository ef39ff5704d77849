package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

/** Host stand-in (Kingdee Cosmic platform): a list box: its items and click listeners. */
public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();

    public void addItems(List<ListboxItem> list) {
        items.addAll(list);
        record("items", items);
    }

    public void addListboxClickListener(ListboxClickListener listener) {
        addListener(listener);
    }

    /** Clicks an item: its listeners get the item id. */
    public void listboxClick(String itemId) {
        record("activeItem", itemId);
        for (ListboxClickListener l : listeners(ListboxClickListener.class)) {
            l.listboxClick(new ListboxEvent(this, itemId));
        }
    }
}
