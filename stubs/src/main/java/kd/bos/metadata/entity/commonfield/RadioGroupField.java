package kd.bos.metadata.entity.commonfield;

/** Host stand-in (Kingdee Cosmic platform): the metadata of a radio group field; its value is the chosen radio's item. */
public class RadioGroupField extends Field {
}
