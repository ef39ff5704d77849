package kd.bos.servicehelper;

import host.Orm;
import kd.bos.entity.MainEntityType;

/** Host stand-in (Kingdee Cosmic platform): entity types by number, from what the data store knows. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        return Orm.type(entityNumber);
    }
}
