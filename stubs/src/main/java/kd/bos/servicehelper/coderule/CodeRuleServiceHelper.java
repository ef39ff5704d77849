package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Host stand-in (Kingdee Cosmic platform): code rules; a number is the entity's prefix and a sequence per entity. */
public class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static synchronized String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        String number = readNumber(entityNumber);
        SEQUENCES.merge(entityNumber, 1, Integer::sum);
        return number;
    }

    /** For the host's start: each scenario numbers anew. */
    public static synchronized void reset() {
        SEQUENCES.clear();
    }

    /** The next number of an entity, without using it up. */
    public static synchronized String readNumber(String entityNumber) {
        return entityNumber.toUpperCase() + "-" + String.format("%06d", SEQUENCES.getOrDefault(entityNumber, 0) + 1);
    }
}
