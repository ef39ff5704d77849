package kd.bos.dataentity.entity;

import host.Orm;
import java.util.ArrayList;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Host stand-in (Kingdee Cosmic platform): deep copies of records, optionally without their ids (header and entries). */
public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject obj) {
        DynamicObject copy = Orm.copy(obj);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (IDataEntityProperty p : new ArrayList<>(obj.getDynamicObjectType().getProperties())) {
            Object rows = obj.get(p.getName());
            if (rows instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) rows) {
                    clearIds(row);
                }
            }
        }
    }
}
