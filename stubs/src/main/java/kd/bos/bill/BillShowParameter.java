package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** Host stand-in (Kingdee Cosmic platform): what a bill form is opened with: the bill's pk and status. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status; the form's status follows it. */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
