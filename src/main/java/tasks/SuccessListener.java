package tasks;

/**
 * Receives the result of a LocationTask that completed successfully.
 */
public interface SuccessListener<T> {
    void onSuccess(T result);
}
