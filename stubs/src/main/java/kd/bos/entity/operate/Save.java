package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Host stand-in (Kingdee Cosmic platform): the save operation, run from a form. */
public class Save extends FormOperate {
}
