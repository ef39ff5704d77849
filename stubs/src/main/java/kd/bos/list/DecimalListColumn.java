package kd.bos.list;

/** Host stand-in (Kingdee Cosmic platform): a list column of a decimal field. */
public class DecimalListColumn extends ListColumn {
    private boolean zeroShow;

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
