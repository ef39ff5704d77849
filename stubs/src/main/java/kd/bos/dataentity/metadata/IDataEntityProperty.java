package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in (Kingdee Cosmic platform): a property of a data record type. */
public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    /** The type the property belongs to. */
    IDataEntityType getParent();

    /** Sets the property's value on a record. */
    void setValueFast(Object dataEntity, Object value);
}
