package app.thumbs;

/**
 * The result of an asynchronous computation.
 */
public interface ResultFuture<T> {

    /**
     * Cancels the computation.
     */
    public void cancel();

    /** Returns true if the computation was cancelled */
    public boolean isCancelled();

    /** Returns true if the computation is done; false otherwise */
    public boolean isDone();

    /**
     * Returns the result of the computation.
     */
    public T get();

}
