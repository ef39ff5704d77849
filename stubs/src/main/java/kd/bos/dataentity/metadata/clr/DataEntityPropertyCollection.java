package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Host stand-in (Kingdee Cosmic platform): the properties of a type, in order, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
