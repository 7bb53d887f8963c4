/*
 * Runs jobs on a fixed-size thread pool. submit wraps each job in a Worker, which is at once the
 * Runnable given to the pool, the ResultFuture returned to the caller and the JobContext the job
 * polls. Cancelling only sets a flag: a job still queued is skipped, and a running job stops only
 * if it checks jc.isCancelled() itself.
 */
package app.thumbs;

import android.os.Process;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.NamedThreadFactory;

/**
 * Runs jobs on a fixed pool of background threads and hands each result to its callback.
 */
public class JobExecutor {

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    private final ExecutorService executor;

    public JobExecutor(int threads) {
        // Threads come from NamedThreadFactory, given the name job and Android's background
        // priority.
        executor = Executors.newFixedThreadPool(threads,
                new NamedThreadFactory("job", Process.THREAD_PRIORITY_BACKGROUND));
    }

    public <T> ResultFuture<T> submit(Job<T> job, LoadCallback<T> callback) {
        Worker<T> worker = new Worker<T>(job, callback);
        executor.execute(worker);
        return worker;
    }

    private static class Worker<T> implements Runnable, ResultFuture<T>, JobContext {
        private final Job<T> job;
        private final LoadCallback<T> callback;
        /**
         * Volatile because cancel() runs on the caller's thread, while run() and the job read the
         * flag on a pool thread without a lock.
         */
        private volatile boolean cancelled;
        private boolean done;
        private T result;

        Worker(Job<T> job, LoadCallback<T> callback) {
            this.job = job;
            this.callback = callback;
        }

        /**
         * A job cancelled before it starts does not run; a failing job gives null. Either way the
         * callback is called.
         */
        @Override
        public void run() {
            T value = null;
            if (!cancelled) {
                try {
                    value = job.run(this);
                } catch (Throwable ex) {
                    Log.w("JobExecutor", "job failed", ex);
                }
            }
            // done and result are set together under the monitor, and notifyAll wakes every thread
            // blocked in get().
            synchronized (this) {
                result = value;
                done = true;
                notifyAll();
            }
            // Called after the lock is released and done is set, so the callback can call get()
            // without blocking.
            if (callback != null) {
                callback.onComplete(this);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return done;
        }

        /**
         * Waits for the job to finish.
         */
        @Override
        public synchronized T get() {
            while (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and null is returned, which a caller cannot
                    // tell apart from a null result.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return result;
        }
    }
}
