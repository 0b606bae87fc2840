package net.lanmenex;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.User;
import com.twilio.conversations.a_2;
import com.twilio.util.ErrorInfo;

class ChatRoomChannelActivity$ConversationEventListener$ParticipantSubtitleCallback
implements CallbackListener<User> {
   final ChatRoomChannelActivity$ConversationEventListener conversationListener;

   ChatRoomChannelActivity$ConversationEventListener$ParticipantSubtitleCallback(ChatRoomChannelActivity$ConversationEventListener listener) {
      this.conversationListener = listener;
   }

   /**
    * Runs on the UI thread. Any exception, such as a null title or friendly name, is swallowed, so
    * the subtitle stays as it was.
    */
   private void updateSubtitle(User u) {
      try {
         String conversationAuthor = this.conversationListener.activity.getTitle().toString();
         // The fixed subtitle is shown when the user's friendly name equals the activity title.
         // Otherwise a formatted string with the name is shown.
         if (u.getFriendlyName().equals(conversationAuthor)) {
            this.conversationListener.activity.toolbar.setSubtitle(2131952466);
         } else {
            this.conversationListener.activity.toolbar.setSubtitle(this.conversationListener.activity.getString(2131952465, u.getFriendlyName()));
         }
      } catch (Exception e) {
      }

   }

   /**
    * The toolbar is only touched through runOnUiThread.
    */
   public void postSubtitleUpdate(User user) {
      this.conversationListener.activity.runOnUiThread(() -> {
         this.updateSubtitle(user);
      });
   }

   public void onSuccess(User user) {
      this.postSubtitleUpdate(user);
   }

   public void onError(ErrorInfo errorInfo) {
      a_2.a(this, errorInfo);
   }
}
