package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** Host stand-in (Kingdee Cosmic platform): the type of a whole entity (header with its entries). */
public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The app: the entity number's prefix before "_". */
    public String getAppId() {
        int i = getName().indexOf('_');
        return i > 0 ? getName().substring(0, i) : getName();
    }

    /** This entity and all its entries (nested too), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
            if (item instanceof EntityType) {
                collect((EntityType) item, all);
            }
        }
    }

    /** The fields of this entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }

    /** A property by name, or "entry.field"; a field of an entry is also found by its own name. */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType entry = getAllEntities().get(name.substring(0, dot));
            return entry == null ? null : entry.getProperty(name.substring(dot + 1));
        }
        IDataEntityProperty p = getProperty(name);
        return p != null ? p : getAllFields().get(name);
    }
}
