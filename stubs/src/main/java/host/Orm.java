package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in (Kingdee Cosmic platform): the ORM over {@link Store}: entity types learned from the data, loads,
 * flat queries (joined with the entries the paths name), saves and deletes, QFilter evaluation and value conversion.
 */
public final class Orm {
    private static final Pattern NUM = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern AGG = Pattern.compile("(?i)(sum|count|max|min)\\((.+)\\)");
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}.*");
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd",
        "yyyyMMdd", "yyyy-MM"};

    private Orm() {
    }

    // ---------------------------------------------------------------- types

    /** The type of an entity, made on first use; its properties grow with the data set on its records. */
    public static MainEntityType type(String entity) {
        return type(entity, false);
    }

    static synchronized MainEntityType type(String entity, boolean basedata) {
        MainEntityType t = Store.TYPES.get(entity);
        if (t == null) {
            t = basedata ? new BasedataEntityType(entity) : new MainEntityType(entity);
            LongProp id = new LongProp();
            id.setName("id");
            put(t, null, id);
            Store.TYPES.put(entity, t);
        }
        return t;
    }

    /** The row type of an entry of a type (added to the type when new): id and seq first, as the platform's. */
    public static DynamicObjectType entryType(DynamicObjectType t, String name) {
        IDataEntityProperty p = t.getProperty(name);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        EntityType et = new EntityType(name);
        et.setParent(t);
        LongProp id = new LongProp();
        id.setName("id");
        put(et, null, id);
        IntegerProp seq = new IntegerProp();
        seq.setName("seq");
        put(et, null, seq);
        if (name.indexOf('.') < 0) {
            EntryProp ep = new EntryProp(name, et);
            put(t, p, ep);
        }
        return et;
    }

    /** Records a property seen in the data on the type (typed by the value), unless the type has it already. */
    public static void learn(DynamicObjectType t, String name, Object value) {
        IDataEntityProperty p = t.getProperty(name);
        if (p != null && (p.getPropertyType() != null || value == null)
            || name.indexOf('.') >= 0 && t instanceof EntityType) {
            return;
        }
        DynamicProperty np;
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType item = ((DynamicObjectCollection) value).getDynamicObjectType();
            np = new EntryProp(name, item != null ? item : entryType(t, name));
        } else if (value instanceof DynamicObject) {
            BasedataProp bp = new BasedataProp();
            DynamicObjectType rt = ((DynamicObject) value).getDynamicObjectType();
            bp.setBaseEntityId(rt instanceof MainEntityType ? rt.getName() : refEntity(t, name));
            np = bp;
        } else if (value instanceof ILocaleString) {
            np = new LocaleTextProp();
        } else if (value instanceof String) {
            np = new TextProp();
        } else if (value instanceof Long) {
            np = new LongProp();
        } else if (value instanceof Integer || value instanceof Short) {
            np = new IntegerProp();
        } else if (value instanceof Number) {
            np = new DecimalProp();
        } else if (value instanceof Date) {
            np = new DateTimeProp();
        } else if (value instanceof Boolean) {
            np = new BooleanProp();
        } else {
            np = new DynamicProperty(name, value == null ? null : value.getClass());
        }
        np.setName(name);
        put(t, p, np);
    }

    private static void put(DynamicObjectType t, IDataEntityProperty old, DynamicProperty p) {
        p.setParent(t);
        DataEntityPropertyCollection props = t.getProperties();
        int i = old == null ? -1 : props.indexOf(old);
        if (i < 0) {
            props.add(p);
        } else {
            props.set(i, p);
        }
    }

    /** A record of a given type from a plain map (as Store.fromMap). */
    public static synchronized DynamicObject fromMap(DynamicObjectType type, Map<String, Object> map) {
        return Store.fromMap(type, map);
    }

    /** The entity a reference field refers to: from its BasedataProp, else org fields bos_org, users bos_user, else its name. */
    static String refEntity(DynamicObjectType t, String key) {
        IDataEntityProperty p = t == null ? null : t.getProperty(key);
        if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        if (key.endsWith("org")) {
            return "bos_org";
        }
        if ("creator".equals(key) || "modifier".equals(key) || "auditor".equals(key) || "user".equals(key)) {
            return "bos_user";
        }
        return key;
    }

    /** A new record of a type with its properties' defaults (entries empty). */
    public static DynamicObject newObject(DynamicObjectType t) {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            Object v = null;
            if (p instanceof EntryProp) {
                v = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), o);
            } else if (p instanceof LongProp) {
                v = 0L;
            } else if (p instanceof IntegerProp) {
                v = 0;
            } else if (p instanceof DecimalProp) {
                v = BigDecimal.ZERO;
            } else if (p instanceof BooleanProp) {
                v = Boolean.FALSE;
            } else if (p instanceof TextProp) {
                v = "";
            }
            if (v != null) {
                o.set(p.getName(), v);
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- records

    /** The normal form of a primary key: whole numbers (also as text) become Long. */
    public static Object key(Object pk) {
        if (pk instanceof Number && !(pk instanceof BigDecimal && ((BigDecimal) pk).scale() > 0)) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) pk);
        }
        return pk instanceof DynamicObject ? key(((DynamicObject) pk).getPkValue()) : pk;
    }

    static boolean emptyPk(Object pk) {
        Object k = key(pk);
        return k == null || Long.valueOf(0L).equals(k) || "".equals(k);
    }

    /** Gives entry rows without id a new one. */
    static void entryIds(DynamicObject o) {
        for (IDataEntityProperty p : new ArrayList<>(o.getDynamicObjectType().getProperties())) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (emptyPk(row.getPkValue())) {
                        row.set("id", Store.newId());
                    }
                    entryIds(row);
                }
            }
        }
    }

    /** A deep copy of a record (entries and references copied too). */
    public static DynamicObject copy(DynamicObject o) {
        return copy(o, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject o, Map<Object, Object> seen) {
        DynamicObject c = (DynamicObject) seen.get(o);
        if (c != null) {
            return c;
        }
        c = new DynamicObject(o.getDynamicObjectType());
        seen.put(o, c);
        c.setParent(o.getParent());
        for (IDataEntityProperty p : new ArrayList<>(o.getDynamicObjectType().getProperties())) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection cr = new DynamicObjectCollection(rows.getDynamicObjectType(), c);
                for (DynamicObject row : rows) {
                    DynamicObject r = copy(row, seen);
                    r.setParent(c);
                    cr.add(r);
                }
                v = cr;
            } else if (v instanceof DynamicObject) {
                v = copy((DynamicObject) v, seen);
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).clone();
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            if (v != null) {
                c.set(p.getName(), v);
            }
        }
        return c;
    }

    /**
     * A copy of a stored record (as its SQL table row holds it, when the entity has one) with its references resolved
     * to the stored records they point at; null if none.
     */
    public static synchronized DynamicObject stored(String entity, Object pk) {
        return stored(entity, pk, emptyPk(pk) ? null : sqlTable(entity));
    }

    private static DynamicObject stored(String entity, Object pk, Map<Object, Map<String, Object>> sql) {
        Map<Object, DynamicObject> recs = Store.DATA.get(Store.table(entity));
        DynamicObject s = recs == null ? null : recs.get(key(pk));
        if (sql != null) {
            Map<String, Object> row = sql.get(key(pk));
            s = row == null ? null : s == null ? Store.fromMap(type(Store.table(entity)), row) : overlay(copy(s), row);
        }
        return s == null ? null : resolve(sql != null ? s : copy(s), 0);
    }

    private static DynamicObject resolve(DynamicObject o, int depth) {
        for (IDataEntityProperty p : new ArrayList<>(o.getDynamicObjectType().getProperties())) {
            Object v = o.get(p.getName());
            DynamicObject r = null;
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row, depth);
                }
            } else if (depth < 3 && v instanceof DynamicObject
                && ((DynamicObject) v).getDynamicObjectType() instanceof MainEntityType) {
                r = ref(((DynamicObject) v).getDynamicObjectType().getName(), ((DynamicObject) v).getPkValue(), depth);
            } else if (depth < 3 && v != null && p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
                r = ref(((BasedataProp) p).getBaseEntityId(), v, depth);
            }
            if (r != null) {
                o.set(p.getName(), r);
            }
        }
        return o;
    }

    private static DynamicObject ref(String entity, Object pk, int depth) {
        Map<Object, DynamicObject> recs = Store.DATA.get(entity);
        DynamicObject s = recs == null || emptyPk(pk) ? null : recs.get(key(pk));
        return s == null ? null : resolve(copy(s), depth + 1);
    }

    /**
     * A loaded record as the platform gives it for a select list: a record of a partial type with the id and the
     * fields named; "entry.field" (or an entry's field by its own name) brings the entry's rows (id, seq) with those
     * fields, an entry's name the whole entry, "ref.field" or "ref" the referenced record. An empty list or "*": all.
     */
    public static DynamicObject project(DynamicObject rec, String fields) {
        if (all(fields)) {
            return rec;
        }
        return project(rec, subType(rec.getDynamicObjectType(), Arrays.asList(fields.split(","))));
    }

    /** The part of a type that select paths name (see project): name -&gt; paths inside an entry (null: all of it). */
    private static DynamicObjectType subType(DynamicObjectType t, List<String> paths) {
        Map<String, List<String>> held = new LinkedHashMap<>();
        held.put("id", null);
        if (t.getParent() != null && t.getProperty("seq") != null) {
            held.put("seq", null);
        }
        for (String path : paths) {
            String p = path.trim();
            String head = p.split("\\.")[0];
            if (!head.isEmpty() && t.getProperty(head) == null) {
                List<String> ch = chain(t, head, true);
                if (ch == null && (ch = chain(t, head, false)) != null) {
                    ch.remove(ch.size() - 1);
                }
                if (ch != null && !ch.isEmpty()) {
                    p = String.join(".", ch) + "." + p;
                    head = ch.get(0);
                }
            }
            if (head.isEmpty()) {
                continue;
            }
            if (!(t.getProperty(head) instanceof EntryProp) || p.length() == head.length()) {
                held.put(head, null);
            } else if (!held.containsKey(head) || held.get(head) != null) {
                held.computeIfAbsent(head, k -> new ArrayList<>()).add(p.substring(head.length() + 1));
            }
        }
        DynamicObjectType s;
        try {
            s = (DynamicObjectType) t.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        s.getProperties().clear();
        s.setPartial(true);
        held.forEach((name, sub) -> {
            IDataEntityProperty p = t.getProperty(name);
            if (p == null || sub != null) {
                DynamicProperty np = p == null ? new DynamicProperty(name, null)
                    : new EntryProp(name, subType(((EntryProp) p).getDynamicCollectionItemPropertyType(), sub));
                np.setParent(s);
                p = np;
            }
            s.getProperties().add(p);
        });
        return s;
    }

    /** A record of a (partial) type with the values that a whole record holds for its properties. */
    public static DynamicObject project(DynamicObject o, DynamicObjectType t) {
        DynamicObject c = new DynamicObject(t);
        c.setParent(o.getParent());
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection && p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                DynamicObjectCollection rows = new DynamicObjectCollection(item, c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = project(row, item);
                    r.setParent(c);
                    rows.add(r);
                }
                v = rows;
            }
            if (v != null) {
                c.set(p.getName(), v);
            }
        }
        return c;
    }

    /** A partly loaded record over the whole one: its properties replace the whole one's (entry rows matched by id). */
    private static DynamicObject merge(DynamicObject whole, DynamicObject part) {
        for (IDataEntityProperty p : new ArrayList<>(part.getDynamicObjectType().getProperties())) {
            Object v = part.get(p.getName());
            if (v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType().isPartial()) {
                DynamicObjectCollection old = whole.getDynamicObjectCollection(p.getName());
                DynamicObjectCollection rows = new DynamicObjectCollection(old.getDynamicObjectType(), whole);
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    DynamicObject w = old.stream().filter(o -> eq(o.getPkValue(), r.getPkValue())).findFirst()
                        .orElseGet(() -> newObject(old.getDynamicObjectType()));
                    rows.add(merge(w, r));
                }
                v = rows;
            }
            whole.set(p.getName(), v);
        }
        return whole;
    }

    /** The record a reference field holding a bare id points at (a record with only the id if not stored). */
    public static synchronized DynamicObject refOf(DynamicObject owner, String name, Object id) {
        if (emptyPk(id)) {
            return null;
        }
        String entity = refEntity(owner.getDynamicObjectType(), name);
        DynamicObject r = ref(entity, id, 0);
        if (r == null) {
            r = new DynamicObject(type(entity, true));
            r.set("id", key(id));
        }
        return r;
    }

    /** A dotted path on a record: through references (bare ids are looked up) and the first row of entries. */
    public static Object path(DynamicObject o, String path) {
        String[] segs = path.split("\\.");
        Object cur = o;
        for (int i = 0; i < segs.length; i++) {
            if (cur instanceof DynamicObjectCollection) {
                List<?> rows = (List<?>) cur;
                cur = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            DynamicObject d = (DynamicObject) cur;
            Object v = d.get(segs[i]);
            if (v != null && i + 1 < segs.length && !(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
                if (i + 2 == segs.length && "id".equals(segs[i + 1])) {
                    return v;
                }
                v = refOf(d, segs[i], v);
            }
            cur = v;
        }
        return cur;
    }

    // ---------------------------------------------------------------- queries

    /** Stored records of an entity, resolved copies, that some join with their entries lets all filters pass. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object[]> hits = select(entity, null, filters, orderBy, top, false);
        List<DynamicObject> out = new ArrayList<>();
        for (Object[] h : hits) {
            out.add((DynamicObject) h[0]);
        }
        return out;
    }

    /** Flat rows (one per record joined with the entry rows named), keyed by the select list's names or aliases. */
    public static synchronized DynamicObjectCollection query(String entity, String fields, QFilter[] filters,
                                                             String orderBy, int top) {
        List<String[]> cols = columns(entity, fields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setPartial(!all(fields));
        boolean grouped = false;
        for (String[] c : cols) {
            put(rowType, null, new DynamicProperty(c[1], null));
            grouped |= c[2] != null;
        }
        Map<List<Object>, Object[]> rows = new LinkedHashMap<>();
        for (Object[] h : select(entity, cols, filters, orderBy, grouped ? -1 : top, true)) {
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> ctx = (Map<String, DynamicObject>) h[1];
            Object[] values = new Object[cols.size()];
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < values.length; i++) {
                String path = cols.get(i)[0];
                values[i] = "*".equals(path) ? Boolean.TRUE : flat(value((DynamicObject) h[0], ctx, path));
                if (cols.get(i)[2] == null) {
                    key.add(values[i]);
                }
            }
            if (!grouped) {
                key.add(rows.size());
            }
            Object[] acc = rows.get(key);
            if (acc == null) {
                rows.put(key, grouped ? aggregate(cols, new Object[values.length], values, true) : values);
            } else {
                aggregate(cols, acc, values, false);
            }
        }
        if (grouped && rows.isEmpty() && cols.stream().allMatch(c -> c[2] != null)) {
            rows.put(new ArrayList<>(), aggregate(cols, new Object[cols.size()], null, true));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (Object[] values : rows.values()) {
            if (top >= 0 && out.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(cols.get(i)[1], values[i]);
            }
            out.add(row);
        }
        return out;
    }

    /** Adds a row's values into a group's: sum, count, max, min of the aggregate columns; the others as they are. */
    private static Object[] aggregate(List<String[]> cols, Object[] acc, Object[] values, boolean first) {
        for (int i = 0; i < acc.length; i++) {
            String fn = cols.get(i)[2];
            Object v = values == null ? null : values[i];
            if (fn == null) {
                acc[i] = v;
            } else if ("count".equals(fn)) {
                acc[i] = (first ? 0L : (Long) acc[i]) + (v == null ? 0 : 1);
            } else if (v == null) {
                continue;
            } else if ("sum".equals(fn)) {
                acc[i] = acc[i] == null ? toDecimal(v) : toDecimal(acc[i]).add(toDecimal(v));
            } else if (acc[i] == null || compare(v, acc[i]) * ("max".equals(fn) ? 1 : -1) > 0) {
                acc[i] = v;
            }
        }
        return acc;
    }

    /** The select list: {path, key, aggregate}; "path alias", "path as alias", "sum(path) as alias" (also count,
     * max, min); all header fields when empty or "*". */
    static List<String[]> columns(String entity, String fields) {
        List<String[]> cols = new ArrayList<>();
        if (all(fields)) {
            for (IDataEntityProperty p : type(entity).getProperties()) {
                if (!(p instanceof EntryProp)) {
                    cols.add(new String[]{p.getName(), p.getName(), null});
                }
            }
            return cols;
        }
        for (String f : fields.split(",")) {
            String[] t = f.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            String alias = t.length == 3 && "as".equalsIgnoreCase(t[1]) ? t[2] : t.length == 2 ? t[1] : t[0];
            Matcher m = AGG.matcher(t[0]);
            cols.add(m.matches() ? new String[]{m.group(2), alias, m.group(1).toLowerCase()} : new String[]{t[0], alias, null});
        }
        return cols;
    }

    /** An empty select list or "*": all fields. */
    static boolean all(String fields) {
        return fields == null || fields.trim().isEmpty() || "*".equals(fields.trim());
    }

    static Object flat(Object v) {
        if (v instanceof DynamicObjectCollection) {
            return null;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof ILocaleString
            ? ((ILocaleString) v).getLocaleValue() : v;
    }

    /** Matches as {record, entry rows}; per record only (load) or per join row (query). */
    private static List<Object[]> select(String entity, List<String[]> cols, QFilter[] filters, String orderBy,
                                         int top, boolean join) {
        List<QFilter> fs = new ArrayList<>();
        Set<String> paths = new LinkedHashSet<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    fs.add(f);
                    paths(f, paths);
                }
            }
        }
        List<String[]> order = order(orderBy);
        if (join) {
            for (String[] c : cols) {
                paths.add(c[0]);
            }
            for (String[] o : order) {
                paths.add(o[0]);
            }
        }
        MainEntityType type = type(entity);
        List<List<String>> chains = chains(type, paths);
        List<Object[]> hits = new ArrayList<>();
        List<DynamicObject> recs = new ArrayList<>();
        Map<Object, Map<String, Object>> sql = sqlTable(entity);
        Set<Object> ids = new LinkedHashSet<>(Store.records(entity).keySet());
        if (sql != null) {
            ids.retainAll(sql.keySet());
            ids.addAll(sql.keySet());
        }
        for (Object id : ids) {
            recs.add(stored(entity, id, sql));
        }
        for (DynamicObject rec : recs) {
            for (Map<String, DynamicObject> ctx : contexts(rec, chains)) {
                boolean ok = true;
                for (QFilter f : fs) {
                    ok = ok && test(f, p -> value(rec, ctx, p));
                }
                if (ok) {
                    hits.add(new Object[]{rec, ctx});
                    if (!join) {
                        break;
                    }
                }
            }
        }
        if (!order.isEmpty()) {
            hits.sort(comparator(order));
        }
        return top >= 0 && hits.size() > top ? new ArrayList<>(hits.subList(0, top)) : hits;
    }

    /**
     * The rows of the entity's SQL table (Store.sqlTable), id -&gt; field values (see {@link #field}); null when it
     * has no table. The ORM and the module's SQL see the same rows: saves and deletes write them too.
     */
    private static Map<Object, Map<String, Object>> sqlTable(String entity) {
        String table = Store.sqlTable(entity);
        if (table == null) {
            return null;
        }
        MainEntityType type = type(Store.table(entity));
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        try (DataSet ds = Sql.queryDataSet("SELECT * FROM " + table, null)) {
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    m.put(field(type, names[i]), row.get(i));
                }
                rows.put(key(m.get("id")), m);
            }
        }
        return rows;
    }

    /**
     * The field of a table column: the property of that alias; fid the id; f&lt;name&gt; the field &lt;name&gt;
     * (f&lt;name&gt;id the reference &lt;name&gt; when the type has it).
     */
    private static String field(DynamicObjectType type, String column) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (column.equalsIgnoreCase(p.getAlias())) {
                return p.getName();
            }
        }
        String f = "fid".equals(column) ? "id" : column.substring(1);
        String ref = f.endsWith("id") ? f.substring(0, f.length() - 2) : null;
        return ref != null && type.getProperty(f) == null && type.getProperty(ref) != null ? ref : f;
    }

    /** A record with the values its table row holds otherwise (written there by SQL). */
    private static DynamicObject overlay(DynamicObject rec, Map<String, Object> row) {
        row.forEach((f, v) -> {
            if (!eq(rec.get(f), v)) {
                rec.set(f, v);
            }
        });
        return rec;
    }

    /** Writes a record to its entity's SQL table, if it has one: the columns of its fields (references by id). */
    static void sqlWrite(String entity, DynamicObject rec) {
        String table = Store.sqlTable(entity);
        if (table == null) {
            return;
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String c : Sql.columns(table)) {
            String f = field(rec.getDynamicObjectType(), c);
            if (rec.getDynamicObjectType().getProperty(f) != null || "id".equals(f)) {
                Object v = flat(rec.get(f));
                cols.add(c);
                values.add(v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
            }
        }
        Sql.execute("MERGE INTO " + table + " (" + String.join(",", cols) + ") KEY (fid) VALUES ("
            + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
    }

    @SuppressWarnings("unchecked")
    private static Comparator<Object[]> comparator(List<String[]> order) {
        return (a, b) -> {
            for (String[] o : order) {
                int c = compare(value((DynamicObject) a[0], (Map<String, DynamicObject>) a[1], o[0]),
                    value((DynamicObject) b[0], (Map<String, DynamicObject>) b[1], o[0]));
                if (c != 0) {
                    return o[1] != null ? -c : c;
                }
            }
            return 0;
        };
    }

    /** "a desc, b" -> {path, "desc" or null}. */
    static List<String[]> order(String orderBy) {
        List<String[]> list = new ArrayList<>();
        if (orderBy != null) {
            for (String s : orderBy.split(",")) {
                String[] t = s.trim().split("\\s+");
                if (!t[0].isEmpty()) {
                    list.add(new String[]{t[0], t.length > 1 && "desc".equalsIgnoreCase(t[1]) ? "desc" : null});
                }
            }
        }
        return list;
    }

    static void paths(QFilter f, Collection<String> out) {
        if (f.getProperty() != null && literal(f.getProperty()) == NONE) {
            out.add(f.getProperty());
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            paths(n.getFilter(), out);
        }
    }

    /** For each path naming an entry (or a field of one), the entry names from the header down to it. */
    private static List<List<String>> chains(DynamicObjectType type, Collection<String> paths) {
        List<List<String>> chains = new ArrayList<>();
        for (String p : paths) {
            String head = p.split("\\.")[0];
            List<String> ch = chain(type, head, false);
            if (ch == null && type.getProperty(head) == null) {
                ch = chain(type, head, true);
            }
            if (ch != null && !chains.contains(ch)) {
                chains.add(ch);
            }
        }
        return chains;
    }

    private static List<String> chain(DynamicObjectType t, String key, boolean field) {
        IDataEntityProperty own = t.getProperty(key);
        if (!field && own instanceof EntryProp) {
            List<String> ch = new ArrayList<>();
            ch.add(key);
            return ch;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                List<String> sub = field && item.getProperty(key) != null && !(item.getProperty(key) instanceof EntryProp)
                    ? new ArrayList<>() : chain(item, key, field);
                if (sub != null) {
                    sub.add(0, p.getName());
                    return sub;
                }
            }
        }
        return null;
    }

    /** The joins of a record with the rows of the entries named (an empty entry joins as null). */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject rec, List<List<String>> chains) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        ctxs.add(new HashMap<>());
        for (List<String> ch : chains) {
            for (int i = 0; i < ch.size(); i++) {
                String name = ch.get(i);
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> c : ctxs) {
                    if (c.containsKey(name)) {
                        next.add(c);
                        continue;
                    }
                    DynamicObject owner = i == 0 ? rec : c.get(ch.get(i - 1));
                    List<DynamicObject> rows = owner == null ? Collections.emptyList()
                        : owner.getDynamicObjectCollection(name);
                    if (rows.isEmpty()) {
                        Map<String, DynamicObject> n = new HashMap<>(c);
                        n.put(name, null);
                        next.add(n);
                    }
                    for (DynamicObject r : rows) {
                        Map<String, DynamicObject> n = new HashMap<>(c);
                        n.put(name, r);
                        next.add(n);
                    }
                }
                ctxs = next;
            }
        }
        return ctxs;
    }

    /** A path's value in a join: "entry.field" from the joined row, a bare entry field from its row, else the header. */
    private static Object value(DynamicObject rec, Map<String, DynamicObject> ctx, String path) {
        Object lit = literal(path);
        if (lit != NONE) {
            return lit;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (ctx.containsKey(head)) {
            DynamicObject row = ctx.get(head);
            return row == null || dot < 0 ? row : row.get(path.substring(dot + 1));
        }
        if (rec.getDynamicObjectType().getProperty(head) == null) {
            for (DynamicObject row : ctx.values()) {
                if (row != null && row.getDynamicObjectType().getProperty(head) != null) {
                    return row.get(path);
                }
            }
        }
        return rec.get(path);
    }

    /** Saves records (new ids for new records and entry rows); the store keeps copies. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            if (o == null) {
                continue;
            }
            if (emptyPk(o.getPkValue())) {
                o.set("id", Store.newId());
            }
            entryIds(o);
            String entity = o.getDynamicObjectType().getName();
            Object id = key(o.getPkValue());
            if (o.getDynamicObjectType().isPartial()) {
                DynamicObject whole = stored(entity, id);
                o = merge(whole != null ? whole : newObject(type(entity)), copy(o));
            }
            Store.records(entity).put(id, copy(o));
            Store.changed(entity, id, false);
            sqlWrite(entity, o);
        }
        return objs;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : load(entity, filters, null, -1)) {
            ids.add(o.getPkValue());
        }
        return deletePks(entity, ids.toArray());
    }

    public static synchronized int deletePks(String entity, Object[] pks) {
        int n = 0;
        String table = Store.sqlTable(entity);
        for (Object pk : pks) {
            Object id = key(pk);
            int rows = table == null ? 0 : Sql.execute("DELETE FROM " + table + " WHERE fid = ?", new Object[]{id});
            if (Store.records(entity).remove(id) != null || rows > 0) {
                Store.changed(entity, id, true);
                n++;
            }
        }
        return n;
    }

    /** A copy of the store's records and changes, for a transaction to return to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
        Store.DATA.forEach((e, recs) -> {
            Map<Object, DynamicObject> m = new LinkedHashMap<>();
            recs.forEach((id, r) -> m.put(id, copy(r)));
            data.put(e, m);
        });
        Map<String, Map<Object, Boolean>> changed = new LinkedHashMap<>();
        Store.CHANGED.forEach((e, m) -> changed.put(e, new LinkedHashMap<>(m)));
        return new Object[]{data, changed};
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        Store.DATA.clear();
        Store.DATA.putAll((Map<String, Map<Object, DynamicObject>>) s[0]);
        Store.CHANGED.clear();
        Store.CHANGED.putAll((Map<String, Map<Object, Boolean>>) s[1]);
    }

    // ---------------------------------------------------------------- filters and values

    private static final Object NONE = new Object();

    /** A literal written as a filter's left side (1, '1'), else NONE. */
    static Object literal(String p) {
        if (NUM.matcher(p).matches()) {
            return new BigDecimal(p);
        }
        return p.length() > 1 && p.startsWith("'") && p.endsWith("'") ? p.substring(1, p.length() - 1).replace("''", "'") : NONE;
    }

    /** Evaluates a filter (its nests left to right) on values got by path. */
    public static boolean test(QFilter f, Function<String, Object> get) {
        boolean r = true;
        if (f.getProperty() != null) {
            Object lit = literal(f.getProperty());
            r = cmp(lit != NONE ? lit : get.apply(f.getProperty()), f.getCP(), f.getValue());
        }
        for (QFilter.QFilterNest n : f.getNests(false)) {
            r = "or".equalsIgnoreCase(n.getOp()) ? r || test(n.getFilter(), get) : r && test(n.getFilter(), get);
        }
        return r;
    }

    static boolean cmp(Object a, String cp, Object b) {
        String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "=":
                return eq(a, b);
            case "!=":
            case "<>":
                return !eq(a, b);
            case ">":
                return a != null && b != null && compare(a, b) > 0;
            case ">=":
                return a != null && b != null && compare(a, b) >= 0;
            case "<":
                return a != null && b != null && compare(a, b) < 0;
            case "<=":
                return a != null && b != null && compare(a, b) <= 0;
            case "in":
                return in(a, b);
            case "not in":
                return !in(a, b);
            case "like":
            case "ftlike":
                return like(a, b);
            case "not like":
                return !like(a, b);
            case "is null":
                return norm(a) == null;
            case "is not null":
                return norm(a) != null;
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private static boolean in(Object a, Object b) {
        for (Object v : values(b)) {
            if (eq(a, v)) {
                return true;
            }
        }
        return false;
    }

    /** The items of a collection or array value (a single value as one item). */
    public static List<Object> values(Object b) {
        List<Object> list = new ArrayList<>();
        if (b instanceof Collection) {
            list.addAll((Collection<?>) b);
        } else if (b != null && b.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(b); i++) {
                list.add(Array.get(b, i));
            }
        } else if (b != null) {
            list.add(b);
        }
        return list;
    }

    private static boolean like(Object a, Object b) {
        String s = toStr(norm(a));
        if (s == null || b == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : toStr(norm(b)).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    /** Blank text, zero and false count as empty: they equal null, as unset columns hold them. */
    private static boolean empty(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty()
            || v instanceof Number && new BigDecimal(v.toString()).signum() == 0 || Boolean.FALSE.equals(v);
    }

    private static boolean isNum(Object v) {
        return v instanceof Number || v instanceof String && NUM.matcher(((String) v).trim()).matches();
    }

    private static boolean isDate(Object a, Object b) {
        return a instanceof Date || b instanceof Date
            || a instanceof String && b instanceof String && DATE.matcher((String) a).matches() && DATE.matcher((String) b).matches();
    }

    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return empty(a) && empty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBool(a) == toBool(b);
        }
        if (isDate(a, b)) {
            return compare(a, b) == 0;
        }
        if (isNum(a) && isNum(b) && (a instanceof Number || b instanceof Number)) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Orders values: null first, numbers by value, dates by time, else as text. */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (isDate(a, b)) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (IllegalArgumentException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (isNum(a) && isNum(b)) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        return a.toString().compareTo(b.toString());
    }

    // ---------------------------------------------------------------- conversions

    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof Date ? format((Date) v) : v.toString();
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        for (String f : DATE_FORMATS) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = df.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) {
                return d;
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v);
        return s != null && ("1".equals(s.trim()) || "true".equalsIgnoreCase(s.trim()));
    }

    /** yyyy-MM-dd, with the time when it is not midnight. */
    public static String format(Date d) {
        String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }
}
