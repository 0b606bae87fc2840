/*
 * Fills one member row from a User: the avatar through the activity, the friendly name, and a
 * remove button. The button is made visible and wired to requestRemove only when the signed-in
 * user created the conversation; otherwise its visibility stays as the layout sets it.
 */
package net.lanmenex;

import app.ui2.ViewBinder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.twilio.conversations.User;

@SuppressWarnings("unchecked")
class MemberRowBinder implements ViewBinder
{

    final ChatroomViewMembersActivity activity;

    MemberRowBinder(ChatroomViewMembersActivity activity) {
        this.activity = activity;
    }

    private void onRemoveClicked (User user, View view)
    {
        activity.requestRemove(user);
    }

    @Override
    public void bind (View row, Object content)
    {
        // The adapter passes each entry of members as an Object, which is cast to User here.
        bindRow(row, (User) content);
    }

    public void bindRow (View row, User user)
    {
        ImageView img = row.findViewById(R.id.user_icon);
        activity.loadAvatar(user, img);

        TextView text = row.findViewById(R.id.text);
        text.setText(user.getFriendlyName());

        ImageButton button = row.findViewById(R.id.remove_member_button);

        // only the creator of the conversation may remove members
        if (activity.currentUserIdentity.equals(activity.conversation.getCreatedBy()))
        {
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(view1 -> onRemoveClicked(user, view1));
        }
    }
}
