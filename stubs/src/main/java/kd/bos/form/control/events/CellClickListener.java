package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to cell clicks of a grid. */
public interface CellClickListener {
    void cellClick(CellClickEvent evt);

    void cellDoubleClick(CellClickEvent evt);
}
