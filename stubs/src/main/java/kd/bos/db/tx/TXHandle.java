package kd.bos.db.tx;

import host.Orm;
import host.Sql;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Host stand-in (Kingdee Cosmic platform): an open transaction. One that starts a transaction takes a snapshot of the
 * store and a SQL savepoint; markRollback (also from a handle that joined it) makes close() return to them.
 */
public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);
    private final TXHandle owner;
    private Object snapshot;
    private Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    private TXHandle(TXHandle joined) {
        owner = joined == null ? this : joined;
        if (joined == null) {
            snapshot = Orm.snapshot();
            savepoint = Sql.begin();
        }
    }

    static TXHandle open(boolean requiresNew) {
        Deque<TXHandle> open = OPEN.get();
        TXHandle h = new TXHandle(requiresNew || open.isEmpty() ? null : open.peek().owner);
        open.push(h);
        return h;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        OPEN.get().remove(this);
        if (owner == this) {
            if (rollback) {
                Orm.restore(snapshot);
            }
            Sql.end(savepoint, rollback);
        }
    }
}
