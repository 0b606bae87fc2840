// Stand-in for the Twilio Conversations SDK (in-memory, for running the app here).
package com.twilio.conversations;

/**
 * One file attached to a message. Its bytes stay in the service; Message.getTemporaryContentUrlsForMedia
 * gives a URL to read them.
 */
public final class Media {

    final InMemoryService.MediaRecord record;

    Media(InMemoryService.MediaRecord record) {
        this.record = record;
    }

    public String getSid() {
        return record.sid;
    }

    public String getContentType() {
        return record.contentType;
    }

    public String getFilename() {
        return record.filename;
    }
}
