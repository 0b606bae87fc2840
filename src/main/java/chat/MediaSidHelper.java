package chat;

import com.twilio.conversations.Media;

import java.util.Collections;
import java.util.List;

/**
 * Builds the media selection that Message.getTemporaryContentUrlsForMedia takes: the one media item
 * of a chat message.
 */
public final class MediaSidHelper {

    private MediaSidHelper() {
    }

    public static List<Media> toSidList(Media media) {
        return Collections.singletonList(media);
    }
}
