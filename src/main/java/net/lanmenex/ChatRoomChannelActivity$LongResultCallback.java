package net.lanmenex;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.a_2;
import com.twilio.util.ErrorInfo;

/**
 * Callback for a call that yields a Long. The value is discarded on success, and errors are passed
 * to a_2.a.
 */
class ChatRoomChannelActivity$LongResultCallback
implements CallbackListener<Long> {
   final ChatRoomChannelActivity activity;

   ChatRoomChannelActivity$LongResultCallback(ChatRoomChannelActivity chatRoomChannelActivity) {
      this.activity = chatRoomChannelActivity;
   }

   public void handleLongValue(Long l) {
   }

   public void onSuccess(Long l) {
      this.handleLongValue(l);
   }

   public void onError(ErrorInfo errorInfo) {
      a_2.a(this, errorInfo);
   }
}
