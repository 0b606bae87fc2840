/*
 * Receives Firebase Cloud Messaging messages and turns them into system notifications.
 * onMessageReceived classifies each message with resolveMessageType. Chat messages go to
 * handleChatMessage, which sends new messages to handleMessageAdded and invitations or additions
 * to handleChatInvitation; both post through showNotification and send an in-app broadcast. Every
 * other message goes to handleDefaultMessage, which picks the screen to open with getActivityClass
 * and builds its own notification. Chat notifications share id 2000 and default ones id 11000, so
 * each replaces the previous one of its kind.
 */
package net.lanmenex;

import app.chat.MessageType;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.TokenHolder;

public class NotificationService extends FirebaseMessagingService {

    private final String logTag = getClass().getName();
    private final int limit = 800;
    private final String messageTypeKey = "twi_message_type";

    /**
     * Data keys read for the title and body when the message carries no notification part.
     */
    public static String empTitleKey = "emp_title";
    public static String empBodyKey = "emp_body";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(logTag, "=======Notification Service====== ");
        // Only messages resolved as CHAT_MESSAGE go through the chat path; every other type,
        // including the generic fallback, goes through the default path.
        MessageType type = resolveMessageType(message);
        if(type == MessageType.CHAT_MESSAGE){
            this.handleChatMessage(message);
        } else{
            this.handleDefaultMessage(message, type);
        }
    }

    private void handleChatMessage(RemoteMessage message) {
        Map<String, String> messageData = message.getData();
        Log.e(logTag, "chat notif with Data:" + message);
        try {

            String gcType = messageData.get("twi_message_type");
            // resolveMessageType returns CHAT_MESSAGE only when this key is present, so this check
            // catches only a key that is mapped to null.
            if (gcType == null) {
                Log.e(logTag, "no twi_message_type");
                return;
            }
            // Matching uses contains and the branches are tested in order, so the first substring
            // that matches decides. Both invitation and added-to-conversation messages share one
            // handler.
            if (gcType.contains("new_message")) {
                this.handleMessageAdded(message, messageData);

            } else if (gcType.contains("invited_to_channel")) {
                this.handleChatInvitation(message, messageData);

            } else if (gcType.contains("added_to_conversation")) {
                this.handleChatInvitation(message, messageData);
            } else {
                Log.e(logTag, "chat message body " + messageData);
            }
        } catch (Exception e) {
            // Any failure while handling the chat message is logged, and no notification is shown
            // for it.
            Log.e(logTag, "error processing chat message in service",e);
        }
    }

    private void handleDefaultMessage(RemoteMessage message, MessageType type) {
        Map<String, String> messageData = message.getData();
        Log.d(logTag, "default notif with Data:" + messageData);


        String mbody;
        try {
            // getNotification is null for data-only messages; requireNonNull turns that into an
            // exception, so the catch falls back to the emp_body data value.
            mbody = Objects.requireNonNull(message.getNotification()).getBody();
        } catch (Exception e) {
            mbody = messageData.get(empBodyKey);
        }

        String title;
        try {
            // Same fallback for the title, using the emp_title data value.
            title = Objects.requireNonNull(message.getNotification()).getTitle();
        } catch (Exception e) {
            title = messageData.get(empTitleKey);
        }

        // append the optional details to the body
        try {
            String details = messageData.get("details");
            // Details are joined to the body with no separator: body "Shift changed" and details
            // "Mon 9-5" give "Shift changedMon 9-5".
            if (details != null && !details.isEmpty()) {
                if(mbody!=null) {
                    mbody = mbody + details;
                } else{
                    mbody = details;
                }
            }
        } catch (Exception ignored) {
        }

        Log.d(logTag, "INTENT processDefaultAcmeMessage");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Screen chosen per message type; types with no mapping open the main menu.
        Class<?> activityClass = getActivityClass(type);
        Intent intent = new Intent(getApplicationContext(), activityClass);
        intent.setPackage("net.lanmenex");
        // Puts the target activity's declared parent activities under it, so pressing Back from
        // the notification's screen leads into the app instead of out of it.
        stackBuilder.addParentStack(activityClass);
        stackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent;
        // API 23 and above get an immutable PendingIntent; older versions use FLAG_UPDATE_CURRENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // This channel id has to match the channel created below on API 26 and above.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "emprez_default_channel_id")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(title)
                .setContentText(mbody)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // big text styles
        if (type == MessageType.PERSONAL_NOTIFICATION){
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle());
        } else if (type == MessageType.FULL_DATA_NOTIFICATION) {
            // Replaces the content text with every data pair as key=value followed by a comma:
            // data a=1 and b=2 give "a=1,b=2,", in the map's iteration order.
            StringBuilder builder = new StringBuilder();
            for (String key : message.getData().keySet()) {
                builder.append(key).append("=").append(message.getData().get(key)).append(",");
            }
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()).setContentText(builder.toString());
        } else if (type == MessageType.SCHEDULE_NOTIFICATION) {
            // Tells the schedule screen to reload. getActivityClass sets the same flag again for
            // this type.
            ScheduleActivity.reloadPending.set(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Context.getColor exists from API 23; older versions use Resources.getColor.
            notificationBuilder.setColor(getApplicationContext().getColor(R.color.colorPrimary));
        } else {
            notificationBuilder.setColor(getResources().getColor(R.color.colorPrimary));
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does not reset the settings the user chose,
            // so this call runs for every message.
            notificationManager.createNotificationChannel(createChannel("emprez_default_channel_id"));
        }

        // Uses a fixed id, so a new default notification replaces the one already shown.
        notificationManager.notify(11000, notificationBuilder.build());
        if (type == MessageType.SCHEDULE_NOTIFICATION) {
            // Schedule messages also restart the periodic reminder, after the notification has
            // been posted.
            enqueueUpcomingReminder();
        }
    }

    private String getTitleFromData(Map<String, String> messageData) {
        // adder_title takes precedence over adding_user; if neither key is present the result is
        // an empty string.
        if (messageData.containsKey("adder_title")) {
            return messageData.get("adder_title");
        } else if (messageData.containsKey("adding_user")) {
            return messageData.get("adding_user");
        } else {
            return "";
        }
    }

    private void handleChatInvitation(RemoteMessage message, Map<String, String> data) {
        Log.d(logTag, "chat message body " + data);
        String title = getTitleFromData(data);
        String title2 = data.get("conversation_title");
        Log.d(logTag, "INTENT processChatInvitationOrAdd");
        Intent nextIntent;
        TaskStackBuilder stackBuilder;
        nextIntent =
                new Intent(this, ChatRoomActivity.class);
        nextIntent.setPackage("net.lanmenex");
        stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(nextIntent);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // A known sender other than "system" becomes the title, and the text is a message built
        // from the conversation title. Otherwise a generic heading is shown, with the conversation
        // title as the text.
        if (title != null && !title.isEmpty() && !"system".equals(title)) {
            showNotification(title, getString(R.string.mention_you_as_added_nameless,title2), pendingIntent);
        }else {
            showNotification(getString(R.string.mention_you_as_added), title2, pendingIntent);
        }



        Log.d(logTag, "INTENT processChatInvitationOrAdd - FOR BROADCASTER");
        // will be received by activities listening to CHAT_CHANNEL_NOTIFICATION_RECEIVED
        Intent myresultIntent = new Intent("app.emprez.CHAT_CHANNEL_NOTIFICATION_RECEIVED");
        // Limiting the broadcast to the app's own package keeps other apps from receiving it.
        myresultIntent.setPackage("net.lanmenex");
        sendBroadcast(myresultIntent);

    }

    private void enqueueUpcomingReminder() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String prefKey = getResources().getString(R.string.schedule_reminder_key);
        // The reminder is on by default when the preference has never been set.
        final boolean shouldSet = prefs.getBoolean(prefKey, true);
        Log.d(logTag, "WORKER in notification service  request of alarm restart :" + shouldSet);

        if (shouldSet) {
            // Repeats every 2 units of UpcomingScheduleWorker.TIME_UNIT.
            PeriodicWorkRequest.Builder otwr =
                    new PeriodicWorkRequest.Builder(UpcomingScheduleWorker.class,
                            2L, UpcomingScheduleWorker.TIME_UNIT);

            // REPLACE cancels any existing work named "upcomingReminderWorker" and schedules this
            // request instead, which restarts the period on every schedule message.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork("upcomingReminderWorker", ExistingPeriodicWorkPolicy.REPLACE,
                    otwr.build());
        }
    }

    private String getStringValue(String key, Map<String, String> data) {
        String value = null;
        try {
            value = data.get(key);
        } catch (Exception e) {
            Log.e(logTag, "on val ", e);
        }
        // Returns "" instead of null, so callers can call string methods without null checks.
        if (value == null) {
            value = "";
        }
        return value;
    }

    private void handleMessageAdded(RemoteMessage message, Map<String, String> data) {
        // Map.forEach needs API 24, so older versions skip the key logging.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            data.forEach((k, v) -> logEntry(k, v));
        }
        String authorRaw = getStringValue("author", data);
        String bodyRaw = getStringValue("twi_body", data);
        String here = getStringValue("conversation_title", data);
        String body = bodyRaw;
        try {
            // Removes the conversation title and then the first colon: "Team: hi" with title
            // "Team" becomes ": hi", then " hi", then "hi".
            body = bodyRaw.replace(here, "").replaceFirst(":", "").trim();
        } catch (Exception e) {
            Log.e(logTag, "error processing add message in chat in service",e);
        }
        Log.d(logTag, "chat message body " + body);
        Log.d(logTag, "INTENT processMessageAddedInChat");

        Intent nextIntent;
        TaskStackBuilder stackBuilder;

        nextIntent = new Intent(this, ChatRoomActivity.class);
        // Sets the same target explicitly as a component, so the intent can only resolve to
        // ChatRoomActivity.
        nextIntent.setComponent(new ComponentName(getApplicationContext(), ChatRoomActivity.class));
        stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(nextIntent);


        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The conversation title becomes the notification title and the cleaned-up message becomes
        // its text.
        showNotification(here, body, pendingIntent);

        try {
            String  twilioConversationId = getStringValue("conversation_sid", data);
            // Broadcasts only when a conversation id is present, and passes it as
            // channelSidOfMessage so listening screens can tell which conversation changed.
            if(!StringUtil.isEmpty(twilioConversationId)){
                Log.d(logTag, "INTENT processMessageAddedInChat - broadcaster with sid");
                Intent myresultIntent = new Intent("app.emprez.CHAT_MESSAGE_NOTIFICATION_RECEIVED");
                myresultIntent.setPackage("net.lanmenex");
                myresultIntent.putExtra("channelSidOfMessage", twilioConversationId);
                sendBroadcast(myresultIntent);
            }
        } catch (Exception ignored) {}
    }

    private MessageType resolveMessageType(RemoteMessage remoteMessage) {
        Map<String, String> messageData = remoteMessage.getData();
        if(messageData==null || messageData.isEmpty()){
            // Messages with no data are treated as the generic type.
            return MessageType.EMPREZ_MESSAGE_GEN;
        }
        // The chat key is checked first, so it wins even when a dataType is also present.
        if(messageData.containsKey("twi_message_type")){
            return  MessageType.CHAT_MESSAGE;
        }


        if(messageData.containsKey("dataType")){
            String type = messageData.get("dataType");
            try {
                // valueOf never returns null; an unknown name throws, and the generic type is used
                // instead.
                MessageType messageType = MessageType.valueOf(type);
                return messageType!=null?messageType:MessageType.EMPREZ_MESSAGE_GEN;
            } catch (IllegalArgumentException e) {
                // unknown data type
                return MessageType.EMPREZ_MESSAGE_GEN;
            }
        }
        String type = null;
        try {
            // Last resort is to read the notification's click action as a type name. A missing
            // notification or an unknown name throws, the exception is ignored, and the generic
            // type is returned.
            type = remoteMessage.getNotification().getClickAction();
            MessageType messageType = null;
            messageType = MessageType.valueOf(type);
            if (messageType == null) {
                return MessageType.EMPREZ_MESSAGE_GEN;
            }
            return messageType;
        } catch (Exception ignored) {
        }
        return MessageType.EMPREZ_MESSAGE_GEN;

    }

    private Class<?> getActivityClass(MessageType type) {
        // A null type opens the main menu, the same screen used for every type without a case
        // below.
        if(type ==null){
            return D23MainMenuActivity.class;
        }
        Class<?> activityClass = D23MainMenuActivity.class;
        switch (type) {
            case EMPREZ_MEMO_NOTIFICATION :
            case NEW_MEMO_NOTIFICATION:
            case WORKSHIFT_NOTIFICATION:{
                activityClass = MemoMessagesActivity.class;
                break;
            }

            case DOCUMENT_AVAILABILITY_NOTIFICATION: {
                activityClass = DocumentsActivity.class;
                break;
            }
            case DOCUMENT_TO_SIGN_NOTIFICATION: {
                activityClass = CommitmentsActivity.class;
                break;
            }
            case SCHEDULE_NOTIFICATION: {
                // Choosing the schedule screen also flags it to reload its data.
                ScheduleActivity.reloadPending.set(true);
                activityClass = ScheduleActivity.class;
                break;
            }
        }
        return activityClass;
    }

    private boolean canVibrate() {
        return true;
    }

    private NotificationChannel createChannel(String id) {
        NotificationChannel channel = null;
        // Channels exist only from API 26, so older versions get null; every caller uses the
        // result only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            channel = new NotificationChannel(id, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(canVibrate());
        }
        return channel;
    }

    @Override
    public void onDeletedMessages() {

    }

    @Override
    public void onMessageSent(String camelCase) {

    }

    @Override
    public void onSendError(String s, Exception e) {
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.i(logTag, "onNewToken calls TokenHolder to refresh token ");
        // The new token is handed to TokenHolder along with this context.
        TokenHolder.getInstance().setNewToken(s, this);

    }

    private void logEntry(String key, String value) {
        Log.d(logTag, "Key : " + key + ", Value : " + value);
    }


    private void showNotification(String notifTitle, String notifContentText, PendingIntent pendingNotification) {
        Log.d(logTag, "preparing notification  ...");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "emprez_default_channel_id")
                .setSmallIcon(R.drawable.ic_stat_chat)
                .setContentTitle(notifTitle)
                .setContentText(notifContentText)
                .setAutoCancel(true)
                .setContentIntent(pendingNotification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(getApplicationContext().getColor(R.color.colorPrimary));
        } else {
            notificationBuilder.setColor(getResources().getColor(R.color.colorPrimary));
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createChannel("emprez_default_channel_id");
            notificationManager.createNotificationChannel(channel);
        }
        // Uses a fixed id, so each chat notification replaces the previous chat notification.
        notificationManager.notify(2000, notificationBuilder.build());
    }

}
