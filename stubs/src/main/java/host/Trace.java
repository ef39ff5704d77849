package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in (Kingdee Cosmic platform): what a run sent out of this module, for the runner's output:
 * service calls to other apps, MQ messages and files written.
 */
public final class Trace {
    private static final List<Map<String, Object>> DISPATCHED = new ArrayList<>();
    private static final List<Map<String, Object>> MQ = new ArrayList<>();
    private static final List<String> FILES = new ArrayList<>();

    private Trace() {
    }

    /**
     * The args array is kept as passed, not copied, and nothing is sent to the named app; the call
     * is only recorded.
     */
    public static synchronized void dispatched(String app, String service, String method, Object[] args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("app", app);
        call.put("service", service);
        call.put("method", method);
        call.put("args", args);
        DISPATCHED.add(call);
    }

    public static synchronized void mq(String queue, Object message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("queue", queue);
        m.put("message", message);
        MQ.add(m);
    }

    public static synchronized void file(String path) {
        FILES.add(path);
    }

    public static synchronized List<Map<String, Object>> dispatched() {
        return new ArrayList<>(DISPATCHED);
    }

    public static synchronized List<Map<String, Object>> mq() {
        return new ArrayList<>(MQ);
    }

    public static synchronized List<String> files() {
        return new ArrayList<>(FILES);
    }

    public static synchronized void clear() {
        DISPATCHED.clear();
        MQ.clear();
        FILES.clear();
    }
}
