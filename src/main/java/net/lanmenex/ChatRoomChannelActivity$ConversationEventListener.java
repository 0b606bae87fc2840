package net.lanmenex;

import android.os.Handler;

import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationListener;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;

import java.util.ArrayList;

/**
 * Forwards one conversation's events to the activity. Typing events are filtered by conversation
 * SID, so typing in other conversations never changes the toolbar.
 */
class ChatRoomChannelActivity$ConversationEventListener
implements ConversationListener {
   final ChatRoomChannelActivity activity;

   ChatRoomChannelActivity$ConversationEventListener(ChatRoomChannelActivity chatRoomChannelActivity) {
      this.activity = chatRoomChannelActivity;
   }

   /**
    * Wraps the single message in a one-element list so it goes through the same loadAuthors call
    * used for batches.
    */
   private void addMessageOnUi(Message message) {
      ArrayList<Message> arrayList = new ArrayList<Message>(1);
      arrayList.add(message);
      this.activity.loadAuthors(arrayList, false);
   }

   private void fetchParticipantUser(Participant participant) {
      ChatRoomChannelActivity$ConversationEventListener$UserIgnoringCallback userIgnoringCallback = new ChatRoomChannelActivity$ConversationEventListener$UserIgnoringCallback(this);
      this.activity.fetchUser(participant, userIgnoringCallback);
   }

   private void showTypingParticipant(Participant participant) {
      ChatRoomChannelActivity$ConversationEventListener$ParticipantSubtitleCallback participantSubtitleCallback = new ChatRoomChannelActivity$ConversationEventListener$ParticipantSubtitleCallback(this);
      this.activity.fetchUser(participant, participantSubtitleCallback);
   }

   /**
    * Posted to the UI thread before the activity's message list is touched.
    */
   public void onMessageAdded(Message message) {
      this.activity.runOnUiThread(() -> {
         this.addMessageOnUi(message);
      });
   }

   public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
   }

   public void onMessageDeleted(Message message) {
      this.activity.messages.remove(message);
      this.activity.chatAdapter.l();
   }

   /**
    * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
    * one.
    */
   public void onParticipantAdded(Participant participant) {
      Handler handler = new Handler();
      handler.post(() -> {
         this.fetchParticipantUser(participant);
      });
   }

   public void onParticipantUpdated(Participant participant, Participant.UpdateReason updateReason) {
   }

   public void onParticipantDeleted(Participant participant) {
   }

   /**
    * The user is fetched first so that the subtitle can show their name.
    */
   public void onTypingStarted(Conversation conversation, Participant participant) {
      if (this.activity.conversation.getSid().equals(conversation.getSid())) {
         Handler handler = new Handler();
         handler.post(() -> {
            this.showTypingParticipant(participant);
         });
      }
   }

   /**
    * Clears the subtitle that was set when typing started, with the same SID filter.
    */
   public void onTypingEnded(Conversation conversation, Participant participant) {
      if (this.activity.conversation.getSid().equals(conversation.getSid())) {
         this.activity.toolbar.setSubtitle(null);
      }
   }

   public void onSynchronizationChanged(Conversation conversation) {
   }
}
