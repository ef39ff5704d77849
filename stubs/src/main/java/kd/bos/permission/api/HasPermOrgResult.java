package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in (Kingdee Cosmic platform): the orgs a user may act for; the session user may act for every org. */
public class HasPermOrgResult {
    public boolean hasAllOrgPerm() {
        return true;
    }

    /** The orgs, listed only when not all orgs are allowed (never here). */
    public List<Long> getHasPermOrgs() {
        return new ArrayList<>();
    }
}
