package kd.bos.algo;

import host.Orm;
import java.math.BigDecimal;
import java.util.Date;

/** Host stand-in (Kingdee Cosmic platform): one DataSet row; getters by field name (any case) or index; null stays null. */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public Object get(int index) {
        return values[index];
    }

    public String getString(String field) {
        return Orm.toStr(get(field));
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : Orm.toLong(v);
    }

    public Integer getInteger(String field) {
        Object v = get(field);
        return v == null ? null : (int) Orm.toLong(v);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null ? null : Orm.toDecimal(v);
    }

    public Date getDate(String field) {
        return Orm.toDate(get(field));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        return v == null ? null : Orm.toBool(v);
    }
}
