package kd.bos.upload;

/** Host stand-in (Kingdee Cosmic platform): the options of an upload dialog. */
public class UploadOption {
    private boolean multiple;
    private String title;
    private String suffix;
    private long limitSize;

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setLimitSize(long limitSize) {
        this.limitSize = limitSize;
    }
}
