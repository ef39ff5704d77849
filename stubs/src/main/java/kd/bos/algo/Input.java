package kd.bos.algo;

/** Host stand-in (Kingdee Cosmic platform): a source of rows for a DataSet. */
public interface Input {
    RowMeta getRowMeta();
}
