package kd.bos.metadata.entity.commonfield;

/** Host stand-in (Kingdee Cosmic platform): the metadata of an integer field. */
public class IntegerField extends Field {
    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
