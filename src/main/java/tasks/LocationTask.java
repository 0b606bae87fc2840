package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Pending result of an asynchronous location operation. It completes once, either with a result
 * (possibly null) or with an exception. Listeners run on the main thread, also when they are added
 * after the task completed.
 */
public class LocationTask<T> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SuccessListener<? super T>> successListeners = new ArrayList<>();
    private final List<FailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public LocationTask<T> addOnSuccessListener(SuccessListener<? super T> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            mainHandler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public LocationTask<T> addOnFailureListener(FailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        return this;
    }

    /**
     * Completes the task successfully; the success listeners get the value.
     */
    public void setResult(T value) {
        complete(value, null);
    }

    /**
     * Completes the task with a failure; the failure listeners get the exception.
     */
    public void setException(Exception e) {
        complete(null, e);
    }

    private void complete(T value, Exception e) {
        final List<SuccessListener<? super T>> onSuccess;
        final List<FailureListener> onFailure;
        synchronized (this) {
            if (complete) {
                throw new IllegalStateException("Task is already complete");
            }
            complete = true;
            result = value;
            exception = e;
            onSuccess = new ArrayList<>(successListeners);
            onFailure = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        if (e == null) {
            for (SuccessListener<? super T> listener : onSuccess) {
                mainHandler.post(() -> listener.onSuccess(value));
            }
        } else {
            for (FailureListener listener : onFailure) {
                mainHandler.post(() -> listener.onFailure(e));
            }
        }
    }
}
