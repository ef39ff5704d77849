package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** Host stand-in (Kingdee Cosmic platform): a list column: key, field, caption, order and visibility. */
public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private String fieldName;
    private LocaleString caption;
    private int seq;
    private int visible;

    public ListColumn() {
    }

    /** A column showing one field under its own name. */
    public ListColumn(String fieldKey) {
        this.key = fieldKey;
        this.listFieldKey = fieldKey;
        this.fieldName = fieldKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Caption, order and visibility are only stored in this stub; on the platform they decide how
     * the column shows.
     */
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
