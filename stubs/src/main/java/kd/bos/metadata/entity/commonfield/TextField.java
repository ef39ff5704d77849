package kd.bos.metadata.entity.commonfield;

/** Host stand-in (Kingdee Cosmic platform): the metadata of a text field. */
public class TextField extends Field {
}
