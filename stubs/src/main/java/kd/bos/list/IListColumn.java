package kd.bos.list;

/** Host stand-in (Kingdee Cosmic platform): a column of a list. */
public interface IListColumn {
    String getListFieldKey();
}
