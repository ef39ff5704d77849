package kd.bos.bill;

/** Host stand-in (Kingdee Cosmic platform): the status a bill is opened in. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
