package kd.bos.entity.property;

/** Host stand-in (Kingdee Cosmic platform): a measure-unit field. */
public class UnitProp extends BasedataProp {
}
