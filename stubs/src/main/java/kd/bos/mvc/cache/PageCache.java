package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

/** Host stand-in (Kingdee Cosmic platform): the page cache of a page id; every instance of one page id sees the same entries. */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new HashMap<>();
    private final Map<String, String> entries;

    public PageCache(String pageId) {
        synchronized (PAGES) {
            entries = PAGES.computeIfAbsent(String.valueOf(pageId), k -> new LinkedHashMap<>());
        }
    }

    @Override
    public String get(String key) {
        return entries.get(key);
    }

    @Override
    public void put(String key, String value) {
        entries.put(key, value);
    }

    @Override
    public void remove(String key) {
        entries.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return entries;
    }
}
