package kd.bos.form;

/** Host stand-in (Kingdee Cosmic platform): the buttons of a message box. */
public enum MessageBoxOptions {
    OK, OKCancel, RetryCancel, YesNo, YesNoCancel
}
