package kd.bos.algo;

/** Host stand-in (Kingdee Cosmic platform): makes row metas. */
public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames, dataTypes);
    }
}
