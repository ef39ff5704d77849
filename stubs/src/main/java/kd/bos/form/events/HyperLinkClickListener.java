package kd.bos.form.events;

/** Host stand-in (Kingdee Cosmic platform): listens to hyperlink clicks. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
