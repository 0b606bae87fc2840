/*
 * Handles the outcome of adding one participant to the conversation held by
 * ChatroomAddMembersActivity. On success, or on the error code marked below, it closes the
 * add-members screen by calling the activity's back-press handler on the UI thread. Other errors
 * are only logged under the activity's tag.
 */
package net.lanmenex;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.twilio.conversations.StatusListener;
import com.twilio.util.ErrorInfo;

class AddMembersStatusListener implements StatusListener
{

    final ChatroomAddMembersActivity activity;

    AddMembersStatusListener (ChatroomAddMembersActivity activity)
    {
        this.activity = activity;
    }

    /**
     * If scheduling the close throws, the exception is logged and recorded to Crashlytics instead
     * of propagating into the Twilio callback.
     */
    private void returnToChatSafely()
    {
        try
        {
            activity.runOnUiThread(() -> goBackToChat());
        }
        catch (Exception exception)
        {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("exception in goBackToChat");
            crashlytics.recordException(exception);
        }
    }

    @Override
    public void onSuccess ()
    {
        Log.d(activity.logTag, "added to conversation");
        returnToChatSafely();
    }

    private void goBackToChat ()
    {
        activity.onBackPressed();
    }


    @Override
    public void onError(ErrorInfo errorInfo)
    {
        // A null error has no code to test, so nothing is logged and the screen stays open.
        if (errorInfo == null)
            return;

        // 50212: the participant is already in the conversation
        if (errorInfo.getCode() == 50212)
            returnToChatSafely();
        else
            Log.e(activity.logTag, errorInfo.getCode() + " :could not add: " + errorInfo.getMessage());

    }
}
