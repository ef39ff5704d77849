package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): the orgs a user may act for: every org, or (here) none. */
public class HasPermOrgResult {
    private final boolean allOrgs;

    public HasPermOrgResult(boolean allOrgs) {
        this.allOrgs = allOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    /** The orgs, listed only when not all orgs are allowed (no user holds single orgs here). */
    public List<Long> getHasPermOrgs() {
        return new ArrayList<>();
    }
}
