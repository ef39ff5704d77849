package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

/** Host stand-in (Kingdee Cosmic platform): a hyperlink click on a bill list row. */
public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
