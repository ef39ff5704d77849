package kd.bos.entity;

import host.Orm;

/** Host stand-in (Kingdee Cosmic platform): entity types by number, from what the data store knows. */
public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Orm.type(entityNumber);
    }
}
