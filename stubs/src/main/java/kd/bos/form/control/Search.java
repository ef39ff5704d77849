package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** Host stand-in (Kingdee Cosmic platform): a search box. */
public class Search extends Control {
    public void addEnterListener(SearchEnterListener listener) {
        addListener(listener);
    }

    /** A user types a text: the listeners' suggestions are recorded (host side). */
    public void type(String text) {
        List<String> suggested = new ArrayList<>();
        for (SearchEnterListener l : listeners(SearchEnterListener.class)) {
            List<String> list = l.getSearchList(new SearchEnterEvent(this, text));
            if (list != null) {
                suggested.addAll(list);
            }
        }
        record("suggested", suggested);
    }

    /** A user enters a text (presses enter): the listeners search. */
    public void enter(String text) {
        for (SearchEnterListener l : listeners(SearchEnterListener.class)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
