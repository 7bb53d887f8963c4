/*
 * Creates threads named prefix plus a running number that set their own OS priority when started.
 */
package io;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    /**
     * Starts at 0, so threads are named prefix-0, prefix-1 and so on.
     */
    private final AtomicInteger threadCount = new AtomicInteger();
    private final String prefix;
    private final int priority;

    public NamedThreadFactory(final String prefix, int priority) {
        this.prefix = prefix;
        this.priority = priority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        Thread thread = new Thread(runnable, prefix + "-" + threadCount.getAndIncrement()) {
            @Override
            public void run() {
                // Set inside run because Process.setThreadPriority affects the calling thread,
                // which here is the new thread itself.
                Process.setThreadPriority(priority);
                super.run();
            }
        };
        return thread;
    }
}
