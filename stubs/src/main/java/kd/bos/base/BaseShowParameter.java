package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** Host stand-in (Kingdee Cosmic platform): what a base-data form is opened with. */
public class BaseShowParameter extends BillShowParameter {
}
