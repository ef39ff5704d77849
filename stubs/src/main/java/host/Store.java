package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;

/**
 * Host stand-in (Kingdee Cosmic platform): the one in-memory data store, entity number -> records by id, with the
 * records saved/changed/deleted since seeding. The queries on it are in {@link Orm} (whose lock guards both).
 */
public final class Store {
    static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    /** entity -> id -> deleted? */
    static final Map<String, Map<Object, Boolean>> CHANGED = new LinkedHashMap<>();
    /** Other apps' entities whose SQL table is not t_&lt;entity&gt; (stand-in: tcvat's declaration on tctb's table). */
    private static final Map<String, String> SQL_TABLES = new HashMap<>();
    /** entity.opKey -> operation type declared by metadata ("donothing": no standard work). */
    static final Map<String, String> OP_TYPES = new HashMap<>();
    private static final long FIRST_ID = 1000000L;
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
    private static long seq = FIRST_ID;

    static {
        SQL_TABLES.put("tcvat_nsrxx", "t_tctb_declare_main");
        declare();
    }

    /** Declares the entities of the metadata that is not a scenario's: the module's own and other apps'. */
    private static void declare() {
        for (JSONObject meta : Meta.fixed()) {
            Meta.declare(meta.getJSONObject("entities"));
        }
    }

    private Store() {
    }

    /**
     * A record of an entity from a plain map: nested maps with "id" are references, lists of maps entries; whole
     * numbers of ids (also "...id" fields) and references are Long, as the platform's.
     */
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
            } else if (v instanceof Integer && (k.endsWith("id") || type.getProperty(k) instanceof LongProp
                    || type.getProperty(k) instanceof BasedataProp)) {
                v = ((Integer) v).longValue();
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
            Orm.sqlWrite(entity, obj);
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
            declare();
            seq = FIRST_ID;
        }
    }

    static Map<Object, DynamicObject> records(String entity) {
        return DATA.computeIfAbsent(table(entity), k -> new LinkedHashMap<>());
    }

    static void changed(String entity, Object id, boolean deleted) {
        CHANGED.computeIfAbsent(table(entity), k -> new LinkedHashMap<>()).put(id, deleted);
    }

    /** The SQL table (schema.sql) of an entity's rows: t_&lt;entity&gt; or the other table it lies on; null if none. */
    static String sqlTable(String entity) {
        String e = table(entity);
        String t = SQL_TABLES.getOrDefault(e, "t_" + e);
        return Sql.tableExists(t) ? t : null;
    }

    /** The entity whose rows an entity uses: that of the table (alias t_&lt;entity&gt;) declared for a proxy or list entity. */
    static String table(String entity) {
        MainEntityType t = TYPES.get(entity);
        String alias = t == null ? null : t.getAlias();
        return alias != null && alias.startsWith("t_") ? alias.substring(2) : entity;
    }
}
