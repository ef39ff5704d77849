package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Host stand-in (Kingdee Cosmic platform): the delete operation, run from a form. */
public class Delete extends FormOperate {
}
