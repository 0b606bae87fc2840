package net.lanmenex;

import app.chat.ChatManager;

import app.ui2.FilterableSpinnerAdapter;
import app.ui2.ViewBinder;

import conversation.ConversationsClientListenerBase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;

import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.StatusListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The user's conversations, each with the other members and the number of unread messages. A tap
 * joins the conversation and opens it; the new-chat button opens the contact selection. Opened by
 * the main menu and by chat notifications.
 */
public class ChatRoomActivity extends BaseActivity {

    private final String logTag = getClass().getName();

    private ListView conversationList;
    private View emptyView;

    /**
     * The conversations shown, in display order. Replaced on each load.
     */
    private List<Conversation> conversations = new ArrayList<>();
    /**
     * Unread count by conversation sid. A missing entry shows no count.
     */
    private final Map<String, Long> unreadCounts = new HashMap<>();
    /**
     * Friendly names of the other members by conversation sid, sorted, without the current user.
     */
    private final Map<String, TreeSet<String>> memberNames = new HashMap<>();

    private String currentUserCode;
    private ChatListReceiver chatReceiver = null;

    @Override
    protected int getTitleResId() {
        return R.string.chat_rooms_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_rooms);
        setupDefaultToolbar();

        currentUserCode = getUserAggregation().getUser().getEmployeeCode();

        conversationList = findViewById(R.id.conversation_list);
        emptyView = findViewById(R.id.conversation_list_empty);
        conversationList.setEmptyView(emptyView);
        conversationList.setOnItemClickListener((parent, view, position, id) -> openConversation(conversations.get(position)));

        findViewById(R.id.new_chat_button).setOnClickListener(this::openNewChat);
        chatReceiver = new ChatListReceiver();
    }

    /**
     * The list is reloaded every time the screen comes back to the front, since the conversation
     * and selection screens change it (read messages, new or left conversations). This screen takes
     * over the manager's delegate, which the conversation screen replaces with its own.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("app.emprez.CHAT_CHANNEL_NOTIFICATION_RECEIVED");
        filter.addAction("app.emprez.CHAT_MESSAGE_NOTIFICATION_RECEIVED");
        filter.addAction("app.emprez.CHAT_REGISTRATION_COMPLETE");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(chatReceiver, filter);
        }

        ChatManager cm = ChatManager.getInstance(this, false);
        // Without a manager the chat was never started (or was shut down); the main menu starts it.
        if (cm == null) {
            Toast.makeText(getApplicationContext(), R.string.chat_not_available, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        cm.setDelegate(createClientListener());
        loadConversations();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(chatReceiver);
    }

    /**
     * Fetching also fills the manager's conversation cache, which creating a conversation relies
     * on. The manager ignores the request while it has no client or a load is running.
     */
    private void loadConversations() {
        ChatManager cm = ChatManager.getInstance(this, false);
        if (cm == null) {
            return;
        }
        cm.fetchConversations(loaded -> runOnUiThread(() -> showConversations(loaded)));
    }

    /**
     * Sorted by name, then the unread counts and member names are requested for each conversation;
     * each answer refreshes the list.
     */
    private void showConversations(List<Conversation> loaded) {
        Log.d(logTag, "conversations loaded: " + loaded.size());
        List<Conversation> sorted = new ArrayList<>(loaded);
        Collections.sort(sorted, ChatRoomActivity::compareByFriendlyName);
        conversations = sorted;
        unreadCounts.clear();
        memberNames.clear();

        Map<Integer, ViewBinder> binders = new HashMap<>();
        binders.put(R.id.conversation_row, new ConversationRowBinder());
        conversationList.setAdapter(new FilterableSpinnerAdapter(this, conversations, R.layout.activity_chat_room_row, binders));

        ChatManager cm = ChatManager.getInstance(this, false);
        for (Conversation conversation : conversations) {
            requestUnreadCount(conversation);
            memberNames.put(conversation.getSid(), new TreeSet<>());
            CallbackListener<User> memberListener = user -> addMemberName(conversation, user);
            cm.subscribeCreator(conversation, memberListener);
            cm.subscribeAllParticipants(true, conversation, memberListener);
        }
    }

    /**
     * Without a last-read index every message counts as unread, as in the main menu's count.
     */
    private void requestUnreadCount(Conversation conversation) {
        CallbackListener<Long> countListener = new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long count) {
                runOnUiThread(() -> showUnreadCount(conversation, count));
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.e(logTag, "unread count of " + conversation.getFriendlyName() + ": " + errorInfo.getMessage());
            }
        };
        if (conversation.getLastReadMessageIndex() == null) {
            conversation.getMessagesCount(countListener);
        } else {
            conversation.getUnreadMessagesCount(countListener);
        }
    }

    private void showUnreadCount(Conversation conversation, Long count) {
        unreadCounts.put(conversation.getSid(), count);
        refreshList();
    }

    /**
     * The creator is subscribed separately and may have left, in which case the user is null. The
     * current user is never listed.
     */
    private void addMemberName(Conversation conversation, User user) {
        if (user == null || currentUserCode.equals(user.getIdentity())) {
            return;
        }
        runOnUiThread(() -> {
            TreeSet<String> names = memberNames.get(conversation.getSid());
            if (names != null && user.getFriendlyName() != null) {
                names.add(user.getFriendlyName());
                refreshList();
            }
        });
    }

    private void refreshList() {
        if (conversationList.getAdapter() instanceof FilterableSpinnerAdapter) {
            ((FilterableSpinnerAdapter) conversationList.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * The conversation screen opens on the manager's current conversation, which joinChannel sets,
     * so it gets no extras.
     */
    private void openConversation(Conversation conversation) {
        ChatManager cm = ChatManager.getInstance(this, false);
        cm.joinChannel(conversation, new StatusListener() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> startConversationScreen());
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.e(logTag, "could not join " + conversation.getFriendlyName() + ": " + errorInfo.getMessage());
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.error_joining_channel, Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void startConversationScreen() {
        Intent intent = new Intent(getApplicationContext(), ChatRoomChannelActivity.class);
        getActivityResultRegistry().register("ACTIVITY_CHATROOM_CHANNEL",
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                this::onChildResult).launch(intent);
    }

    private void openNewChat(View view) {
        Intent intent = new Intent(getApplicationContext(), ChatRoomNewChatSelectionActivity.class);
        getActivityResultRegistry().register("ACTIVITY_CHATROOM_NEW_CHAT",
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                this::onChildResult).launch(intent);
    }

    /**
     * Both child screens answer with result code 1 and a "refresh-needed" flag.
     */
    private void onChildResult(ActivityResult result) {
        Intent data = result.getData();
        if (data != null && data.getBooleanExtra("refresh-needed", false)) {
            loadConversations();
        }
    }

    private ConversationsClientListenerBase createClientListener() {
        return new ConversationsClientListenerBase() {
            @Override
            public void onConversationAdded(Conversation conversation) {
                runOnUiThread(() -> loadConversations());
            }

            @Override
            public void onConversationUpdated(Conversation conversation, Conversation.UpdateReason updateReason) {
                runOnUiThread(() -> loadConversations());
            }

            @Override
            public void onConversationDeleted(Conversation conversation) {
                runOnUiThread(() -> loadConversations());
            }
        };
    }

    /**
     * Null names sort first.
     */
    private static int compareByFriendlyName(Conversation c1, Conversation c2) {
        String n1 = c1.getFriendlyName() == null ? "" : c1.getFriendlyName();
        String n2 = c2.getFriendlyName() == null ? "" : c2.getFriendlyName();
        return n1.compareToIgnoreCase(n2);
    }

    /**
     * Fills one conversation row: name, other members and unread count (hidden at zero).
     */
    class ConversationRowBinder implements ViewBinder<Conversation> {
        @Override
        public void bind(View row, Conversation conversation) {
            if (row == null || conversation == null) {
                return;
            }
            TextView name = row.findViewById(R.id.conversation_name);
            name.setText(conversation.getFriendlyName());

            TextView members = row.findViewById(R.id.conversation_members);
            TreeSet<String> names = memberNames.get(conversation.getSid());
            members.setText(names == null ? "" : TextUtils.join(", ", names));

            TextView unread = row.findViewById(R.id.conversation_unread);
            Long count = unreadCounts.get(conversation.getSid());
            if (count != null && count > 0) {
                unread.setText(String.valueOf(count));
                unread.setVisibility(View.VISIBLE);
            } else {
                unread.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A new message, an invitation, or the chat client becoming ready reloads the list.
     */
    class ChatListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incoming) {
            Log.d(logTag, "chat broadcast " + incoming.getAction());
            loadConversations();
        }
    }
}
