/*
 * Runs a Task's batches at the same time on one shared fixed pool of daemon threads. The pool is
 * sized to the CPU count, with a minimum of two.
 */
package kd.taxc.bdtaxr.common.threadpools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** 本应用的公共线程池：任务的每批数据提交为一个线程任务 */
public class ThreadPoolsService {
    private static final ThreadPoolsService INSTANCE = new ThreadPoolsService();
    private final ExecutorService pool = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), r -> {
                Thread t = new Thread(r, "bdtaxr-pool");
                // Daemon threads do not keep the JVM alive at shutdown.
                t.setDaemon(true);
                return t;
            });

    public static ThreadPoolsService getInstance() {
        return INSTANCE;
    }

    /**
     * Returns without waiting, with one future per batch in getValue order. The same Task instance
     * runs on several threads at once. Results and exceptions reach the caller only through
     * Future.get.
     */
    public List<Future<Object>> submitReturnFuture(Task task) {
        List<Future<Object>> futures = new ArrayList<>();
        for (Object value : task.getValue()) {
            futures.add(pool.submit(() -> task.executor(value)));
        }
        return futures;
    }
}
