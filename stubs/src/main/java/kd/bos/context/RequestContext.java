package kd.bos.context;

import kd.bos.lang.Lang;

/** Host stand-in (Kingdee Cosmic platform): the current user, org and language; set by host.Session. */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext(1L, "u", 100L);
    private final long userId;
    private final String userName;
    private final long orgId;

    public RequestContext(long userId, String userName, long orgId) {
        this.userId = userId;
        this.userName = userName;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Makes a context the current one (host.Session). */
    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * Always zh_CN in this stub, whereas the platform gives the current user's language.
     */
    public Lang getLang() {
        return Lang.zh_CN;
    }
}
