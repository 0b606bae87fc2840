/*
 * Gives every Twilio ConversationListener callback an empty body. A conversation's message,
 * participant, typing and sync events are dropped unless a subclass overrides the matching method.
 */
package listeners;

import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationListener;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;

/**
 * A ConversationListener that ignores every event, so a subclass overrides only the events it
 * needs.
 */
public abstract class ConversationListenerBase implements ConversationListener {

    /**
     * New messages are neither shown nor counted by this base, so a screen that lists them
     * overrides this.
     */
    @Override
    public void onMessageAdded(Message message) {
    }

    @Override
    public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
    }

    @Override
    public void onMessageDeleted(Message message) {
    }

    @Override
    public void onParticipantAdded(Participant participant) {
    }

    @Override
    public void onParticipantUpdated(Participant participant, Participant.UpdateReason updateReason) {
    }

    @Override
    public void onParticipantDeleted(Participant participant) {
    }

    /**
     * Typing start and end arrive as separate events, so a subclass that shows an indicator on one
     * needs the other to hide it.
     */
    @Override
    public void onTypingStarted(Conversation conversation, Participant participant) {
    }

    @Override
    public void onTypingEnded(Conversation conversation, Participant participant) {
    }

    @Override
    public void onSynchronizationChanged(Conversation conversation) {
    }
}
