package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to marks set on attachments (no mark is set by the stand-in). */
public interface AttachmentMarkListener {
}
