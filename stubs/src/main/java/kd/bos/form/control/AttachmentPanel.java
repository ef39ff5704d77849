package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.UploadListener;

/** Host stand-in (Kingdee Cosmic platform): an attachment panel: the files uploaded to it. */
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        addListener(listener);
    }

    public void addMarkListener(AttachmentMarkListener listener) {
        addListener(listener);
    }

    /** Adds an uploaded file (host side). */
    public void add(Map<String, Object> attachment) {
        attachments.add(attachment);
        record("attachments", new ArrayList<>(attachments));
    }

    /** The files now in the panel. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void remove(Map<String, Object> attachment) {
        Object uid = attachment.get("uid");
        attachments.removeIf(a -> a.equals(attachment) || uid != null && uid.equals(a.get("uid")));
        record("attachments", new ArrayList<>(attachments));
    }
}
