package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

/**
 * Host stand-in (Kingdee Cosmic platform): a control of a form: its key, its view, its listeners and what was set on
 * it.
 */
public class Control {
    private String key;
    private IFormView view;
    private final List<Object> listeners = new ArrayList<>();
    private final Map<String, Object> recorded = new LinkedHashMap<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }

    /** A click on this control: beforeClick, then (unless cancelled) click on its click listeners. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        List<ClickListener> list = listeners(ClickListener.class);
        for (ClickListener l : list) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            EventObject evt = new EventObject(this);
            for (ClickListener l : list) {
                l.click(evt);
            }
        }
    }

    protected void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Drops the listeners (host side: the plug-ins of a new request add theirs again). */
    public void clearListeners() {
        listeners.clear();
    }

    /** The listeners of a kind, in the order they were added (host side). */
    public <T> List<T> listeners(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object l : listeners) {
            if (type.isInstance(l)) {
                list.add(type.cast(l));
            }
        }
        return list;
    }

    /** Records what was set on this control, as a user would see it. */
    protected void record(String what, Object value) {
        recorded.put(what, value);
    }

    /** What was set on this control (host side). */
    public Map<String, Object> recorded() {
        return recorded;
    }
}
