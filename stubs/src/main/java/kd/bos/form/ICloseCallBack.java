package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

/** Host stand-in (Kingdee Cosmic platform): what is told when a form opened with a close callback closes. */
public interface ICloseCallBack {
    void closedCallBack(ClosedCallBackEvent e);
}
