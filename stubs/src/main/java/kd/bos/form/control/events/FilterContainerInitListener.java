package kd.bos.form.control.events;

/** Host stand-in (Kingdee Cosmic platform): listens to the setting up of a filter container. */
public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
