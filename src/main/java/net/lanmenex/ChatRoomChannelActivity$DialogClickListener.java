package net.lanmenex;

import android.content.DialogInterface;

/**
 * Dialog handler. Every button index n deletes the channel, because n is never checked.
 */
class ChatRoomChannelActivity$DialogClickListener
implements DialogInterface.OnClickListener {
   final ChatRoomChannelActivity activity;

   ChatRoomChannelActivity$DialogClickListener(ChatRoomChannelActivity chatRoomChannelActivity) {
      this.activity = chatRoomChannelActivity;
   }

   public void onClick(DialogInterface dialog, int n) {
      this.activity.deleteChannel();
   }
}
