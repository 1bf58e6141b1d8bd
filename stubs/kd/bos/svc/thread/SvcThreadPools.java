// Stand-in for the platform (absent here): runs background tasks on daemon threads.
package kd.bos.svc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SvcThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "svc-task");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task, SvcTaskType type) {
        POOL.execute(task);
    }
}
