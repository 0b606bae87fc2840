package app.chat;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Media;

import net.lanmenex.ChatRoomChannelActivity;

import java.util.Map;

/**
 * Receives the temporary URLs of an audio message's media and hands them to the adapter, which
 * downloads them. Without URLs the audio stays unplayable until it is tapped.
 */
public class AudioUrlsCallback implements CallbackListener<Map<String, String>> {

    private final ChatRoomChannelActivity.MessageAdapter adapter;
    private final Media media;
    private final long index;

    public AudioUrlsCallback(ChatRoomChannelActivity.MessageAdapter adapter, Media media, long index) {
        this.adapter = adapter;
        this.media = media;
        this.index = index;
    }

    @Override
    public void onSuccess(Map<String, String> mapOfUrls) {
        ChatRoomChannelActivity.MessageAdapter.onAudioUrlsReady(adapter, media, index, mapOfUrls);
    }
}
