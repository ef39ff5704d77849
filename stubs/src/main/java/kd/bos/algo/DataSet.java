package kd.bos.algo;

import host.Orm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in (Kingdee Cosmic platform): in-memory rows read once by a cursor (hasNext/next or for-each);
 * filter (expression text as QFilter.toString() writes it), union by field name, groupBy/sum/finish.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new Row(rowMeta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    public DataSet copy() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }

    public DataSet filter(String expression) {
        QFilter f = QFilter.of(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] values : rows) {
            Row row = new Row(rowMeta, values);
            if (Orm.test(f, row::get)) {
                out.add(values);
            }
        }
        return new DataSet(rowMeta, out);
    }

    /** This set's rows then the other's, the other's fields taken by this set's field names. */
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows);
        String[] names = rowMeta.getFieldNames();
        for (Object[] values : other.rows) {
            Row row = new Row(other.rowMeta, values);
            Object[] mapped = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                mapped[i] = row.get(names[i]);
            }
            out.add(mapped);
        }
        return new DataSet(rowMeta, out);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(copy(), fields);
    }
}
