package kd.bos.dataentity.entity;

/** Host stand-in (Kingdee Cosmic platform): a text held per language. */
public interface ILocaleString {
    String getLocaleValue();

    String getDefaultItem();
}
