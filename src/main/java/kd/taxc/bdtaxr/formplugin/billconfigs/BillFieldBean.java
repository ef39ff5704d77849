/*
 * Immutable description of one bill field: its code, display name, referenced base data entity and
 * nesting level. BillFieldsListPlugin builds nested codes and names by joining the parent's with a
 * dot, so a field under "org" gets a code such as "org.number".
 */
package kd.taxc.bdtaxr.formplugin.billconfigs;

/** 单据字段：编码（下级字段为“上级.字段”）、名称、引用的基础资料实体、层级 */
public class BillFieldBean {
    private final String number;
    private final String name;
    private final String refEntityKey;
    private final int level;

    public BillFieldBean(String number, String name, String refEntityKey, int level) {
        this.number = number;
        this.name = name;
        this.refEntityKey = refEntityKey;
        this.level = level;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public int getLevel() {
        return level;
    }
}
