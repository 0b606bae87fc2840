package app.chat;

import android.util.Log;

import com.twilio.conversations.StatusListener;
import com.twilio.util.ErrorInfo;

import net.lanmenex.ChatRoomChannelActivity;

/**
 * Result of renaming the open conversation. On success the screen title shows the new name; a
 * failure is only logged and the title stays.
 */
public class RenameStatusListener implements StatusListener {

    private final ChatRoomChannelActivity activity;
    private final String newName;

    public RenameStatusListener(ChatRoomChannelActivity activity, String newName) {
        this.activity = activity;
        this.newName = newName;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(() -> ChatRoomChannelActivity.setActivityTitle(activity, newName));
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        Log.e(getClass().getName(), "could not rename the conversation to " + newName + ": "
                + (errorInfo == null ? null : errorInfo.getMessage()));
    }
}
