/*
 * Number, name and main org stay null unless the four-argument constructor sets them.
 */
package kd.bos.entity.datamodel;

/** Host stand-in (Kingdee Cosmic platform): one selected row of a list: pk, number, name, main org. */
public class ListSelectedRow {
    private final Object primaryKeyValue;
    private String number;
    private String name;
    private Object mainOrgId;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public ListSelectedRow(Object primaryKeyValue, String number, String name, Object mainOrgId) {
        this(primaryKeyValue);
        this.number = number;
        this.name = name;
        this.mainOrgId = mainOrgId;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Object getMainOrgId() {
        return mainOrgId;
    }
}
