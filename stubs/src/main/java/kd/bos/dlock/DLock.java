package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

/** Host stand-in (Kingdee Cosmic platform): a named lock, held by one DLock at a time within the process. */
public class DLock {
    private static final Map<String, DLock> HELD = new HashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        synchronized (HELD) {
            DLock holder = HELD.putIfAbsent(key, this);
            return holder == null || holder == this;
        }
    }

    public boolean tryLock(long waitMillis) {
        return tryLock();
    }

    public void unlock() {
        synchronized (HELD) {
            HELD.remove(key, this);
        }
    }
}
