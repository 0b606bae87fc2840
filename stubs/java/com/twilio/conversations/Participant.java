// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import java.util.Set;

/**
 * One identity's membership of a conversation, as seen by one client.
 */
public final class Participant {

    public enum UpdateReason {
        ATTRIBUTES
    }

    private final Conversation conversation;
    final InMemoryService.ParticipantRecord record;

    Participant(Conversation conversation, InMemoryService.ParticipantRecord record) {
        this.conversation = conversation;
        this.record = record;
    }

    public String getSid() {
        return record.sid;
    }

    public String getIdentity() {
        return record.identity;
    }

    /** A copy of the stored attributes; change them through setAttributes. */
    public Attributes getAttributes() {
        synchronized (InMemoryService.LOCK) {
            return new Attributes(InMemoryService.copy(record.attributes));
        }
    }

    /** The listener may be null. Every participant's client hears onParticipantUpdated. */
    public void setAttributes(Attributes attributes, StatusListener listener) {
        InMemoryService.post(() -> {
            Set<String> audience;
            synchronized (InMemoryService.LOCK) {
                record.attributes = InMemoryService.copy(attributes == null ? null : attributes.getJSONObject());
                audience = conversation.record.participantIdentities();
            }
            for (Conversation view : Conversation.viewsFor(conversation.record, audience)) {
                Participant p = view.participantView(record);
                view.forEachListener(l -> l.onParticipantUpdated(p, UpdateReason.ATTRIBUTES));
            }
            if (listener != null) {
                listener.onSuccess();
            }
        });
    }

    /** Adds the participant's user to this client's subscribed users and hands it over. */
    public void getAndSubscribeUser(CallbackListener<User> listener) {
        ConversationsClient client = conversation.client;
        InMemoryService.post(() -> {
            User user = client.userView(record.identity);
            if (client.subscribe(user)) {
                for (ConversationsClientListener l : client.listeners()) {
                    l.onUserSubscribed(user);
                }
            }
            listener.onSuccess(user);
        });
    }
}
