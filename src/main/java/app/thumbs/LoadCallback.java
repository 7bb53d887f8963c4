package app.thumbs;

public interface LoadCallback<T> {
    /**
     * Called on the worker thread once the job finished or was cancelled.
     */
    void onComplete(ResultFuture<T> result);
}
