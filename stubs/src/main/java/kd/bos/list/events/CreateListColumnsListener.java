package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/** Host stand-in (Kingdee Cosmic platform): listens to the creation of a list's columns. */
public interface CreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
