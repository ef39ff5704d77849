package kd.bos.form.operate;

/**
 * Host stand-in (Kingdee Cosmic platform): an operation run from a form (the kinds are subclasses: Save, Delete,
 * Donothing, NewEntry...).
 */
public class FormOperate extends AbstractOperate {
}
