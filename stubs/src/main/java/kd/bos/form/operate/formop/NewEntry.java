package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** Host stand-in (Kingdee Cosmic platform): the form operation that adds an entry row. */
public class NewEntry extends FormOperate {
}
