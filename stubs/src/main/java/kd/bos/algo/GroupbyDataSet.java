package kd.bos.algo;

import host.Orm;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Host stand-in (Kingdee Cosmic platform): a grouping of DataSet rows with the sums to compute per group. */
public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String> sumFields = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        sumFields.add(field);
        return this;
    }

    /** One row per group: the group fields, then the sums (nulls count as zero). */
    public DataSet finish() {
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : source) {
            List<Object> key = new ArrayList<>();
            for (String f : groupFields) {
                key.add(row.get(f));
            }
            Object[] out = groups.get(key);
            if (out == null) {
                out = Arrays.copyOf(key.toArray(), groupFields.length + sumFields.size());
                for (int i = 0; i < sumFields.size(); i++) {
                    out[groupFields.length + i] = BigDecimal.ZERO;
                }
                groups.put(key, out);
            }
            for (int i = 0; i < sumFields.size(); i++) {
                int at = groupFields.length + i;
                out[at] = ((BigDecimal) out[at]).add(Orm.toDecimal(row.get(sumFields.get(i))));
            }
        }
        List<String> names = new ArrayList<>(Arrays.asList(groupFields));
        names.addAll(sumFields);
        return new DataSet(new RowMeta(names.toArray(new String[0]), null), new ArrayList<>(groups.values()));
    }
}
