package kd.bos.form;

/** Host stand-in (Kingdee Cosmic platform): how a form is shown. */
public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer, InCurrentForm
}
