package kd.bos.dataentity.entity;

/** Host stand-in (Kingdee Cosmic platform): the value of a multi-language field of a data record. */
public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
