// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import android.content.Context;

import com.twilio.util.ErrorInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One user's connection to the in-memory conversations service. The identity comes from the
 * access token. Each client keeps its own Conversation, Participant, Message and User objects, so
 * the same object is handed out every time within one client.
 */
public final class ConversationsClient {

    public enum LogLevel {
        DEBUG,
        ERROR
    }

    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    public enum SynchronizationStatus {
        COMPLETED,
        FAILED
    }

    /** Client options. The in-memory service needs none, so every Properties is the same. */
    public static final class Properties {

        private Properties() {
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            public Properties createProperties() {
                return new Properties();
            }
        }
    }

    /** The push token of this device. */
    public static final class FCMToken {

        final String token;

        public FCMToken(String token) {
            this.token = token;
        }
    }

    /** Creates a conversation whose creator is this client's identity; the creator must still join it. */
    public final class ConversationBuilder {

        private String friendlyName;

        private ConversationBuilder() {
        }

        public ConversationBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public void build(CallbackListener<Conversation> listener) {
            String name = friendlyName;
            InMemoryService.post(() -> {
                InMemoryService.ConversationRecord record = new InMemoryService.ConversationRecord(identity, name);
                InMemoryService.addConversation(record);
                InMemoryService.debug(identity + " created conversation " + record.sid);
                listener.onSuccess(viewOf(record));
            });
        }
    }

    final String identity;
    private final Context context;
    private final List<ConversationsClientListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Conversation> conversationViews = new HashMap<>();
    private final Map<String, User> userViews = new HashMap<>();
    private final Set<User> subscribedUsers = new LinkedHashSet<>();
    private volatile ConnectionState connectionState = ConnectionState.CONNECTED;
    private FCMToken pushToken;

    private ConversationsClient(Context context, String identity) {
        this.context = context;
        this.identity = identity;
    }

    public static void setLogLevel(LogLevel logLevel) {
        InMemoryService.setLogLevel(logLevel);
    }

    /**
     * Connects with the given token. The listener gets the client, and the client's listeners then
     * get CONNECTED and a COMPLETED synchronization. An unreadable token gives onError.
     */
    public static void create(Context context, String token, Properties properties, CallbackListener<ConversationsClient> listener) {
        InMemoryService.TokenClaims claims = InMemoryService.readToken(token);
        if (claims == null) {
            InMemoryService.post(() -> listener.onError(new ErrorInfo(InMemoryService.INVALID_TOKEN, "Invalid access token")));
            return;
        }
        InMemoryService.UserRecord user = InMemoryService.user(claims.identity);
        synchronized (InMemoryService.LOCK) {
            if (claims.friendlyName != null) {
                user.friendlyName = claims.friendlyName;
            }
            if (claims.attributes != null) {
                user.attributes = InMemoryService.copy(claims.attributes);
            }
        }
        ConversationsClient client = new ConversationsClient(context == null ? null : context.getApplicationContext(), claims.identity);
        InMemoryService.register(client);
        InMemoryService.post(() -> {
            listener.onSuccess(client);
            // Posted again so that listeners added in onSuccess hear the connection.
            InMemoryService.post(client::announceConnected);
        });
    }

    private void announceConnected() {
        if (connectionState != ConnectionState.CONNECTED) {
            return;
        }
        for (ConversationsClientListener l : listeners) {
            l.onConnectionStateChange(ConnectionState.CONNECTED);
        }
        for (ConversationsClientListener l : listeners) {
            l.onClientSynchronization(SynchronizationStatus.COMPLETED);
        }
    }

    public void addListener(ConversationsClientListener listener) {
        listeners.add(listener);
    }

    public ConversationBuilder conversationBuilder() {
        return new ConversationBuilder();
    }

    /** The conversations this client's identity takes part in. */
    public List<Conversation> getMyConversations() {
        List<Conversation> result = new ArrayList<>();
        for (InMemoryService.ConversationRecord record : InMemoryService.conversationsOf(identity)) {
            result.add(viewOf(record));
        }
        return result;
    }

    public List<User> getSubscribedUsers() {
        synchronized (subscribedUsers) {
            return new ArrayList<>(subscribedUsers);
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /** Accepted only for the same identity. */
    public void updateToken(String token, StatusListener listener) {
        InMemoryService.TokenClaims claims = InMemoryService.readToken(token);
        InMemoryService.post(() -> {
            if (claims == null || !identity.equals(claims.identity)) {
                listener.onError(new ErrorInfo(InMemoryService.INVALID_TOKEN, "Invalid access token"));
            } else {
                listener.onSuccess();
            }
        });
    }

    public void registerFCMToken(FCMToken token, StatusListener listener) {
        InMemoryService.post(() -> {
            pushToken = token;
            InMemoryService.debug(identity + " registered push token " + pushToken.token);
            listener.onSuccess();
        });
    }

    /** Disconnects: no more events reach this client's listeners. */
    public void shutdown() {
        connectionState = ConnectionState.DISCONNECTED;
        InMemoryService.unregister(this);
        listeners.clear();
    }

    // ---- used by the other classes of the stand-in ----

    Context context() {
        return context;
    }

    Conversation viewOf(InMemoryService.ConversationRecord record) {
        synchronized (conversationViews) {
            Conversation view = conversationViews.get(record.sid);
            if (view == null) {
                view = new Conversation(this, record);
                conversationViews.put(record.sid, view);
            }
            return view;
        }
    }

    User userView(String identity) {
        synchronized (userViews) {
            User view = userViews.get(identity);
            if (view == null) {
                view = new User(InMemoryService.user(identity));
                userViews.put(identity, view);
            }
            return view;
        }
    }

    /** Adds the user to the subscribed list; returns whether it was not there yet. */
    boolean subscribe(User user) {
        synchronized (subscribedUsers) {
            return subscribedUsers.add(user);
        }
    }

    List<ConversationsClientListener> listeners() {
        return listeners;
    }
}
