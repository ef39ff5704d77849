package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Host stand-in (Kingdee Cosmic platform): the one in-memory data store, entity number -> records by id, with the
 * records saved/changed/deleted since seeding. The queries on it are in {@link Orm} (whose lock guards both).
 */
public final class Store {
    static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    /** entity -> id -> deleted? */
    static final Map<String, Map<Object, Boolean>> CHANGED = new LinkedHashMap<>();
    /** Proxy entities (unified declare list) that read and write the rows of the declare entity they stand for. */
    static final Map<String, String> PROXIES = new HashMap<>();
    /** entity.opKey -> operation type declared by a scenario's meta ("donothing": no standard work). */
    static final Map<String, String> OP_TYPES = new HashMap<>();
    private static final long FIRST_ID = 1000000L;
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static long seq = FIRST_ID;

    static {
        PROXIES.put("tpo_declare_tsc_proxy", "tpo_declare_main_tsc");
        PROXIES.put("bdtaxr_declare_proxy", "tcvat_nsrxx");
        PROXIES.put("tcvat_zzs_declare_list", "tcvat_nsrxx");
        listOps();
    }

    /** The 2.0 declare list forwards submit/unsubmit/audit/unaudit to tcvat_nsrxx itself (DeclareListSubmitOp). */
    private static void listOps() {
        for (String op : new String[] {"submit", "unsubmit", "audit", "unaudit"}) {
            OP_TYPES.put("tcvat_zzs_declare_list." + op, "donothing");
        }
    }

    private Store() {
    }

    /** A record of an entity from a plain map: nested maps with "id" are references, lists of maps entries. */
    public static DynamicObject fromMap(String entity, Map<String, Object> map) {
        synchronized (Orm.class) {
            MainEntityType type = Store.TYPES.get(entity);
            if (type == null) {
                type = Orm.type(entity, map.containsKey("number") && map.containsKey("name") && !map.containsKey("billno"));
            }
            return fromMap(type, map);
        }
    }

    @SuppressWarnings("unchecked")
    static DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (v instanceof Map && isLocale((Map<String, Object>) v)) {
                OrmLocaleValue text = new OrmLocaleValue();
                ((Map<String, Object>) v).forEach((l, t) -> text.put(l, t == null ? null : t.toString()));
                v = text;
            } else if (v instanceof Map) {
                Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) v);
                Object entity = m.remove("entity");
                String ref = entity != null ? entity.toString() : Orm.refEntity(type, k);
                v = fromMap(Orm.type(ref, true), m);
            } else if (v instanceof List && isRows((List<Object>) v)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object row : (List<Object>) v) {
                    DynamicObject r = fromMap(rows.getDynamicObjectType(), (Map<String, Object>) row);
                    r.setParent(obj);
                    rows.add(r);
                }
                continue;
            } else if ("id".equals(k)) {
                v = Orm.key(v);
            } else if (v instanceof String && DATE.matcher((String) v).matches()) {
                v = Orm.toDate(v);
            }
            obj.set(k, v);
        }
        return obj;
    }

    private static boolean isLocale(Map<String, Object> m) {
        if (m.isEmpty()) {
            return false;
        }
        for (String k : m.keySet()) {
            if (!k.matches("[a-z]{2}_[A-Z]{2}|GLang")) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRows(List<Object> list) {
        for (Object o : list) {
            if (!(o instanceof Map)) {
                return false;
            }
        }
        return true;
    }

    /** The plain map of a record (inverse of fromMap): references as maps (theirs as ids), entries as lists. */
    public static Map<String, Object> toMap(DynamicObject obj) {
        synchronized (Orm.class) {
            return toMap(obj, 0);
        }
    }

    private static Map<String, Object> toMap(DynamicObject obj, int depth) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : new ArrayList<>(obj.getDynamicObjectType().getProperties())) {
            Object v = obj.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, depth));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = depth > 0 ? ((DynamicObject) v).getPkValue() : toMap((DynamicObject) v, depth + 1);
            } else if (v instanceof LocaleString) {
                v = new LinkedHashMap<>((LocaleString) v);
            } else if (v instanceof Date) {
                v = Orm.format((Date) v);
            }
            if (v != null) {
                m.put(p.getName(), v);
            }
        }
        return m;
    }

    /** Seeds a record (not counted as a change). */
    public static void put(String entity, DynamicObject obj) {
        synchronized (Orm.class) {
            if (Orm.emptyPk(obj.getPkValue())) {
                obj.set("id", newId());
            }
            Orm.entryIds(obj);
            Object id = Orm.key(obj.getPkValue());
            if (id instanceof Long && (Long) id > seq) {
                seq = (Long) id;
            }
            records(entity).put(id, Orm.copy(obj));
        }
    }

    /** Records saved/changed/deleted since seeding, per entity (deleted ones as {"id":..,"deleted":true}). */
    public static Map<String, List<Map<String, Object>>> changes() {
        synchronized (Orm.class) {
            Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
            for (Map.Entry<String, Map<Object, Boolean>> e : CHANGED.entrySet()) {
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map.Entry<Object, Boolean> c : e.getValue().entrySet()) {
                    DynamicObject rec = records(e.getKey()).get(c.getKey());
                    if (c.getValue() || rec == null) {
                        Map<String, Object> gone = new LinkedHashMap<>();
                        gone.put("id", c.getKey());
                        gone.put("deleted", true);
                        list.add(gone);
                    } else {
                        list.add(toMap(rec));
                    }
                }
                out.put(e.getKey(), list);
            }
            return out;
        }
    }

    /** The next id of the one id sequence. */
    public static long newId() {
        synchronized (Orm.class) {
            return ++seq;
        }
    }

    public static void clear() {
        synchronized (Orm.class) {
            TYPES.clear();
            DATA.clear();
            CHANGED.clear();
            OP_TYPES.clear();
            listOps();
            seq = FIRST_ID;
        }
    }

    static Map<Object, DynamicObject> records(String entity) {
        return DATA.computeIfAbsent(table(entity), k -> new LinkedHashMap<>());
    }

    static void changed(String entity, Object id, boolean deleted) {
        CHANGED.computeIfAbsent(table(entity), k -> new LinkedHashMap<>()).put(id, deleted);
    }

    /** The entity whose rows an entity uses: a proxy's, or that of the table (alias t_&lt;entity&gt;) declared for a list entity. */
    static String table(String entity) {
        MainEntityType t = TYPES.get(entity);
        String alias = t == null ? null : t.getAlias();
        return PROXIES.getOrDefault(entity, alias != null && alias.startsWith("t_") ? alias.substring(2) : entity);
    }
}
