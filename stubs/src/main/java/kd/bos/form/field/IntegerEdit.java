package kd.bos.form.field;

/** Host stand-in (Kingdee Cosmic platform): an integer field editor. */
public class IntegerEdit extends FieldEdit {
}
