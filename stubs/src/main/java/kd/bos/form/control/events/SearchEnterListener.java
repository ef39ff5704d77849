package kd.bos.form.control.events;

import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): listens to searches in a search box. */
public interface SearchEnterListener {
    void search(SearchEnterEvent evt);

    default List<String> getSearchList(SearchEnterEvent evt) {
        return null;
    }
}
