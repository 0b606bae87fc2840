// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

/**
 * Result of an asynchronous call that yields a value. Called on the main thread.
 */
public interface CallbackListener<T> {

    void onSuccess(T result);

    /** Errors are ignored unless the listener overrides this. */
    default void onError(ErrorInfo errorInfo) {
    }
}
