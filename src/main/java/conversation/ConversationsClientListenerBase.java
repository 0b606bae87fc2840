/*
 * Gives every Twilio ConversationsClientListener callback an empty body that neither returns a
 * value nor calls back into the client. An event a subclass does not override is received and
 * dropped without a trace, so each event a screen depends on has to be overridden in that screen's
 * subclass.
 */
package conversation;

import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.ConversationsClientListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

/**
 * A ConversationsClientListener that ignores every event, so a subclass overrides only the events
 * it needs. The main menu and the chat screens each set one as ChatManager's delegate.
 */
public abstract class ConversationsClientListenerBase implements ConversationsClientListener {

    @Override
    public void onConversationAdded(Conversation conversation) {
    }

    @Override
    public void onConversationUpdated(Conversation conversation, Conversation.UpdateReason updateReason) {
    }

    @Override
    public void onConversationDeleted(Conversation conversation) {
    }

    @Override
    public void onConversationSynchronizationChange(Conversation conversation) {
    }

    /**
     * Client errors stop here unless a subclass overrides this, and nothing is logged.
     */
    @Override
    public void onError(ErrorInfo errorInfo) {
    }

    @Override
    public void onUserUpdated(User user, User.UpdateReason updateReason) {
    }

    @Override
    public void onUserSubscribed(User user) {
    }

    @Override
    public void onUserUnsubscribed(User user) {
    }

    @Override
    public void onClientSynchronization(ConversationsClient.SynchronizationStatus synchronizationStatus) {
    }

    /**
     * Push callbacks carry only the conversation sid, message sid and index, not the message
     * itself, and this base drops them as well.
     */
    @Override
    public void onNewMessageNotification(String conversationSid, String messageSid, long messageIndex) {
    }

    @Override
    public void onAddedToConversationNotification(String conversationSid) {
    }

    @Override
    public void onRemovedFromConversationNotification(String conversationSid) {
    }

    @Override
    public void onNotificationSubscribed() {
    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {
    }

    @Override
    public void onConnectionStateChange(ConversationsClient.ConnectionState connectionState) {
    }

    /**
     * Neither token callback renews the chat token in this base. A subclass that needs the
     * connection to outlast the token overrides them, for example to fetch a fresh token.
     */
    @Override
    public void onTokenExpired() {
    }

    @Override
    public void onTokenAboutToExpire() {
    }
}
