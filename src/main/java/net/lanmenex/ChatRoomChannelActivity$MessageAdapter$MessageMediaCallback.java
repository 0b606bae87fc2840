package net.lanmenex;

import chat.MediaSidHelper;

import android.media.MediaPlayer;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Media;
import com.twilio.conversations.Message;
import com.twilio.util.ErrorInfo;

/**
 * Once the message is fetched, requests temporary URLs for its media and plays the result.
 * mediaKey is the slot where the saved file's Uri is stored.
 */
class ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback
implements CallbackListener<Message> {
   final long mediaKey;
   final ChatRoomChannelActivity.MessageAdapter messageAdapter;
   final MediaPlayer.OnCompletionListener completionListener;
   final MediaPlayer.OnErrorListener errorListener;

   ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback(ChatRoomChannelActivity.MessageAdapter messageAdapter, long l, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener) {
      this.messageAdapter = messageAdapter;
      this.mediaKey = l;
      this.completionListener = onCompletionListener;
      this.errorListener = onErrorListener;
   }

   /**
    * Precondition: the message has at least one attached media item. Only the first one is used.
    */
   public void requestMediaUrls(Message message) {
      Media media = message.getAttachedMedia().get(0);
      ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback$AudioDownloadCallback audioDownloadCallback = new ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback$AudioDownloadCallback(this, media);
      message.getTemporaryContentUrlsForMedia(MediaSidHelper.toSidList(media), audioDownloadCallback);
   }

   public void onSuccess(Message message) {
      this.requestMediaUrls(message);
   }

   /**
    * Failures reach the error listener as onError(null, 0, 0), the same signal that download
    * failures use.
    */
   public void onError(ErrorInfo errorInfo) {
      if (this.errorListener != null)
         this.errorListener.onError(null, 0, 0);
   }
}
