package chat;

import android.util.Log;

import com.twilio.conversations.StatusListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

import net.lanmenex.ChatroomViewMembersActivity;

/**
 * Result of removing one participant from the members screen. On success the user's row leaves
 * the list; a failure is only logged and the row stays.
 */
public class RemoveMemberListener implements StatusListener {

    private final ChatroomViewMembersActivity activity;
    private final User user;

    public RemoveMemberListener(ChatroomViewMembersActivity activity, User user) {
        this.activity = activity;
        this.user = user;
    }

    @Override
    public void onSuccess() {
        activity.runOnUiThread(() -> ChatroomViewMembersActivity.removeMemberFromList(activity, user));
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        Log.e(getClass().getName(), "could not remove " + user.getIdentity() + ": "
                + (errorInfo == null ? null : errorInfo.getMessage()));
    }
}
