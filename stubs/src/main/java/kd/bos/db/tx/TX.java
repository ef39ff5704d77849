package kd.bos.db.tx;

/** Host stand-in (Kingdee Cosmic platform): transactions over the in-memory store and SQL database. */
public class TX {
    /** Joins the open transaction, or opens one. */
    public static TXHandle required() {
        return TXHandle.open(false);
    }

    public static TXHandle required(String name) {
        return TXHandle.open(false);
    }

    /** Opens a transaction of its own (rolled back alone). */
    public static TXHandle requiresNew() {
        return TXHandle.open(true);
    }

    public static TXHandle requiresNew(String name) {
        return TXHandle.open(true);
    }
}
