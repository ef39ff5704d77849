package kd.bos.algo.input;

import java.util.Collection;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

/** Host stand-in (Kingdee Cosmic platform): rows given as a collection of value arrays. */
public class CollectionInput implements Input {
    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Collection<Object[]> getRows() {
        return rows;
    }
}
