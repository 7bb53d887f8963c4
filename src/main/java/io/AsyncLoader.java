/*
 * Decodes bitmaps on a small shared pool and hands each caller a handle to the result. load wraps
 * a LoadRequest in a LoadTask, queues it and returns the task as its ResultFuture. When the task
 * ends, done passes it to the callback, which can read the bitmap or null through get.
 */
package io;

import android.graphics.Bitmap;
import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import app.thumbs.LoadCallback;
import app.thumbs.ResultFuture;

/**
 * Runs image decodes on background threads and reports each to its callback on that thread.
 */
public class AsyncLoader {
    /**
     * Two threads at background priority, so at most two decodes run at once and the rest wait in
     * the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2,
            new NamedThreadFactory("AsyncLoader", Process.THREAD_PRIORITY_BACKGROUND));

    public ResultFuture<Bitmap> load(LoadRequest request, LoadCallback<Bitmap> callback) {
        LoadTask task = new LoadTask(request, callback);
        executor.execute(task);
        return task;
    }

    private static class LoadTask extends FutureTask<Bitmap> implements ResultFuture<Bitmap> {
        private final LoadCallback<Bitmap> callback;

        LoadTask(LoadRequest request, LoadCallback<Bitmap> callback) {
            // The request's run method is the task's Callable, so its Bitmap becomes the future's
            // result.
            super(request::run);
            this.callback = callback;
        }

        @Override
        protected void done() {
            // FutureTask calls done once, after a normal finish, a thrown error or a cancel. After
            // a cancel it runs on the thread that called cancel.
            if (callback != null) {
                callback.onComplete(this);
            }
        }

        @Override
        public void cancel() {
            // false does not interrupt a decode that is already running; the finished bitmap is
            // then dropped, because the task stays cancelled.
            cancel(false);
        }

        /**
         * Null when the decode failed or was cancelled.
         */
        @Override
        public Bitmap get() {
            try {
                return super.get();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
