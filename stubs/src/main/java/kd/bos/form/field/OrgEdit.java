package kd.bos.form.field;

/** Host stand-in (Kingdee Cosmic platform): an organization field editor. */
public class OrgEdit extends BasedataEdit {
}
