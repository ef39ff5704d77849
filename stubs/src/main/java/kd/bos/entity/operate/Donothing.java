package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

/** Host stand-in (Kingdee Cosmic platform): an operation with no standard work of its own (its plug-ins do the work), run from a form. */
public class Donothing extends FormOperate {
}
