package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

/** Host stand-in (Kingdee Cosmic platform): an image (used as an upload button). */
public class Image extends Control {
    public void addUploadListener(UploadListener listener) {
        addListener(listener);
    }
}
