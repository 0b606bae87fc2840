// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * One conversation as seen by one client. Changes go to the shared in-memory record, and every
 * client whose identity takes part hears the matching events on its own Conversation object.
 */
public final class Conversation {

    /** Everything is held in memory, so a conversation is always fully synchronized. */
    public enum SynchronizationStatus {
        /**
         * This stub's enum has only ALL, unlike the SDK's SynchronizationStatus, which also has
         * states such as NONE and FAILED; code that switches on those states never sees them here.
         */
        ALL
    }

    public enum ConversationStatus {
        JOINED,
        NOT_PARTICIPATING
    }

    /**
     * This stub's enum has only three reasons, unlike the SDK's UpdateReason, which also has
     * reasons such as ATTRIBUTES and UNIQUE_NAME that are never reported here.
     */
    public enum UpdateReason {
        FRIENDLY_NAME,
        LAST_MESSAGE,
        LAST_READ_MESSAGE_INDEX
    }

    /** A message to send: a body and/or media, sent by this client's identity. */
    public final class MessageBuilder {

        private String body;
        private final List<PendingMedia> media = new ArrayList<>();

        private MessageBuilder() {
        }

        public MessageBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        /** The stream is read when the message is sent; it is left open for the caller to close. */
        public MessageBuilder addMedia(InputStream stream, String contentType, String filename, MediaUploadListener listener) {
            media.add(new PendingMedia(stream, contentType, filename, listener));
            return this;
        }

        /**
         * Uploads the media, then adds the message with the next index. Every participant's
         * client, the sender's included, hears onMessageAdded before the listener gets the message.
         */
        public CancellationToken buildAndSend(CallbackListener<Message> listener) {
            CancellationToken token = new CancellationToken();
            String messageBody = body;
            List<PendingMedia> pending = new ArrayList<>(media);
            InMemoryService.post(() -> {
                if (token.isCancelled()) {
                    return;
                }
                ErrorInfo refused = checkParticipant();
                if (refused != null) {
                    listener.onError(refused);
                    return;
                }
                List<InMemoryService.MediaRecord> uploaded = new ArrayList<>();
                for (PendingMedia m : pending) {
                    m.listener.onStarted();
                    byte[] data;
                    try {
                        data = readAll(m.stream);
                    } catch (IOException e) {
                        ErrorInfo error = new ErrorInfo(InMemoryService.MEDIA_READ_FAILED, "Media upload failed: " + e.getMessage());
                        m.listener.onFailed(error);
                        listener.onError(error);
                        return;
                    }
                    m.listener.onProgress(data.length);
                    InMemoryService.MediaRecord mediaRecord = new InMemoryService.MediaRecord(m.contentType, m.filename, data);
                    uploaded.add(mediaRecord);
                    m.listener.onCompleted(mediaRecord.sid);
                }
                InMemoryService.MessageRecord message;
                Set<String> audience;
                synchronized (InMemoryService.LOCK) {
                    message = new InMemoryService.MessageRecord(record.nextMessageIndex++, client.identity, messageBody, uploaded);
                    record.messages.add(message);
                    audience = record.participantIdentities();
                }
                InMemoryService.debug(client.identity + " sent message " + message.index + " to " + record.sid);
                for (Conversation view : viewsFor(record, audience)) {
                    Message m = view.messageView(message);
                    view.forEachListener(l -> l.onMessageAdded(m));
                    for (ConversationsClientListener l : view.client.listeners()) {
                        l.onConversationUpdated(view, UpdateReason.LAST_MESSAGE);
                    }
                }
                listener.onSuccess(messageView(message));
            });
            return token;
        }
    }

    private static final class PendingMedia {
        final InputStream stream;
        final String contentType;
        final String filename;
        final MediaUploadListener listener;

        PendingMedia(InputStream stream, String contentType, String filename, MediaUploadListener listener) {
            this.stream = stream;
            this.contentType = contentType;
            this.filename = filename;
            this.listener = listener;
        }
    }

    /** How long after the last typing() call the others hear onTypingEnded. */
    private static final long TYPING_TIMEOUT_MILLIS = 5000;

    final ConversationsClient client;
    final InMemoryService.ConversationRecord record;
    private final List<ConversationListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Participant> participantViews = new HashMap<>();
    private final Map<String, Message> messageViews = new HashMap<>();

    Conversation(ConversationsClient client, InMemoryService.ConversationRecord record) {
        this.client = client;
        this.record = record;
    }

    public String getSid() {
        return record.sid;
    }

    public String getFriendlyName() {
        synchronized (InMemoryService.LOCK) {
            return record.friendlyName;
        }
    }

    /** This service gives conversations no unique names. */
    public String getUniqueName() {
        // Always null in this stub, unlike the SDK, which returns the unique name given to the
        // conversation, or null only when none was set.
        return null;
    }

    public String getCreatedBy() {
        return record.createdBy;
    }

    public ConversationStatus getStatus() {
        synchronized (InMemoryService.LOCK) {
            return record.participants.containsKey(client.identity) ? ConversationStatus.JOINED : ConversationStatus.NOT_PARTICIPATING;
        }
    }

    public SynchronizationStatus getSynchronizationStatus() {
        // Always ALL in this stub, because nothing is loaded from a server; with the SDK, a
        // conversation can report a lower status until its synchronization completes.
        return SynchronizationStatus.ALL;
    }

    public List<Participant> getParticipantsList() {
        List<InMemoryService.ParticipantRecord> records;
        synchronized (InMemoryService.LOCK) {
            records = new ArrayList<>(record.participants.values());
        }
        List<Participant> result = new ArrayList<>(records.size());
        for (InMemoryService.ParticipantRecord p : records) {
            result.add(participantView(p));
        }
        return result;
    }

    /** Null when the identity does not take part. */
    public Participant getParticipantByIdentity(String identity) {
        InMemoryService.ParticipantRecord p;
        synchronized (InMemoryService.LOCK) {
            p = record.participants.get(identity);
        }
        return p == null ? null : participantView(p);
    }

    /** Null until this client's identity has set one. */
    public Long getLastReadMessageIndex() {
        synchronized (InMemoryService.LOCK) {
            return record.lastReadIndex.get(client.identity);
        }
    }

    /**
     * Adds this client's identity as a participant; succeeds at once if it already is one.
     * Changes are only made on the main looper, so checks made there before taking LOCK still hold.
     */
    public void join(StatusListener listener) {
        InMemoryService.post(() -> {
            InMemoryService.ParticipantRecord added = null;
            Set<String> audience;
            if (record.deleted) {
                listener.onError(notFound());
                return;
            }
            synchronized (InMemoryService.LOCK) {
                if (!record.participants.containsKey(client.identity)) {
                    added = new InMemoryService.ParticipantRecord(client.identity, new JSONObject());
                    record.participants.put(client.identity, added);
                }
                audience = record.participantIdentities();
            }
            if (added != null) {
                announceParticipantAdded(added, audience);
            }
            listener.onSuccess();
        });
    }

    /** Removes this client's identity from the participants. */
    public void leave(StatusListener listener) {
        InMemoryService.post(() -> {
            InMemoryService.ParticipantRecord removed;
            Set<String> audience;
            ErrorInfo refused = checkParticipant();
            if (refused != null) {
                listener.onError(refused);
                return;
            }
            synchronized (InMemoryService.LOCK) {
                audience = record.participantIdentities();
                removed = record.participants.remove(client.identity);
            }
            announceParticipantDeleted(removed, audience);
            listener.onSuccess();
        });
    }

    /** Deletes the conversation for everyone; each participant's client hears onConversationDeleted. */
    public void destroy(StatusListener listener) {
        InMemoryService.post(() -> {
            Set<String> audience;
            if (record.deleted) {
                listener.onError(notFound());
                return;
            }
            synchronized (InMemoryService.LOCK) {
                audience = record.participantIdentities();
                InMemoryService.removeConversation(record);
            }
            for (Conversation view : viewsFor(record, audience)) {
                for (ConversationsClientListener l : view.client.listeners()) {
                    l.onConversationDeleted(view);
                }
            }
            listener.onSuccess();
        });
    }

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        InMemoryService.post(() -> {
            Set<String> audience;
            if (record.deleted) {
                listener.onError(notFound());
                return;
            }
            synchronized (InMemoryService.LOCK) {
                record.friendlyName = friendlyName;
                audience = record.participantIdentities();
            }
            for (Conversation view : viewsFor(record, audience)) {
                for (ConversationsClientListener l : view.client.listeners()) {
                    l.onConversationUpdated(view, UpdateReason.FRIENDLY_NAME);
                }
            }
            listener.onSuccess();
        });
    }

    /** Fails with code 50212 when the identity already takes part. */
    public void addParticipantByIdentity(String identity, Attributes attributes, StatusListener listener) {
        InMemoryService.post(() -> {
            InMemoryService.ParticipantRecord added;
            Set<String> audience;
            if (record.deleted) {
                listener.onError(notFound());
                return;
            }
            if (getParticipantByIdentity(identity) != null) {
                listener.onError(new ErrorInfo(InMemoryService.ALREADY_PARTICIPANT, "Participant already exists: " + identity));
                return;
            }
            synchronized (InMemoryService.LOCK) {
                InMemoryService.user(identity);
                JSONObject json = attributes == null ? null : InMemoryService.copy(attributes.getJSONObject());
                added = new InMemoryService.ParticipantRecord(identity, json == null ? new JSONObject() : json);
                record.participants.put(identity, added);
                audience = record.participantIdentities();
            }
            announceParticipantAdded(added, audience);
            listener.onSuccess();
        });
    }

    /** The removed identity's clients also hear onConversationDeleted, as the conversation leaves their list. */
    public void removeParticipant(Participant participant, StatusListener listener) {
        InMemoryService.post(() -> {
            InMemoryService.ParticipantRecord removed;
            Set<String> audience;
            Participant current = getParticipantByIdentity(participant.getIdentity());
            if (record.deleted || current == null || !current.getSid().equals(participant.getSid())) {
                listener.onError(new ErrorInfo(InMemoryService.NOT_FOUND, "Participant not found: " + participant.getIdentity()));
                return;
            }
            synchronized (InMemoryService.LOCK) {
                audience = record.participantIdentities();
                removed = record.participants.remove(participant.getIdentity());
            }
            announceParticipantDeleted(removed, audience);
            List<String> removedIdentity = new ArrayList<>();
            removedIdentity.add(removed.identity);
            for (Conversation view : viewsFor(record, removedIdentity)) {
                for (ConversationsClientListener l : view.client.listeners()) {
                    l.onConversationDeleted(view);
                }
            }
            listener.onSuccess();
        });
    }

    public void getMessagesCount(CallbackListener<Long> listener) {
        InMemoryService.post(() -> {
            long count;
            synchronized (InMemoryService.LOCK) {
                count = record.messages.size();
            }
            listener.onSuccess(count);
        });
    }

    /**
     * Messages after this identity's last read index that others sent (one's own messages are never
     * unread for oneself); null while no index is set.
     */
    public void getUnreadMessagesCount(CallbackListener<Long> listener) {
        InMemoryService.post(() -> {
            Long unread;
            synchronized (InMemoryService.LOCK) {
                Long lastRead = record.lastReadIndex.get(client.identity);
                unread = lastRead == null ? null : countAfter(lastRead);
            }
            listener.onSuccess(unread);
        });
    }

    /** The newest count messages, oldest first. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        InMemoryService.post(() -> {
            List<InMemoryService.MessageRecord> page;
            synchronized (InMemoryService.LOCK) {
                int size = record.messages.size();
                page = new ArrayList<>(record.messages.subList(Math.max(0, size - Math.max(0, count)), size));
            }
            listener.onSuccess(messageViews(page));
        });
    }

    /** Up to count messages whose index is at most index, oldest first. */
    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        InMemoryService.post(() -> {
            List<InMemoryService.MessageRecord> page = new ArrayList<>();
            synchronized (InMemoryService.LOCK) {
                for (int i = record.messages.size() - 1; i >= 0 && page.size() < count; i--) {
                    InMemoryService.MessageRecord m = record.messages.get(i);
                    if (m.index <= index) {
                        page.add(0, m);
                    }
                }
            }
            listener.onSuccess(messageViews(page));
        });
    }

    public void getMessageByIndex(long index, CallbackListener<Message> listener) {
        InMemoryService.post(() -> {
            InMemoryService.MessageRecord found = null;
            synchronized (InMemoryService.LOCK) {
                for (InMemoryService.MessageRecord m : record.messages) {
                    if (m.index == index) {
                        found = m;
                        break;
                    }
                }
            }
            if (found == null) {
                listener.onError(new ErrorInfo(InMemoryService.NOT_FOUND, "Message not found: " + index));
            } else {
                listener.onSuccess(messageView(found));
            }
        });
    }

    /** Stores this identity's read horizon and gives the number of messages left unread. */
    public void setLastReadMessageIndex(long index, CallbackListener<Long> listener) {
        InMemoryService.post(() -> {
            long unread;
            synchronized (InMemoryService.LOCK) {
                record.lastReadIndex.put(client.identity, index);
                unread = countAfter(index);
            }
            for (ConversationsClientListener l : client.listeners()) {
                l.onConversationUpdated(this, UpdateReason.LAST_READ_MESSAGE_INDEX);
            }
            listener.onSuccess(unread);
        });
    }

    public void removeMessage(Message message, StatusListener listener) {
        InMemoryService.post(() -> {
            Set<String> audience = null;
            synchronized (InMemoryService.LOCK) {
                if (record.messages.remove(message.record)) {
                    audience = record.participantIdentities();
                }
            }
            if (audience == null) {
                listener.onError(new ErrorInfo(InMemoryService.NOT_FOUND, "Message not found: " + message.getMessageIndex()));
                return;
            }
            for (Conversation view : viewsFor(record, audience)) {
                Message m = view.messageView(message.record);
                view.forEachListener(l -> l.onMessageDeleted(m));
                view.forgetMessage(message.record);
            }
            listener.onSuccess();
        });
    }

    public MessageBuilder prepareMessage() {
        return new MessageBuilder();
    }

    /**
     * Tells the other participants that this identity is typing. They hear onTypingEnded once no
     * typing() call has come for five seconds.
     */
    public void typing() {
        InMemoryService.post(() -> {
            InMemoryService.ParticipantRecord typist;
            long generation;
            boolean started;
            Set<String> others;
            synchronized (InMemoryService.LOCK) {
                typist = record.participants.get(client.identity);
                if (typist == null) {
                    return;
                }
                generation = record.typingGeneration.merge(client.identity, 1L, Long::sum);
                started = record.typing.add(client.identity);
                others = record.participantIdentities();
                others.remove(client.identity);
            }
            if (started) {
                for (Conversation view : viewsFor(record, others)) {
                    Participant p = view.participantView(typist);
                    view.forEachListener(l -> l.onTypingStarted(view, p));
                }
            }
            InMemoryService.postDelayed(() -> endTyping(typist, generation), TYPING_TIMEOUT_MILLIS);
        });
    }

    public void addListener(ConversationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConversationListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    // ---- used by the other classes of the stand-in ----

    /** The Conversation objects of the clients of the given identities. */
    static List<Conversation> viewsFor(InMemoryService.ConversationRecord record, java.util.Collection<String> identities) {
        List<Conversation> views = new ArrayList<>();
        for (ConversationsClient c : InMemoryService.clientsOf(identities)) {
            views.add(c.viewOf(record));
        }
        return views;
    }

    void forEachListener(Consumer<ConversationListener> event) {
        for (ConversationListener l : listeners) {
            event.accept(l);
        }
    }

    Participant participantView(InMemoryService.ParticipantRecord p) {
        synchronized (participantViews) {
            return participantViews.computeIfAbsent(p.sid, sid -> new Participant(this, p));
        }
    }

    Message messageView(InMemoryService.MessageRecord m) {
        synchronized (messageViews) {
            return messageViews.computeIfAbsent(m.sid, sid -> new Message(this, m));
        }
    }

    private void forgetMessage(InMemoryService.MessageRecord m) {
        synchronized (messageViews) {
            messageViews.remove(m.sid);
        }
    }

    private void forgetParticipant(InMemoryService.ParticipantRecord p) {
        synchronized (participantViews) {
            participantViews.remove(p.sid);
        }
    }

    private List<Message> messageViews(List<InMemoryService.MessageRecord> records) {
        List<Message> result = new ArrayList<>(records.size());
        for (InMemoryService.MessageRecord m : records) {
            result.add(messageView(m));
        }
        return result;
    }

    /** Messages after the index sent by others than this client's identity. Called with LOCK held. */
    private long countAfter(long index) {
        long count = 0;
        for (InMemoryService.MessageRecord m : record.messages) {
            if (m.index > index && !m.author.equals(client.identity)) {
                count++;
            }
        }
        return count;
    }

    /** Null when this client's identity may act in the conversation, else the error to report. */
    private ErrorInfo checkParticipant() {
        synchronized (InMemoryService.LOCK) {
            if (record.deleted) {
                return notFound();
            }
            if (!record.participants.containsKey(client.identity)) {
                return new ErrorInfo(InMemoryService.NOT_A_PARTICIPANT, client.identity + " is not a participant of " + record.sid);
            }
            return null;
        }
    }

    private ErrorInfo notFound() {
        return new ErrorInfo(InMemoryService.NOT_FOUND, "Conversation not found: " + record.sid);
    }

    /** Every participant's client hears onParticipantAdded; the new one's clients also hear onConversationAdded. */
    private void announceParticipantAdded(InMemoryService.ParticipantRecord added, Set<String> audience) {
        for (Conversation view : viewsFor(record, audience)) {
            Participant p = view.participantView(added);
            view.forEachListener(l -> l.onParticipantAdded(p));
        }
        List<String> newcomer = new ArrayList<>();
        newcomer.add(added.identity);
        for (Conversation view : viewsFor(record, newcomer)) {
            for (ConversationsClientListener l : view.client.listeners()) {
                l.onConversationAdded(view);
            }
        }
    }

    private void announceParticipantDeleted(InMemoryService.ParticipantRecord removed, Set<String> audience) {
        for (Conversation view : viewsFor(record, audience)) {
            Participant p = view.participantView(removed);
            view.forEachListener(l -> l.onParticipantDeleted(p));
            view.forgetParticipant(removed);
        }
    }

    private void endTyping(InMemoryService.ParticipantRecord typist, long generation) {
        Set<String> others;
        synchronized (InMemoryService.LOCK) {
            Long latest = record.typingGeneration.get(typist.identity);
            if (latest == null || latest != generation || !record.typing.remove(typist.identity)) {
                return;
            }
            others = record.participantIdentities();
            others.remove(typist.identity);
        }
        for (Conversation view : viewsFor(record, others)) {
            Participant p = view.participantView(typist);
            view.forEachListener(l -> l.onTypingEnded(view, p));
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = stream.read(chunk)) != -1) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }
}
