package kd.bos.dataentity;

import host.Registry;

/** Host stand-in (Kingdee Cosmic platform): creates an instance of a class given by name. */
public class TypesContainer {
    public static <T> T createInstance(String className) {
        return Registry.newInstance(className);
    }
}
