package kd.bos.form.control;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.events.HyperLinkClickListener;

/** Host stand-in (Kingdee Cosmic platform): the grid of an entry. */
public class EntryGrid extends AbstractGrid {
    public void addCellClickListener(CellClickListener listener) {
        addListener(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        addListener(listener);
    }
}
