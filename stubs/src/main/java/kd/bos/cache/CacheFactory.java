package kd.bos.cache;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

/** Host stand-in (Kingdee Cosmic platform): gives the caches (the temp-file cache). */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCacheDownloadable tempFileCache = new TempFileCacheDownloadable();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCacheDownloadable getTempFileCache() {
        return tempFileCache;
    }
}
