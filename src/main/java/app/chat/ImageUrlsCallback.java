package app.chat;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Media;

import net.lanmenex.ChatRoomChannelActivity;

import java.util.Map;

/**
 * Receives the temporary URLs of an image or document message's media and hands them to the
 * adapter, which downloads them and shows a thumbnail in the row at position.
 */
public class ImageUrlsCallback implements CallbackListener<Map<String, String>> {

    private final ChatRoomChannelActivity.MessageAdapter adapter;
    private final Media media;
    private final long index;
    private final int position;

    public ImageUrlsCallback(ChatRoomChannelActivity.MessageAdapter adapter, Media media, long index, int position) {
        this.adapter = adapter;
        this.media = media;
        this.index = index;
        this.position = position;
    }

    @Override
    public void onSuccess(Map<String, String> mapOfUrls) {
        ChatRoomChannelActivity.MessageAdapter.onImageUrlsReady(adapter, media, index, position, mapOfUrls);
    }
}
