package app.chat;

import app.chatservice.ChannelsLoadListener;
import conversation.ChatTokenFetcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.ConversationsClientListener;
import com.twilio.conversations.Participant;
import com.twilio.conversations.StatusListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.lanmenex.common.LogInfoCallback;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.util.TokenHolder;

/**
 * Singleton wrapper around one ConversationsClient. It listens to the client and forwards
 * conversation events to an optional delegate. It is also passed as the CallbackListener at client
 * creation, so onSuccess must receive the new client.
 */
public class ChatManager implements ConversationsClientListener, CallbackListener {

    /**
     * Weak so the manager does not keep the context alive. get() may return null once the context
     * is collected.
     */
    private static WeakReference contextRef;
    private static ChatManager instance;
    private static final Object INSTANCE_LOCK = new Object();

    private ConversationsClientListener delegateListener;
    private Hashtable conversationsBySid;
    private Conversation currentConversation;
    private final String TAG = this.getClass().getName();
    private boolean registering = false;


    /**
     * True from the moment fetchConversations posts a load until loadConversations has cached the
     * results. While it is true, both new fetches and deliveries are skipped.
     */
    private final AtomicBoolean loadingConversations = new AtomicBoolean(false);

    private HashMap cache = null;

    private final String region = "us1";
    private ConversationsClient client = null;

    private StatusListener statusListener = null;
    private Object syncLock = new Object();
    private Handler handler;


    /**
     * Returns null when no manager exists and createIfNeeded is false. The context is stored only
     * if none is held yet. After shutdownClient clears the singleton, the next call with
     * createIfNeeded builds a fresh manager.
     */
    public static ChatManager getInstance(Context context, boolean createIfNeeded) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                if (createIfNeeded) {
                    instance = new ChatManager(context);
                }
            }

            if (contextRef == null && context != null) {
                contextRef = new WeakReference<>(context);
            }

            return instance;
        }
    }

    /**
     * The handler binds to the constructing thread's looper, so posted loads run on that thread.
     */
    private ChatManager(Context context) {
        contextRef = new WeakReference<>(context);
        cache = new HashMap();
        initStatusListener();
        handler = createHandler();
    }

    public void setDelegate(ConversationsClientListener delegate) {

        this.delegateListener = delegate;

    }


    /**
     * Exceptions from shutdown are swallowed. The client and the singleton are cleared whether or
     * not shutdown succeeds.
     */
    public void shutdownClient() {


        try {

            client.shutdown();


        } catch (Exception ex) {

        } finally {
            client = null;
            instance = null;
        }


    }


    /**
     * Any exception, including one from a missing client, yields an empty list instead of
     * propagating.
     */
    public List listSubscribedUsers() {

        try {
            List subs = client.getSubscribedUsers();

            return subs;


        } catch (Exception ex) {
            return new ArrayList(0);
        }


    }


    /**
     * Subscribes only the first participant whose identity matches. When none matches, the
     * listener still receives onSuccess(null), so callers always get a callback. The listener must
     * accept a User.
     */
    private void subscribeParticipant(Conversation conversation, String id, CallbackListener<?> listener) {
        for (Participant participant : conversation.getParticipantsList()) {
            if (participant.getIdentity().equals(id)) {
                participant.getAndSubscribeUser((CallbackListener<User>) listener);
                return;
            }
        }
        listener.onSuccess(null);
    }

    private void initStatusListener() {
        statusListener = new StatusListener() {
            @Override
            public void onSuccess() {

                Log.d(TAG, "registered to notifications");

            }

            @Override
            public void onError(ErrorInfo error) {

                Log.d(TAG, "NOT registered to notifications");
            }
        };
    }


    /**
     * No-op without a client. A failed token request is rethrown unchecked. The client token is
     * updated only when success is true.
     */
    private void updateChatToken(final ConversationsClient client) {

        if (client == null) {

            return;
        }

        final ChatTokenFetcher.TokenCallback listener = new ChatTokenFetcher.TokenCallback(null, (Context)contextRef.get()) {

            @Override
            public void onTokenResult(String token, Boolean success) {


                if (success) {

                    client.updateToken(token, new StatusListener() {
                        @Override
                        public void onError(ErrorInfo error) {

                            StatusListener.super.onError(error);
                            Log.d(TAG, "update Chat Token : result failed");

                        }

                        @Override
                        public void onSuccess() {

                            Log.d(TAG, "update Chat Token : result success");
                        }
                    });
                }

            }
        };

        try {
            ChatTokenFetcher.requestToken(listener);


        } catch (ServerUnavailableException | SiteNotFoundException e) {
            throw new RuntimeException(e);
        }


    }


    /**
     * Registration happens only when TokenHolder has a token. The outcome is only logged through
     * statusListener.
     */
    private void registerPushToken() {

        Log.d(TAG, "trying to register to the chat's notifications...");


        if (client == null) {
            return;
        }


        if (TokenHolder.getInstance().getToken((Context)contextRef.get()) != null) {
            ConversationsClient.FCMToken fcmToken = new ConversationsClient.FCMToken(TokenHolder.getInstance().getToken((Context)contextRef.get()));
            client.registerFCMToken(fcmToken, statusListener);
        }


    }


    @Override
    public void onConnectionStateChange(ConversationsClient.ConnectionState connectionState) {
        Log.e(TAG, "onConnectionStateChange :  state" + connectionState.name());
    }

    @Override
    public void onTokenExpired() {


        Log.d(TAG, "onTokenExpired");

        updateChatToken(client);
    }

    @Override
    public void onTokenAboutToExpire() {

        Log.d(TAG, "onTokenAboutToExpire");

        updateChatToken(client);
    }

    @Override
    public void onClientSynchronization(ConversationsClient.SynchronizationStatus synchronizationStatus) {

        Log.e(TAG, "onClientSynchronization : user " + synchronizationStatus.name());

        // On COMPLETED, push registration is attempted before the success broadcast. FAILED tears
        // the client down and broadcasts failure. Other statuses are only logged.
        if (synchronizationStatus == ConversationsClient.SynchronizationStatus.COMPLETED) {


            registerPushToken();

            Intent notification = new Intent("app.emprez.CHAT_REGISTRATION_COMPLETE");
            notification.setPackage(((Context)contextRef.get()).getPackageName());
            notification.putExtra("registrationResult", true);
            ((Context)contextRef.get()).sendBroadcast(notification);
        } else if (synchronizationStatus == ConversationsClient.SynchronizationStatus.FAILED) {
            notifyRegistrationFailed();
        }
    }


    @Override
    public void onConversationAdded(Conversation conversation) {

        // The delegate != this check stops an event from being forwarded back into this same
        // method, which would recurse without end.
        if (delegateListener != null && delegateListener != this) {
            delegateListener.onConversationAdded(conversation);
        }


        Log.e(TAG, "onChannelAdded : " + conversation.getFriendlyName() + " un:" + conversation.getUniqueName());
    }

    @Override
    public void onConversationUpdated(Conversation conversation, Conversation.UpdateReason updateReason) {

        Log.d(TAG,"================ CHATROOM MANAGER IS LISTENING TO CHAT=======================");

        if (delegateListener != null && delegateListener != this) {

            delegateListener.onConversationUpdated(conversation, updateReason);
        }

        Log.e(TAG, "onChannelUpdated : " + conversation.getFriendlyName() + " un:" + conversation.getUniqueName());


    }

    @Override
    public void onConversationDeleted(Conversation conversation) {

        if (delegateListener != null && delegateListener != this) {
            delegateListener.onConversationDeleted(conversation);
        }


        Log.e(TAG, "onChannelDeleted : " + conversation.getFriendlyName() + " un:" + conversation.getUniqueName());

    }

    @Override
    public void onConversationSynchronizationChange(Conversation conversation) {

        if (delegateListener != null && delegateListener != this) {
            delegateListener.onConversationSynchronizationChange(conversation);
        }


        Log.e(TAG, "onChannelSynchronizationChange : " + conversation.getFriendlyName() + " un:" + conversation.getUniqueName());

    }

    @Override
    public void onNotificationSubscribed() {

    }

    @Override
    public void onAddedToConversationNotification(String s) {
        Log.d(TAG, " onAddedToChannelNotification : value " + s);

    }

    @Override
    public void onNewMessageNotification(String s, String s1, long l) {
        Log.d(TAG, " onNewMessageNotification : value " + s);
    }

    @Override
    public void onRemovedFromConversationNotification(String s) {
        Log.d(TAG, "onRemovedFromChannelNotification");


    }

    @Override
    public void onNotificationFailed(ErrorInfo errorInfo) {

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

    /**
     * During registration an error drops the client and broadcasts failure. The error is still
     * forwarded to the delegate afterwards.
     */
    @Override
    public void onError(ErrorInfo errorInfo) {
        Log.e(TAG, "onError - in manager" + errorInfo.getMessage());
        if (this.registering) {
            this.registering = false;
            Log.d(TAG, "can not register to the chat");
            this.client = null;
            notifyRegistrationFailed();
        }

        if (delegateListener != null && delegateListener != this) {
            delegateListener.onError(errorInfo);
        }


    }


    /**
     * On success the new conversation becomes current, is cached by sid, and is then joined. The
     * listener receives the join result or the creation error. Requires a client, and requires
     * conversationsBySid, which fetchConversations creates.
     */
    public void createConversation(final StatusListener listener, String name) {

        CallbackListener listener1 = new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {

                onConversationCreated(conversation);

            }

            @Override
            public void onError(ErrorInfo errorInfo) {

                listener.onError(errorInfo);
            }

            public void onConversationCreated(Conversation conversation) {

                currentConversation = conversation;
                conversationsBySid.put(conversation.getSid(), conversation);
                joinConversation(listener);
            }
        };


        client.conversationBuilder()
                .withFriendlyName(name)
                .build(listener1);


    }


    public Conversation getCurrentConversation() {

        return currentConversation;
    }


    /**
     * counter starts at the number of conversations, and each success or error decrements it once.
     * The callback that drops it below 1 reports the total. For example, counts 2, 0 and 5 give
     * onSuccess(7) after the third reply. An error adds nothing.
     */
    private CallbackListener createUnreadCountListener(final String name, final AtomicLong unread, final AtomicInteger counter, final CallbackListener listener) {

        return new CallbackListener() {
            @Override
            public void onSuccess(Object o) {

                onCount((Long) o);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {

                finishOne();
            }

            public void onCount(Long o) {

                if (o != null) {
                    unread.addAndGet(o);
                    Log.d(TAG, "conversation " + name + " has " + o + " unread messages");
                }

                finishOne();
            }

            private void finishOne() {

                int c = counter.decrementAndGet();


                if (c < 1) {
                    listener.onSuccess(unread.get());
                }


            }
        };
    }

    private void countUnreadMessages(List conversations, final AtomicLong unread, final AtomicInteger counter, CallbackListener listener) {

        for (Object o : conversations) {
            Conversation conversation = (Conversation) o;
            final CallbackListener<Long> countListener = createUnreadCountListener(conversation.getFriendlyName(), unread, counter, listener);


            try {
                // Without a last-read index, every message in the conversation is counted as
                // unread.
                if (conversation.getLastReadMessageIndex() == null) {
                    conversation.getMessagesCount(countListener);
                } else {
                    conversation.getUnreadMessagesCount(countListener);
                }


            } catch (IllegalStateException e) {

                FirebaseCrashlytics.getInstance().recordException(e);
            }

        }
    }


    /**
     * Prefers the calling thread's looper and falls back to the main looper.
     */
    private Handler createHandler() {
        Looper looper;
        Handler handler;
        if ((looper = Looper.myLooper()) != null) {
            handler = new Handler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new Handler(looper);
        } else {
            throw new IllegalArgumentException("Channel Listener must have a Looper.");
        }
        return handler;
    }

    /**
     * The listener may be called once per participant subscribed. A null participant list is
     * reported once as a client error. With excludeCreator, any participant whose identity equals
     * the creator is skipped.
     */
    public void subscribeAllParticipants(boolean excludeCreator, Conversation conversation, CallbackListener listener) {


        List<Participant> members = conversation.getParticipantsList();

        if (members == null) {
            Log.e(TAG, "Oops! member LIST is null for channel: " + conversation.getFriendlyName());
            listener.onError(new ErrorInfo(ErrorInfo.getCLIENT_ERROR(), "member LIST is null for channel"));
            return;
        }

        for (Participant member : members) {
            Log.e(TAG, "member id: " + member.getIdentity());


            if (excludeCreator && conversation.getCreatedBy().equals(member.getIdentity())) {
                continue;
            }


            subscribeParticipant(conversation, member.getIdentity(), listener);
        }


    }

    public void subscribeCreator(Conversation conversation, CallbackListener listener) {


        subscribeParticipant(conversation, conversation.getCreatedBy(), listener);
    }


    /**
     * Returns true unless the state is CONNECTED or CONNECTING. Any exception, such as one from a
     * missing client, is recorded and also yields true. currentInfo receives the state name, or
     * "null".
     */
    public boolean requiresReconnection(LogInfoCallback currentInfo) {

        try {

            ConversationsClient.ConnectionState state = client.getConnectionState();

            if (currentInfo != null) {
                String val = state == null ? "null" : state.name();
                currentInfo.addInformation(val);
            }


            return state != ConversationsClient.ConnectionState.CONNECTED && state != ConversationsClient.ConnectionState.CONNECTING;

        } catch (Exception ex) {

            FirebaseCrashlytics.getInstance().setCustomKey("main-screen-client-requires-reconnection", client == null ? "conversationClient is NULL" : "conversationClient is NOT null");
            FirebaseCrashlytics.getInstance().recordException(ex);

            Log.d(TAG, "clientRequiresReconnection:error", ex);
        }


        return true;
    }


    /**
     * Shuts down first, so the client and singleton are already cleared when receivers see
     * registrationResult false.
     */
    private void notifyRegistrationFailed() {

        shutdownClient();

        Log.e(TAG, "failure to init client");

        Intent notification = new Intent("app.emprez.CHAT_REGISTRATION_COMPLETE");
        notification.setPackage(((Context)contextRef.get()).getPackageName());
        notification.putExtra("registrationResult", false);
        ((Context)contextRef.get()).sendBroadcast(notification);
    }

    /**
     * Does nothing while a client exists. registering is set before the call, so an onError that
     * arrives before initialization is handled as a registration failure.
     */
    public void initializeClient(String authentication) {

        if (this.client != null) {
            return;
        }

        ConversationsClient.setLogLevel(ConversationsClient.LogLevel.ERROR);
        ConversationsClient.Properties props = ConversationsClient.Properties.newBuilder()
                .createProperties();

        this.registering = true;

        // create the client with the context, properties and instance of the listener.
        ConversationsClient.create((Context)contextRef.get(), authentication, props, this);
    }


    /**
     * The argument must be a ConversationsClient; any other type throws ClassCastException.
     */
    @Override
    public void onSuccess(Object o) {


        onClientInitialized((ConversationsClient) o);
    }


    /**
     * With no conversations, the listener gets 0 at once. Otherwise the counter is set to the full
     * size before any request is posted, so early replies cannot report a partial total.
     */
    public void getUnreadCount(CallbackListener listener) {
        AtomicInteger counter = new AtomicInteger(0);
        AtomicLong unread = new AtomicLong(0);
        List conversations = client.getMyConversations();
        counter.set(conversations.size());

        if (counter.get() == 0) {
            listener.onSuccess(unread.get());
        } else {


            createHandler().post(() -> countUnreadMessages(conversations, unread, counter, listener));
        }
    }


    /**
     * Delivers a copy of the cached conversations and skips delivery while a load is in progress.
     */
    private void deliverConversations(ChannelsLoadListener listener) {
        synchronized (syncLock) {
            if (!loadingConversations.get()) {
                List<Conversation> conversations = new ArrayList<>(conversationsBySid.size());
                conversations.addAll(conversationsBySid.values());
                listener.onChannelsLoaded(conversations);
            }
        }


    }


    private void loadConversations(ChannelsLoadListener listener) {

        List<Conversation> allConversations = client.getMyConversations();
        if (allConversations != null) {
            for (Conversation conversation : allConversations) {
                conversationsBySid.put(conversation.getSid(), conversation);//add to cache
            }
        }

        // Must be cleared before delivering, or deliverConversations would skip the listener.
        loadingConversations.set(false);


        deliverConversations(listener);
    }


    /**
     * Requires currentConversation to be non-null. The join result is passed straight to the
     * listener.
     */
    private void joinConversation(StatusListener listener) {

        StatusListener parentListener = listener;
        currentConversation.join(new StatusListener() {
            @Override
            public void onSuccess() {

                parentListener.onSuccess();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {

                parentListener.onError(errorInfo);
            }
        });
    }


    /**
     * The current conversation is replaced even when null, and a null conversation produces no
     * callback. An already joined conversation reports success without a new join.
     */
    public void joinChannel(Conversation conversation, StatusListener listener) {

        currentConversation = conversation;

        Log.d(TAG, "joining ? channel  : " + (conversation == null ? "no" : conversation.getFriendlyName()));

        if (conversation != null) {
            // check if the user is already a member of the conversation.


            if (conversation.getStatus() == Conversation.ConversationStatus.JOINED) {


                Log.d(TAG, "user is already joined this channel");


                listener.onSuccess();
            } else {
                // otherwise join the conversation

                Log.d(TAG, "joining this channel");
                joinConversation(listener);


            }
        }


    }

    /**
     * Clearing registering means later errors no longer tear the client down. The manager listens
     * to the client from here on.
     */
    public void onClientInitialized(ConversationsClient conversationsClient) {

        if (registering) {
            registering = false;
        }

        Log.d(TAG, "registered to the chat");

        client = conversationsClient;
        client.addListener(this);// keep listening to conversation updates

    }


    /**
     * Ignored without a client or while a load is running. The flag is set before posting, so
     * repeated calls are dropped. Each fetch starts from a new, empty map.
     */
    public void fetchConversations(ChannelsLoadListener listener) {

        if (client == null || loadingConversations.get()) {
            return;
        }

        loadingConversations.set(true);

        conversationsBySid = new Hashtable();
        conversationsBySid.clear();
        handler.post(() -> loadConversations(listener));
    }


}
