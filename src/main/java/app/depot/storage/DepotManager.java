/*
 * Keeps one process-wide pool of four threads, created on the first getExecutor call and named
 * depot-0, depot-1 and so on through NamedThreadFactory.
 */
package app.depot.storage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

final class DepotManager {
    
    /**
     * volatile so that the double-checked lock publishes a fully built pool to other threads.
     */
    private static volatile ExecutorService executor;
    
    /** The one executor shared by every load, made on first use. */
    static ExecutorService getExecutor() {
        if (executor == null) {
            synchronized (DepotManager.class) {
                // Checked again under the lock so that two racing callers create only one pool.
                if (executor == null) {
                    executor = Executors.newFixedThreadPool(4, new NamedThreadFactory(
                            Executors.defaultThreadFactory(), "depot-%d", new AtomicLong()));
                }
            }
        }
        return executor;
    }
}
