package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

/** Host stand-in (Kingdee Cosmic platform): user services; the user is the session's (host.Session). */
public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
