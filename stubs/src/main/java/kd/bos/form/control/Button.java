package kd.bos.form.control;

/** Host stand-in (Kingdee Cosmic platform): a button. */
public class Button extends Control {
}
