/*
 * Keeps one record of a form's entity in memory and serves field reads and writes and entry-row
 * edits on it. A field missing from the header is resolved to the entry or sub-entry that has it,
 * using the current row of the parent entry. Each write converts the value to the field's type
 * and, unless it falls between beginInit and endInit or the value is unchanged, fires
 * propertyChanged on the view's plug-ins.
 */
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * Host stand-in (Kingdee Cosmic platform): the data model of a form: one record of its entity with its entries. A
 * field not on the header is looked up in the entries and their sub-entries (those of the parent's current row); a
 * value set fires propertyChanged on the view's plug-ins (not between beginInit and endInit). Reference fields set
 * by id (or {"id":..}) hold the referenced record.
 */
public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private String lastEntry;
    /** The entry whose row ids were last set by setValue("id", v, row): an "id" at a row is of that entry. */
    private String idEntry;
    private int initDepth;
    private boolean dataChanged;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = Orm.newObject(type);
    }

    /** Puts a new record with the type's defaults (and its entries' default rows) in the model. */
    public void createNewData() {
        DynamicObject o = Orm.newObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            int rows = p instanceof EntryProp ? Meta.defaultRows(((EntryProp) p).getDynamicCollectionItemPropertyType()) : 0;
            for (int i = 0; i < rows; i++) {
                o.getDynamicObjectCollection(p.getName()).addNew();
            }
        }
        setDataEntity(o);
    }

    /** Puts a (loaded) record in the model. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
        lastEntry = null;
        idEntry = null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = data.getDynamicObjectType().getProperty(name);
        if (p != null) {
            return p;
        }
        String entry = entryOf(name);
        return entry == null ? null : entryType(entry).getProperty(name);
    }

    /** The entry (or sub-entry of an entry) that has a field (null: a header field or unknown). */
    private String entryOf(String name) {
        DynamicObjectType head = data.getDynamicObjectType();
        if (head.getProperty(name) != null) {
            return null;
        }
        for (IDataEntityProperty p : new ArrayList<>(head.getProperties())) {
            DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
            if (item != null && item.getProperty(name) != null) {
                return p.getName();
            }
            for (IDataEntityProperty sub : item == null ? new ArrayList<IDataEntityProperty>() : new ArrayList<>(item.getProperties())) {
                if (sub instanceof EntryProp && ((EntryProp) sub).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                    return sub.getName();
                }
            }
        }
        return null;
    }

    /** The row type of an entry or sub-entry (null: unknown). */
    private DynamicObjectType entryType(String entryKey) {
        String parent = parentEntry(entryKey);
        DynamicObjectType t = parent == null ? data.getDynamicObjectType()
                : ((EntryProp) data.getDynamicObjectType().getProperty(parent)).getDynamicCollectionItemPropertyType();
        IDataEntityProperty p = t.getProperty(entryKey);
        return p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
    }

    /** The entry whose rows hold a sub-entry (null: a header entry or unknown). */
    private String parentEntry(String entryKey) {
        DynamicObjectType head = data.getDynamicObjectType();
        if (head.getProperty(entryKey) != null) {
            return null;
        }
        for (IDataEntityProperty p : new ArrayList<>(head.getProperties())) {
            if (p instanceof EntryProp
                    && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(entryKey) instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    /** The record that holds a field at a row: the header, or a row of the field's entry. */
    private DynamicObject owner(String name, int rowIndex, boolean rowGiven) {
        String entry = entryOf(name);
        DynamicObjectType last = lastEntry == null ? null : entryType(lastEntry);
        if (entry == null && rowGiven && rowIndex >= 0 && (data.getDynamicObjectType().getProperty(name) == null
                || last != null && last.getProperty(name) != null)) {
            entry = "id".equals(name) && idEntry != null ? idEntry : lastEntry;
        }
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowGiven ? rowIndex : getEntryCurrentRowIndex(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        DynamicObject o = owner(name, -1, false);
        return o == null ? null : o.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject o = owner(name, rowIndex, true);
        return o == null ? null : o.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        set(name, value, -1, false);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        set(name, value, rowIndex, true);
    }

    private void set(String name, Object value, int rowIndex, boolean rowGiven) {
        idEntry = "id".equals(name) && rowGiven ? lastEntry : idEntry;
        DynamicObject o = owner(name, rowIndex, rowGiven);
        if (o == null) {
            throw new IndexOutOfBoundsException("no row " + rowIndex + " for field " + name);
        }
        Object old = o.get(name);
        Object v = convert(o, name, value);
        o.set(name, v);
        if (initDepth == 0 && view != null && !Objects.equals(old, v)) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(name);
            int row = o == data ? -1 : getRows(o).indexOf(o);
            PropertyChangedArgs args = new PropertyChangedArgs(this, p != null ? p : new DynamicProperty(name, null),
                    new ChangeData[]{new ChangeData(row, o, old, v)});
            view.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    private DynamicObjectCollection getRows(DynamicObject row) {
        for (IDataEntityProperty p : data.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && getEntryEntity(p.getName()).contains(row)) {
                return getEntryEntity(p.getName());
            }
            for (IDataEntityProperty sub : p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()
                    : new ArrayList<IDataEntityProperty>()) {
                if (sub instanceof EntryProp && getEntryEntity(sub.getName()).contains(row)) {
                    return getEntryEntity(sub.getName());
                }
            }
        }
        return new DynamicObjectCollection();
    }

    /** A value as the field holds it: references as records, decimals, longs and dates typed, text never null. */
    private static Object convert(DynamicObject owner, String name, Object value) {
        IDataEntityProperty p = owner.getDynamicObjectType().getProperty(name);
        if (value instanceof Map && !(value instanceof DynamicObject)) {
            Object id = ((Map<?, ?>) value).get("id");
            return id == null ? null : Orm.refOf(owner, name, id);
        }
        if (value == null && p instanceof TextProp) {
            return "";
        }
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        boolean number = value instanceof Number || value instanceof String && ((String) value).matches("\\d+");
        if (p instanceof BasedataProp || p == null && name.endsWith("org") && number) {
            return Orm.refOf(owner, name, value);
        }
        if (p instanceof DecimalProp && !(value instanceof BigDecimal)) {
            return Orm.toDecimal(value);
        }
        if (p instanceof LongProp && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (p instanceof DateTimeProp && value instanceof String) {
            return Orm.toDate(value);
        }
        return value;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntry(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return row != null ? row.getDynamicObjectCollection(entryKey) : new DynamicObjectCollection(entryType(entryKey), null);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int startRow, int endRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(Math.max(0, startRow), Math.min(endRow, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : getEntryRowCount(entryKey) > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
        lastEntry = entryKey;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int first = rows.size();
        int[] made = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows.addNew();
            made[i] = first + i;
        }
        if (rowCount > 0) {
            setEntryCurrentRowIndex(entryKey, made[rowCount - 1]);
        }
        if (initDepth == 0 && view != null && rowCount > 0) {
            IDataEntityProperty p = data.getDynamicObjectType().getProperty(entryKey);
            EntryProp entry = p instanceof EntryProp ? (EntryProp) p
                    : new EntryProp(entryKey, rows.getDynamicObjectType());
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entry);
            view.fire(plugin -> plugin.afterAddRow(args));
        }
        return made;
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            int current = getEntryCurrentRowIndex(entryKey);
            currentRows.put(entryKey, Math.min(current, rows.size() - 1));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    /** Removes the entry rows that hold no value (all fields empty, zero or false). */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : new ArrayList<>(data.getDynamicObjectType().getProperties())) {
            if (p instanceof EntryProp) {
                getEntryEntity(p.getName()).removeIf(FormModel::noData);
            }
        }
    }

    private static boolean noData(DynamicObject row) {
        for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
            if (Arrays.asList("id", "seq").contains(p.getName())) {
                continue;
            }
            Object v = row.get(p.getName());
            boolean empty = v == null || "".equals(v) || Boolean.FALSE.equals(v)
                    || v instanceof Number && new BigDecimal(v.toString()).signum() == 0
                    || v instanceof List && ((List<?>) v).isEmpty();
            if (!empty) {
                return false;
            }
        }
        return true;
    }
}
