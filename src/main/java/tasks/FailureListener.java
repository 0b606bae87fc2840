package tasks;

/**
 * Receives the exception of a LocationTask that failed.
 */
public interface FailureListener {
    void onFailure(Exception e);
}
