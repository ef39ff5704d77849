package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

/** Host stand-in (Kingdee Cosmic platform): a text per language (locale id -> text); zh_CN is the default. */
public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        String v = get(DEFAULT);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    @Override
    public String getDefaultItem() {
        return getLocaleValue();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
