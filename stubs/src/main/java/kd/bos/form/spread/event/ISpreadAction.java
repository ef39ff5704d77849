package kd.bos.form.spread.event;

/**
 * Host stand-in (Kingdee Cosmic platform): the service of a spreadsheet control, held by its view (no calls from the
 * host).
 */
public interface ISpreadAction {
}
