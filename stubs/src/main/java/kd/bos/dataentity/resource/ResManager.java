package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

/** Host stand-in (Kingdee Cosmic platform): multi-language texts; returns the default (Chinese) text given. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
