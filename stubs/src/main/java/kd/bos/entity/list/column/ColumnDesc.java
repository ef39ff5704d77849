package kd.bos.entity.list.column;

/** Host stand-in (Kingdee Cosmic platform): the description of a plain list column. */
public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String key) {
        super(key);
    }
}
