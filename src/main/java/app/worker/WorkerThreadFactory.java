package app.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the disk-IO threads of WorkerPool, numbered in creation order: arch_disk_io_0,
 * arch_disk_io_1, ...
 */
public final class WorkerThreadFactory implements ThreadFactory {
    /**
     * Atomic because the pool may ask for threads from several threads; names stay unique and
     * start at arch_disk_io_0.
     */
    private final AtomicInteger threadId = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setName(String.format("arch_disk_io_%d", threadId.getAndIncrement()));
        return thread;
    }
}
