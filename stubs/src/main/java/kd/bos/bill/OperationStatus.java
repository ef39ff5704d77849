package kd.bos.bill;

/** Host stand-in (Kingdee Cosmic platform): the status a form is opened in. */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
