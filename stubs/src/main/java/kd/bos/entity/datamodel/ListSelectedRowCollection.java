/*
 * A row list whose getPrimaryKeyValues returns keys in list order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

/** Host stand-in (Kingdee Cosmic platform): the selected rows of a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }
}
