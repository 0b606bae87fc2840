package net.lanmenex;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.User;
import com.twilio.conversations.a_2;
import com.twilio.util.ErrorInfo;

/**
 * Callback for fetching a participant's user when they join. A successful result is discarded, and
 * errors are passed to a_2.a.
 */
class ChatRoomChannelActivity$ConversationEventListener$UserIgnoringCallback
implements CallbackListener<User> {
   final ChatRoomChannelActivity$ConversationEventListener conversationListener;

   ChatRoomChannelActivity$ConversationEventListener$UserIgnoringCallback(ChatRoomChannelActivity$ConversationEventListener listener) {
      this.conversationListener = listener;
   }

   public void ignoreUser(User user) {
   }

   public void onSuccess(User user) {
      this.ignoreUser(user);
   }

   public void onError(ErrorInfo errorInfo) {
      a_2.a(this, errorInfo);
   }
}
