/*
 * Associates an entity name with extra filters for income tax fetches. Each filter pairs item
 * numbers with a property, comparison operator and value, which getFilter turns into a QFilter. No
 * constants are declared, so values() is empty.
 */
package kd.taxc.bdtaxr.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 企业所得税取数时按实体、项目编码追加的过滤条件。
 * 本模块未登记任何追加条件。
 */
public enum RuleFilterEnum {
    ;

    private final String entryName;
    private final List<FilterEnum> filterEnumList;

    RuleFilterEnum(String entryName, FilterEnum... filters) {
        this.entryName = entryName;
        // Arrays.asList gives a fixed-size list over the varargs array; with no filters passed the
        // list is empty.
        this.filterEnumList = Arrays.asList(filters);
    }

    public String getEntryName() {
        return entryName;
    }

    public List<FilterEnum> getFilterEnumList() {
        return filterEnumList;
    }

    /** 项目编码（逗号分隔）及其过滤条件 */
    public static class FilterEnum {
        private final String itemNumber;
        private final String property;
        private final String cp;
        private final Object value;

        public FilterEnum(String itemNumber, String property, String cp, Object value) {
            this.itemNumber = itemNumber;
            this.property = property;
            this.cp = cp;
            this.value = value;
        }

        public String getItemNumber() {
            return itemNumber;
        }

        public QFilter getFilter() {
            // Each call builds a new QFilter from the stored property, operator and value.
            return new QFilter(property, cp, value);
        }
    }
}
