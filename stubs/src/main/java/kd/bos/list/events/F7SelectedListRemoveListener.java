package kd.bos.list.events;

/** Host stand-in (Kingdee Cosmic platform): listens to removals from a selected-items list. */
public interface F7SelectedListRemoveListener {
    void RemoveClick(F7SelectedListRemoveEvent e);
}
