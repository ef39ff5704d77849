package kd.bos.entity;

/** Host stand-in (Kingdee Cosmic platform): app metadata by app number. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
