package kd.bos.form;

/** Host stand-in (Kingdee Cosmic platform): the kind of a confirm box. */
public enum ConfirmTypes {
    Default, Save, Delete
}
