package net.lanmenex;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Media;
import com.twilio.util.ErrorInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.lanmenex.common.ExchangeWithServer;

/**
 * Takes the temporary content URLs for one media item. Each is downloaded off the UI thread, saved
 * as a chat file, then played on the UI thread.
 */
class ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback$AudioDownloadCallback
implements CallbackListener<Map<String, String>> {
   final ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback messageCallback;
   final Media media;

   ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback$AudioDownloadCallback(ChatRoomChannelActivity$MessageAdapter$MessageMediaCallback messageMediaCallback, Media media) {
      this.messageCallback = messageMediaCallback;
      this.media = media;
   }

   private void playUri(Uri uri, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener) {
      this.messageCallback.messageAdapter.activity.playAudio(uri, onCompletionListener, onErrorListener);
   }

   /**
    * Does network and file I/O, so it must not run on the UI thread. Any failure, including a
    * malformed URL, is logged and reported as onError(null, 0, 0), and nothing is played.
    */
   private void downloadAudio(Map<String, String> map, String key, Media media, long mediaCallbackId, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener) {
      try {
         URL url;
         url = new URL(map.get(key));
         byte[] data = new ExchangeWithServer().downloadUrl(url);
         String mediaFilename = media.getFilename();
         // With no filename, a name is built as "audio" + random UUID + "." + media extension, so
         // earlier saved files are not overwritten.
         if (mediaFilename == null) {
            mediaFilename = "audio" + UUID.randomUUID() + "." + this.messageCallback.messageAdapter.activity.getMediaExtension(media);
            Log.e(this.messageCallback.messageAdapter.activity.logTag6, "audio file name for media " + mediaFilename);
         }

         Log.d(this.messageCallback.messageAdapter.activity.logTag6, "finished reading byte stream (bytes: " + data.length + ") for file " + mediaFilename);
         Uri uri = this.messageCallback.messageAdapter.activity.saveChatFile(data, mediaFilename);
         Log.d(this.messageCallback.messageAdapter.activity.logTag6, "on saving file" + uri);
         // Every key stores under the same mediaKey, so the Uri of the last finished download is
         // the one kept.
         this.messageCallback.messageAdapter.mediaUris.put(mediaCallbackId, uri);
         this.messageCallback.messageAdapter.activity.runOnUiThread(() -> {
            this.playUri(uri, onCompletionListener, onErrorListener);
         });
      } catch (MalformedURLException e) {
         Log.e(this.messageCallback.messageAdapter.activity.logTag6, "ERROR corrupted url " + e.getMessage());
         if (onErrorListener == null) return;
         onErrorListener.onError(null, 0, 0);
         return;
      } catch (Exception e) {
         Log.e(this.messageCallback.messageAdapter.activity.logTag6, "ERROR on reading media " + e.getMessage());
         if (onErrorListener == null) return;
         onErrorListener.onError(null, 0, 0);
         return;
      }
   }

   /**
    * Each key gets its own new single-thread executor. Downloads therefore run in parallel and may
    * finish in any order. Values are read into locals before the lambda captures them.
    */
   public void downloadEachUrl(Map<String, String> map) {
      Set<String> keys = map.keySet();

      for (String key : keys) {
         Log.d(this.messageCallback.messageAdapter.activity.logTag6, "audio key: " + key + " val: " + map.get(key));
         Executor executor = Executors.newSingleThreadExecutor();
         Media media = this.media;
         long l = this.messageCallback.mediaKey;
         MediaPlayer.OnCompletionListener onCompletionListener = this.messageCallback.completionListener;
         MediaPlayer.OnErrorListener onErrorListener = this.messageCallback.errorListener;

         executor.execute(() -> {
            this.downloadAudio(map, key, media, l, onCompletionListener, onErrorListener);
         });
      }
   }

   public void onSuccess(Map<String, String> map) {
      this.downloadEachUrl(map);
   }

   public void onError(ErrorInfo errorInfo) {
      if (this.messageCallback.errorListener != null)
         this.messageCallback.errorListener.onError(null, 0, 0);
   }
}
