package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

/** Host stand-in (Kingdee Cosmic platform): a search box. */
public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        addListener(listener);
    }
}
