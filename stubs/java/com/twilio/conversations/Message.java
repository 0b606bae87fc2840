// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

import com.twilio.util.ErrorInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One message of a conversation, as seen by one client.
 */
public final class Message {

    public enum UpdateReason {
        BODY
    }

    private final Conversation conversation;
    final InMemoryService.MessageRecord record;
    private final List<Media> attachedMedia;

    Message(Conversation conversation, InMemoryService.MessageRecord record) {
        this.conversation = conversation;
        this.record = record;
        List<Media> media = new ArrayList<>(record.media.size());
        for (InMemoryService.MediaRecord m : record.media) {
            media.add(new Media(m));
        }
        this.attachedMedia = Collections.unmodifiableList(media);
    }

    public long getMessageIndex() {
        return record.index;
    }

    /** The identity of the participant who sent it. */
    public String getAuthor() {
        return record.author;
    }

    public String getBody() {
        return record.body;
    }

    public Date getDateCreatedAsDate() {
        return record.dateCreated;
    }

    /** Null once the author no longer takes part in the conversation. */
    public Participant getParticipant() {
        return conversation.getParticipantByIdentity(record.author);
    }

    /** Never null; empty for a text message. */
    public List<Media> getAttachedMedia() {
        return attachedMedia;
    }

    /**
     * Gives, by media sid, a URL from which the media's bytes can be read. The bytes are written to
     * a file of the app's cache directory, so the URLs are file: URLs.
     */
    public CancellationToken getTemporaryContentUrlsForMedia(List<Media> media, CallbackListener<Map<String, String>> listener) {
        CancellationToken token = new CancellationToken();
        ConversationsClient client = conversation.client;
        InMemoryService.post(() -> {
            if (token.isCancelled()) {
                return;
            }
            Map<String, String> urls = new HashMap<>();
            try {
                File dir = new File(client.context() != null ? client.context().getCacheDir()
                        : new File(System.getProperty("java.io.tmpdir")), "twilio-media");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                for (Media m : media) {
                    File file = new File(dir, m.getSid());
                    if (!file.exists()) {
                        try (OutputStream out = new FileOutputStream(file)) {
                            out.write(m.record.data);
                        }
                    }
                    urls.put(m.getSid(), file.toURI().toURL().toString());
                }
            } catch (IOException e) {
                listener.onError(new ErrorInfo(InMemoryService.MEDIA_READ_FAILED, "Media unavailable: " + e.getMessage()));
                return;
            }
            listener.onSuccess(urls);
        });
        return token;
    }
}
