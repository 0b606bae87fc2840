package tasks;

/**
 * Lets the caller of an asynchronous location request give up on it; the request checks the
 * token before it starts.
 */
public interface CancellationToken {
    boolean isCancellationRequested();
}
