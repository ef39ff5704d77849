package kd.bos.license.api;

/** Host stand-in (Kingdee Cosmic platform): a licence check's answer; this host holds no licence, so it refuses. */
public class LicenseCheckResult {
    private final String msg;

    public LicenseCheckResult(String group) {
        this.msg = "No licence for " + group + ": the licence service of this host refuses every check.";
    }

    public boolean getHasLicense() {
        return false;
    }

    public String getMsg() {
        return msg;
    }
}
