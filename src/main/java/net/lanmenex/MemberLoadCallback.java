/*
 * Receives the result of fetching one participant's User for ChatroomViewMembersActivity. Success
 * adds the user to the activity's members list. Success and error both decrement the shared
 * pending counter and notify the activity, so a failed fetch still lets the count reach zero and
 * the list appear.
 */
package net.lanmenex;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings ("unchecked")
class MemberLoadCallback implements CallbackListener
{
    final ChatroomViewMembersActivity activity;
    final AtomicInteger                          pendingCount;

    MemberLoadCallback (ChatroomViewMembersActivity activity, AtomicInteger pendingCount)
    {
        this.activity      = activity;
        this.pendingCount  = pendingCount;
    }

    public void onUserLoaded (User user)
    {
        activity.members.add(user);
        pendingCount.decrementAndGet();
        activity.onParticipantLoaded(pendingCount);
    }

    @Override
    public void onError(ErrorInfo errorInfo)
    {
        pendingCount.decrementAndGet();
        activity.onParticipantLoaded(pendingCount);
    }

    @Override
    public void onSuccess(Object o)
    {
        onUserLoaded((User) o);
    }
}
