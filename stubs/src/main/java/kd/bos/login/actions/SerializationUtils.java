package kd.bos.login.actions;

/** Host stand-in (Kingdee Cosmic platform): JSON of an object, as the data-entity SerializationUtils writes it. */
public class SerializationUtils {
    public static String toJsonString(Object o) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(o);
    }
}
