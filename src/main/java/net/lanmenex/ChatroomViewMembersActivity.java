/*
 * Shows the participants of the current conversation, other than the signed-in user, and lets the
 * conversation's creator remove them. onCreate reads the user's employee code and checks the
 * conversation against the channelSid extra. loadMembers then posts loadParticipants, which
 * requests each other participant's User through MemberLoadCallback. A shared AtomicInteger counts
 * outstanding requests; when onParticipantLoaded sees it reach zero, it dismisses the dialog,
 * sorts members and rebinds the list. Removal runs from MemberRowBinder through requestRemove to
 * the conversation, and removeMemberFromList drops the user and rebinds.
 */
package net.lanmenex;

import app.chat.ChatManager;
import chat.RemoveMemberListener;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.twilio.conversations.Conversation;
import com.twilio.conversations.Participant;
import com.twilio.conversations.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatroomViewMembersActivity extends AvatarBaseActivity
{
    private AlertDialog            loadingDialog;

    private ListView          membersList;
    /**
     * MemberRowBinder reads it to compare the creator with currentUserIdentity.
     */
    Conversation      conversation;
    /**
     * Employee code of the signed-in user, set in onCreate and compared against participant
     * identities.
     */
    String            currentUserIdentity;

    private final String logTag     = this.getClass().getName();
    /**
     * Loaded User objects; MemberLoadCallback fills it and loadMembers replaces it with a new
     * list.
     */
    List/*<User>*/    members        = new ArrayList();


    /**
     * Matches participants by identity string rather than by object, and passes the User to the
     * listener.
     */
    private void removeMember (User user)
    {
        for(Participant participant : conversation.getParticipantsList())
        {
            if (participant.getIdentity().equals(user.getIdentity()))
                conversation.removeParticipant(participant, new RemoveMemberListener(this, user));
        }
    }


    /**
     * Builds a fresh adapter over members on every call, so each refresh reflects additions,
     * removals and sorting.
     */
    private void bindAdapter ()
    {
        Map<Integer, ViewBinder> binders = new HashMap<>();
        binders.put(R.id.contact_row, new MemberRowBinder(this));

        FilterableSpinnerAdapter adapter = new FilterableSpinnerAdapter(this, members, R.layout.activity_chat_member_list_row, binders);
        membersList.setAdapter(adapter);
    }

    /**
     * When either user is null, the result is -1.
     */
    private static int compareByFriendlyName (Object o1, Object o2)
    {
        User user1 = (User) o1;
        User user2 = (User) o2;

        if (user1 != null && user2 != null)
            return  user1.getFriendlyName().compareTo(user2.getFriendlyName());
        else
            return  -1;
    }

    private void loadParticipants ()
    {
        try
        {
            List<Participant> participants = conversation.getParticipantsList();
            // Starts at the participant count. For example, with three participants including the
            // user: the user's own entry drops the count to 2 at once, each of the two callbacks
            // takes one more, and the last one reaches 0 and triggers the refresh.
            AtomicInteger     pendingCount = new AtomicInteger (participants.size());

            // With no participants, no callback would ever bring the count to zero, so the dialog
            // is closed here.
            if (pendingCount.get() == 0)
                dismissDialog(loadingDialog);

            for(Participant participant : participants)
            {
                if(currentUserIdentity.equals(participant.getIdentity()))
                {
                    // No User is fetched for oneself, so the count is decremented and checked
                    // directly.
                    pendingCount.decrementAndGet();
                    onParticipantLoaded (pendingCount);
                }
                else
                    participant.getAndSubscribeUser(new MemberLoadCallback(this, pendingCount));
            }
        }
        catch (Exception ex)
        {
            Log.e(logTag, "e", ex);
            dismissDialog(loadingDialog);
        }
    }

    /**
     * Called once per participant; it does its work only when the count reaches zero.
     */
    final void onParticipantLoaded (AtomicInteger pendingCount)
    {
        if (pendingCount.get() == 0)
        {
            dismissDialog(loadingDialog);

            // On API levels below N, members keep the order in which the users arrived.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                Collections.sort(members, ChatroomViewMembersActivity::compareByFriendlyName);

            refreshList ();
        }

    }

    private void loadMembers ()
    {
        members       = new ArrayList();
        loadingDialog = createProgressDialog(R.string.one_second);

        // Posted, so loading starts after onCreate returns, with the dialog already shown.
        new Handler().post(this::loadParticipants);
    }

    public static void removeMemberFromList (ChatroomViewMembersActivity activity, User user)
    {
        activity.removeFromList(user);
    }

    /**
     * Posts the removal so it runs after the click handler has returned.
     */
    final void requestRemove (User user)
    {
        new Handler().post(() -> removeMember(user));
    }

    private void refreshList ()
    {
        // runOnUiThread lets callbacks on any thread request a rebind.
        this.runOnUiThread(this::bindAdapter);
    }

    /**
     * Removes the user by equals, then rebinds the list.
     */
    private void removeFromList (User user)
    {
        members.remove(user);
        Log.e (logTag, "deleted " + user.getFriendlyName());
        refreshList ();
    }

    @Override
    protected int getTitleResId ()
    {
        return R.string.chat_client_menu_view_members_label;
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_add_contacts);
        setupDefaultToolbar();

        currentUserIdentity = getUserAggregation().getUser().getEmployeeCode();

        Log.d (logTag, "chat add contacts");

        membersList = findViewById(R.id.contact_list_view);

        findViewById(R.id.add_contacts_valide).setVisibility(View.GONE);

        Bundle setup = getIntent().getExtras();

        if (setup != null && setup.containsKey("channelSid"))
        {
            String          sid      = setup.getString("channelSid");
            ChatManager manager = ChatManager.getInstance(this, false);

            conversation = manager.getCurrentConversation();

            if (conversation.getSid().equals(sid))
                loadMembers ();
            else
                onBackPressed();

        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


}
