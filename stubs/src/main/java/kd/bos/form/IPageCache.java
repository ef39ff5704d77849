package kd.bos.form;

import java.util.Map;

/** Host stand-in (Kingdee Cosmic platform): the string cache of one page. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}
