package host;

import kd.bos.context.RequestContext;

/** Host stand-in (Kingdee Cosmic platform): the logged-in user of a run (defaults: 1, "u", org 100). */
public final class Session {
    private Session() {
    }

    public static void set(long userId, String userName, long orgId) {
        RequestContext.set(new RequestContext(userId, userName, orgId));
    }
}
