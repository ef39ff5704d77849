package kd.bos.form.field;

/** Host stand-in (Kingdee Cosmic platform): a multi-select combo field editor. */
public class MulComboEdit extends ComboEdit {
}
