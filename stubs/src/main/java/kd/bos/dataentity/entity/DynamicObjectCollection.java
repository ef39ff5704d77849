package kd.bos.dataentity.entity;

import host.Orm;
import java.util.ArrayList;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Host stand-in (Kingdee Cosmic platform): the rows of an entry (or query result), all of one row type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** A new row with the row type's defaults, appended. */
    public DynamicObject addNew() {
        if (type == null) {
            type = new DynamicObjectType();
        }
        DynamicObject row = Orm.newObject(type);
        row.set("seq", size() + 1);
        row.setParent(parent);
        add(row);
        return row;
    }
}
