package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Host stand-in (Kingdee Cosmic platform): builds the show parameter of a list form of an entity. */
public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entityId);
        p.setMultiSelect(isMultiSelect);
        return p;
    }

    /** f7Style (how the list is laid out) has no effect in the stand-in. */
    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect, int f7Style) {
        return createShowListForm(entityId, isMultiSelect);
    }

    /** f7Style and the last flag have no effect in the stand-in. */
    public static ListShowParameter createShowListForm(String entityId, boolean isMultiSelect, int f7Style,
                                                       boolean flag) {
        return createShowListForm(entityId, isMultiSelect);
    }
}
