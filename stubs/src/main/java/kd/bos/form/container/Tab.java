package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

/** Host stand-in (Kingdee Cosmic platform): a tab container. */
public class Tab extends Container {
    public void activeTab(String tabPageKey) {
        record("activeTab", tabPageKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        addListener(listener);
    }
}
