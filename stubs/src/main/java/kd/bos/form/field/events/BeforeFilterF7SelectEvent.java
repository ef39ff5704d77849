package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Host stand-in (Kingdee Cosmic platform): told before the selection list of a filter field opens (filter grid or
 * filter container).
 */
public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private final String refPropKey;
    private final int rowIndex;
    private String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();
    private final List<QFilter> customQFilters = new ArrayList<>();
    private Object[] selectedIds;
    private boolean cancel;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId, String refPropKey,
                                     int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
        this.refPropKey = refPropKey;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public void setSelectedIds(Object[] selectedIds) {
        this.selectedIds = selectedIds;
    }

    /** The ids the list opens with selected (host side). */
    public Object[] getSelectedIds() {
        return selectedIds;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
