package kd.bos.form.control;

/** Host stand-in (Kingdee Cosmic platform): a toolbar. */
public class Toolbar extends Control {
}
