package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;

/**
 * Host stand-in (Kingdee Cosmic platform): the fields of an entity that filters may use: header fields, entry fields
 * as "entry.field", references as "ref.number" and "ref.name".
 */
public class EntityTypeUtil {
    public List<FilterField> getFilterFields(MainEntityType type) {
        List<FilterField> fields = new ArrayList<>();
        for (Map<String, Object> column : getFilterColumns(type)) {
            fields.add(new FilterField((String) column.get("fieldName")));
        }
        return fields;
    }

    /** One map per field: fieldName, fieldCaption (display names joined by "."), type. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            boolean header = entity == type;
            for (IDataEntityProperty p : entity.getProperties()) {
                if (p instanceof EntryProp) {
                    continue;
                }
                String name = header ? p.getName() : entity.getName() + "." + p.getName();
                String caption = header ? caption(p) : entity.getDisplayName() + "." + caption(p);
                if (p instanceof BasedataProp) {
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                    for (String sub : new String[]{"number", "name"}) {
                        IDataEntityProperty sp = ref.getProperty(sub);
                        columns.add(column(name + "." + sub, caption + "." + (sp == null ? sub : caption(sp)), "basedata"));
                    }
                } else {
                    columns.add(column(name, caption, kind(p)));
                }
            }
        }
        return columns;
    }

    private static String caption(IDataEntityProperty p) {
        return p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString();
    }

    private static String kind(IDataEntityProperty p) {
        if (p instanceof ComboProp) {
            return "combo";
        }
        if (p instanceof DateTimeProp) {
            return "date";
        }
        if (p instanceof DecimalProp) {
            return "decimal";
        }
        if (p instanceof IntegerProp || p instanceof LongProp) {
            return "integer";
        }
        return p instanceof BooleanProp ? "boolean" : "text";
    }

    private static Map<String, Object> column(String name, String caption, String type) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", name);
        column.put("fieldCaption", caption);
        column.put("type", type);
        return column;
    }
}
