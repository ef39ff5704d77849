package kd.bos.entity;

/** Host stand-in (Kingdee Cosmic platform): an app of the cloud; its id is its number here. */
public class AppInfo {
    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    public String getId() {
        return number;
    }

    public String getNumber() {
        return number;
    }
}
