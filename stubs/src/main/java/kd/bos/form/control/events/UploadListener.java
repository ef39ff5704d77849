package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to uploads. */
public interface UploadListener {
    default void upload(UploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
