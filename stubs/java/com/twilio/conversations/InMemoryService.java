// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The one service every client of the process talks to: users, conversations, participants,
 * messages and media, all held in memory. A message sent by one client reaches the listeners of
 * every other client whose identity takes part in the conversation. Callbacks and events are
 * always delivered on the main looper. reset() empties it, as a fresh service would be (a process
 * that runs several tests calls it between them).
 */
public final class InMemoryService {

    static final String TAG = "ConversationsService";

    /** Error codes of this service. 50212 is what the app checks for "already a participant". */
    static final int INVALID_TOKEN = 401;
    static final int NOT_A_PARTICIPANT = 403;
    static final int NOT_FOUND = 404;
    static final int MEDIA_READ_FAILED = 500;
    static final int ALREADY_PARTICIPANT = 50212;

    /** Guards every record below; events are delivered outside of it. */
    static final Object LOCK = new Object();

    private static final Map<String, ConversationRecord> conversations = new LinkedHashMap<>();
    private static final Map<String, UserRecord> users = new HashMap<>();
    private static final List<ConversationsClient> clients = new ArrayList<>();
    private static long lastId = 0;
    private static ConversationsClient.LogLevel logLevel = ConversationsClient.LogLevel.ERROR;

    private InMemoryService() {
    }

    /** Forgets every conversation, user and client; the clients still held get no more events. */
    public static void reset() {
        synchronized (LOCK) {
            for (ConversationRecord conversation : conversations.values()) {
                conversation.deleted = true;
            }
            conversations.clear();
            users.clear();
            clients.clear();
        }
    }

    static void setLogLevel(ConversationsClient.LogLevel level) {
        logLevel = level;
    }

    static void debug(String message) {
        if (logLevel == ConversationsClient.LogLevel.DEBUG) {
            Log.d(TAG, message);
        }
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /** A new sid: the two-letter kind followed by 32 hex digits, unique in the process. */
    static String newSid(String prefix) {
        synchronized (LOCK) {
            lastId++;
            return prefix + String.format("%032x", lastId);
        }
    }

    /**
     * Reads the identity out of an access token. A token is either the identity itself, or a
     * JWT ("header.payload.signature", base64url) whose payload holds the identity under
     * grants.identity (or identity), and may hold the user's "friendlyName" and "attributes".
     * Returns null for an empty or unreadable token.
     */
    static TokenClaims readToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3) {
            return new TokenClaims(token.trim(), null, null);
        }
        try {
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject payload = new JSONObject(new String(json, StandardCharsets.UTF_8));
            JSONObject grants = payload.optJSONObject("grants");
            String identity = grants != null && grants.has("identity")
                    ? grants.getString("identity") : payload.optString("identity", null);
            if (identity == null || identity.isEmpty()) {
                return null;
            }
            return new TokenClaims(identity, payload.optString("friendlyName", null), payload.optJSONObject("attributes"));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    static void register(ConversationsClient client) {
        synchronized (LOCK) {
            clients.add(client);
        }
    }

    static void unregister(ConversationsClient client) {
        synchronized (LOCK) {
            clients.remove(client);
        }
    }

    /** The connected clients whose identity is one of the given ones. */
    static List<ConversationsClient> clientsOf(Collection<String> identities) {
        synchronized (LOCK) {
            List<ConversationsClient> result = new ArrayList<>();
            for (ConversationsClient client : clients) {
                if (identities.contains(client.identity)) {
                    result.add(client);
                }
            }
            return result;
        }
    }

    /** The user with this identity, created (named after the identity) on first use. */
    static UserRecord user(String identity) {
        synchronized (LOCK) {
            UserRecord user = users.get(identity);
            if (user == null) {
                user = new UserRecord(identity);
                users.put(identity, user);
            }
            return user;
        }
    }

    static void addConversation(ConversationRecord conversation) {
        synchronized (LOCK) {
            conversations.put(conversation.sid, conversation);
        }
    }

    static void removeConversation(ConversationRecord conversation) {
        synchronized (LOCK) {
            conversation.deleted = true;
            conversations.remove(conversation.sid);
        }
    }

    /** The conversations the identity takes part in, oldest first. */
    static List<ConversationRecord> conversationsOf(String identity) {
        synchronized (LOCK) {
            List<ConversationRecord> result = new ArrayList<>();
            for (ConversationRecord conversation : conversations.values()) {
                if (conversation.participants.containsKey(identity)) {
                    result.add(conversation);
                }
            }
            return result;
        }
    }

    static JSONObject copy(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static final class TokenClaims {
        final String identity;
        final String friendlyName;
        final JSONObject attributes;

        TokenClaims(String identity, String friendlyName, JSONObject attributes) {
            this.identity = identity;
            this.friendlyName = friendlyName;
            this.attributes = attributes;
        }
    }

    static final class UserRecord {
        final String identity;
        String friendlyName;
        JSONObject attributes = new JSONObject();

        UserRecord(String identity) {
            this.identity = identity;
            this.friendlyName = identity;
        }
    }

    static final class ParticipantRecord {
        final String sid = newSid("MB");
        final String identity;
        JSONObject attributes;

        ParticipantRecord(String identity, JSONObject attributes) {
            this.identity = identity;
            this.attributes = attributes;
        }
    }

    static final class MediaRecord {
        final String sid = newSid("ME");
        final String contentType;
        final String filename;
        final byte[] data;

        MediaRecord(String contentType, String filename, byte[] data) {
            this.contentType = contentType;
            this.filename = filename;
            this.data = data;
        }
    }

    static final class MessageRecord {
        final String sid = newSid("IM");
        final long index;
        final String author;
        final String body;
        final Date dateCreated = new Date();
        final List<MediaRecord> media;

        MessageRecord(long index, String author, String body, List<MediaRecord> media) {
            this.index = index;
            this.author = author;
            this.body = body;
            this.media = media;
        }
    }

    static final class ConversationRecord {
        final String sid = newSid("CH");
        final String createdBy;
        String friendlyName;
        boolean deleted = false;
        /** By identity, in the order they joined. */
        final Map<String, ParticipantRecord> participants = new LinkedHashMap<>();
        /** Ascending by index. Indices are never reused, so removed messages leave gaps. */
        final List<MessageRecord> messages = new ArrayList<>();
        long nextMessageIndex = 0;
        /** Last read message index by identity; absent until the participant sets one. */
        final Map<String, Long> lastReadIndex = new HashMap<>();
        /** Identities currently typing, and the generation of their latest typing() call. */
        final Set<String> typing = new HashSet<>();
        final Map<String, Long> typingGeneration = new HashMap<>();

        ConversationRecord(String createdBy, String friendlyName) {
            this.createdBy = createdBy;
            this.friendlyName = friendlyName;
        }

        Set<String> participantIdentities() {
            synchronized (LOCK) {
                return new HashSet<>(participants.keySet());
            }
        }
    }
}
