/*
 * Reads entity metadata from the platform cache and turns it into EntityInfo and EntityField
 * descriptions. Each field gets an id, a display name and a coarse type name, plus scale, combo
 * items or base entity where they apply. entityInfo walks the header entity and, when asked, every
 * entry entity as well. The query-string helpers reuse that walk and join the collected field ids
 * with commas. getProp and getFiledLocalStr instead look up a single property directly.
 */
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

/** 实体元数据：字段列表（类型 Decimal/Integer/Long/Date/Boolean/Combo/Basedata/Text…）、查询字段串、字段名称 */
public class MetadataUtil {
    /** 表头字段 */
    public static EntityInfo getEntityById(String entityNumber) {
        return entityInfo(entityNumber, false);
    }

    /** 表头及分录字段（分录字段为 分录.字段） */
    public static EntityInfo getEntityAllById2(String entityNumber) {
        return entityInfo(entityNumber, true);
    }

    private static EntityInfo entityInfo(String entityNumber, boolean withEntries) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        EntityInfo info = new EntityInfo();
        info.setEntityId(entityNumber);
        info.setEntityName(text(type.getDisplayName(), entityNumber));
        for (Map.Entry<String, EntityType> entity : type.getAllEntities().entrySet()) {
            // Without entries, only the main type itself passes this filter.
            if (entity.getValue() != type && !withEntries) {
                continue;
            }
            // The main type is recognised by identity within getAllEntities, so its fields keep
            // their bare names. Entry fields become key.field, e.g. field amount of entry
            // entryentity gives entryentity.amount.
            String prefix = entity.getValue() == type ? "" : entity.getKey() + ".";
            for (IDataEntityProperty p : entity.getValue().getFields().values()) {
                info.getFieldList().add(field(entityNumber, prefix + p.getName(), p));
            }
        }
        return info;
    }

    private static EntityField field(String entityNumber, String fieldId, IDataEntityProperty p) {
        EntityField f = new EntityField();
        f.setEntityId(entityNumber);
        f.setFieldId(fieldId);
        // Falls back to the raw property name when the property is not a DynamicProperty or has no
        // text in the current locale.
        f.setFieldName(p instanceof DynamicProperty ? text(((DynamicProperty) p).getDisplayName(), p.getName()) : p.getName());
        String type = "Text";
        if (p instanceof DecimalProp) {
            type = "Decimal";
            // Decimal fields always get scale 2 here, whatever the metadata declares.
            f.setScale(2);
        } else if (p instanceof IntegerProp || p instanceof LongProp || p instanceof BooleanProp) {
            // Integer and Long names come from the class's simple name minus Prop, e.g.
            // IntegerProp gives Integer. Because the checks run in order, a property matching
            // several branches takes the first one.
            type = p instanceof BooleanProp ? "Boolean" : p.getClass().getSimpleName().replace("Prop", "");
        } else if (p instanceof DateTimeProp) {
            type = "Date";
        } else if (p instanceof ComboProp) {
            type = "Combo";
            f.setComboItems(((ComboProp) p).getComboItems());
        } else if (p instanceof BasedataProp) {
            type = "Basedata";
            f.setBaseEntityId(((BasedataProp) p).getBaseEntityId());
        }
        f.setFieldType(type);
        return f;
    }

    private static String text(LocaleString s, String orElse) {
        // A null LocaleString or a null locale value yields the fallback. An empty string is
        // returned unchanged.
        return s == null || s.getLocaleValue() == null ? orElse : s.getLocaleValue();
    }

    /** 查询用字段串：表头字段 */
    public static String getAllFieldToQuery(String entityNumber) {
        return fields(entityNumber, false);
    }

    /** 查询用字段串：表头及分录字段（分录.字段） */
    public static String getAllSubFieldString(String entityNumber) {
        return fields(entityNumber, true);
    }

    private static String fields(String entityNumber, boolean withEntries) {
        List<String> names = new ArrayList<>();
        // Builds the full EntityInfo only to collect ids, in the order the fields were added:
        // entity by entity as the entity map iterates.
        for (EntityField f : entityInfo(entityNumber, withEntries).getFieldList()) {
            names.add(f.getFieldId());
        }
        return String.join(",", names);
    }

    /** 实体已有元数据（除主键外有字段） */
    public static Boolean metaIsExist(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().size() > 1;
    }

    /** 实体（或其分录 entryName）上的字段属性 */
    public static DynamicProperty getProp(String entityNumber, String entryName, String fieldName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // When entryName equals the entity number, the header type is searched. An unknown entry
        // name returns null rather than throwing.
        DynamicObjectType entry = entityNumber.equals(entryName) ? type : type.getAllEntities().get(entryName);
        return entry == null ? null : (DynamicProperty) entry.getProperty(fieldName);
    }

    public static String getFiledLocalStr(String entityNumber, String fieldName) {
        // A property that is not found, or is not dynamic, yields the given field name unchanged.
        IDataEntityProperty p = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(fieldName);
        return p instanceof DynamicProperty ? text(((DynamicProperty) p).getDisplayName(), fieldName) : fieldName;
    }
}
