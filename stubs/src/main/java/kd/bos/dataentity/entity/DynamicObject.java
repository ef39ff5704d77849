package kd.bos.dataentity.entity;

import host.Orm;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/**
 * Host stand-in (Kingdee Cosmic platform): a data record, map-backed, typed by its DynamicObjectType. Names may be
 * dotted paths through references ("org.name") or a reference's id ("org_id"); typed getters convert the stored value;
 * a text set on a multi-language field becomes its locale value. A record loaded with a select list (its type
 * partial) holds only those properties: reading or setting another one fails, as on the platform.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        check(name);
        if (name.indexOf('.') > 0) {
            return Orm.path(this, name);
        }
        if (type.getProperty(name) instanceof EntryProp) {
            return getDynamicObjectCollection(name);
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && values.get(ref) != null) {
            Object v = values.get(ref);
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public void set(String name, Object value) {
        check(name);
        if (value instanceof String && type.getProperty(name) instanceof host.LocaleTextProp) {
            value = new OrmLocaleValue((String) value);
        }
        values.put(name, value);
        Orm.learn(type, name, value);
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public String getString(String name) {
        return Orm.toStr(get(name));
    }

    public String getString(IDataEntityProperty property) {
        return getString(property.getName());
    }

    public long getLong(String name) {
        return Orm.toLong(get(name));
    }

    public long getLong(IDataEntityProperty property) {
        return getLong(property.getName());
    }

    public int getInt(String name) {
        return (int) Orm.toLong(get(name));
    }

    public int getInt(int index) {
        return (int) Orm.toLong(get(index));
    }

    public BigDecimal getBigDecimal(String name) {
        return Orm.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Orm.toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return Orm.toBool(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v == null || v instanceof DynamicObject ? (DynamicObject) v : Orm.refOf(this, name, v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        check(name);
        Object v = name.indexOf('.') < 0 ? values.get(name) : get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(Orm.entryType(type, name), this);
        if (name.indexOf('.') < 0) {
            set(name, rows);
        }
        return rows;
    }

    /** Fails for a property that the record's partial type lacks (a reference's "..._id" goes with the reference). */
    private void check(String name) {
        String head = name.split("\\.")[0];
        String ref = head.endsWith("_id") ? head.substring(0, head.length() - 3) : head;
        if (type.isPartial() && type.getProperty(name) == null && type.getProperty(head) == null
            && type.getProperty(ref) == null) {
            throw new IllegalArgumentException(String.format("%s has no property %s: it was loaded without it",
                type.getName(), name));
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
