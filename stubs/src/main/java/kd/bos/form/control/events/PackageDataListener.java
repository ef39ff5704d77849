package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

/** Host stand-in (Kingdee Cosmic platform): listens to the formatting of grid cells. */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
