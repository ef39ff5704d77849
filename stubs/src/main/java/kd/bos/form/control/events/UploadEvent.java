package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Host stand-in (Kingdee Cosmic platform): files uploaded to (or removed from) a control; urls are the files' paths or
 * descriptions.
 */
public class UploadEvent extends EventObject {
    private final Object[] urls;
    private boolean cancel;
    private String cancelMsg;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    public Object[] getUrls() {
        return urls;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMsg() {
        return cancelMsg;
    }

    public void setCancelMsg(String cancelMsg) {
        this.cancelMsg = cancelMsg;
    }
}
