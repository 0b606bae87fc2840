// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Returned by calls whose work is still queued. Cancelling before the work runs drops it, and its
 * callback is then never called.
 */
public final class CancellationToken {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    CancellationToken() {
    }

    public void cancel() {
        cancelled.set(true);
    }

    boolean isCancelled() {
        return cancelled.get();
    }
}
