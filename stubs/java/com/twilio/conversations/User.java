// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

/**
 * A user of the service. A client hands out one User object per identity.
 */
public final class User {

    public enum UpdateReason {
        FRIENDLY_NAME,
        ATTRIBUTES
    }

    private final InMemoryService.UserRecord record;

    User(InMemoryService.UserRecord record) {
        this.record = record;
    }

    public String getIdentity() {
        return record.identity;
    }

    public String getFriendlyName() {
        synchronized (InMemoryService.LOCK) {
            return record.friendlyName;
        }
    }

    /** A copy; an "avatar" key, when present, holds a base64 image. */
    public Attributes getAttributes() {
        synchronized (InMemoryService.LOCK) {
            return new Attributes(InMemoryService.copy(record.attributes));
        }
    }
}
