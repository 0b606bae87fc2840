/*
 * Feeds Firebase RemoteMessages straight into the app's NotificationService, with alice signed in
 * through another test's main-menu helper, and inspects what the notification manager posted. The
 * back stack a notification's tap opens is read from the saved intents of its PendingIntent, with
 * the package prefix stripped, and compared with the screens expected for each message type. Data
 * messages and notification payloads are both covered, as is the token passed to the backend when
 * Firebase issues a new one.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.BackendServer;

/**
 * Push messages as Firebase hands them to the app's NotificationService, for alice signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static NotificationService service() throws InterruptedException {
        // The service is created only after a sign-in through the main menu, so it runs with
        // alice's session in place.
        D23MainMenuActivityTest.openMainMenu("alice", "Secret123");
        return Robolectric.buildService(NotificationService.class).create().get();
    }

    private static Notification posted(NotificationService service, int id) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by id; a later post with the same id replaces the earlier
        // one, so each check reads the one just posted.
        return Shadows.shadowOf(manager).getNotification(id);
    }

    /** The screens the notification's tap opens, the last one on top. */
    private static List<String> stack(Notification notification) {
        return Arrays.stream(Shadows.shadowOf(notification.contentIntent).getSavedIntents())
                .map(i -> i.getComponent().getClassName().replace("net.lanmenex.", "")).toList();
    }

    @Test
    public void eachMessageTypeOpensItsScreenAndANewTokenReachesTheServer() throws Exception {
        NotificationService service = service();
        Map<String, List<String>> screens = new LinkedHashMap<>();
        screens.put("EMPREZ_MEMO_NOTIFICATION", List.of("D23MainMenuActivity", "MemoMessagesActivity"));
        screens.put("NEW_MEMO_NOTIFICATION", List.of("D23MainMenuActivity", "MemoMessagesActivity"));
        screens.put("WORKSHIFT_NOTIFICATION", List.of("D23MainMenuActivity", "MemoMessagesActivity"));
        screens.put("DOCUMENT_AVAILABILITY_NOTIFICATION", List.of("D23MainMenuActivity", "HomeMenuActivity", "DocumentsActivity"));
        screens.put("DOCUMENT_TO_SIGN_NOTIFICATION", List.of("D23MainMenuActivity", "HomeMenuActivity", "CommitmentsActivity"));
        screens.put("SCHEDULE_NOTIFICATION", List.of("D23MainMenuActivity", "ScheduleActivity"));
        screens.put("PERSONAL_NOTIFICATION", List.of("D23MainMenuActivity"));
        // Every type posts under id 11000 with emp_title as its title; the LinkedHashMap keeps
        // insertion order, so the types are checked in the order listed.
        for (Map.Entry<String, List<String>> type : screens.entrySet()) {
            service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                    .addData("dataType", type.getKey()).addData("emp_title", type.getKey()).addData("emp_body", "Open it").build());
            Notification notification = posted(service, 11000);
            assertEquals(type.getKey(), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(type.getKey(), type.getValue(), stack(notification));
        }
        // Receiving the schedule message set ScheduleActivity's reloadPending flag.
        assertTrue(ScheduleActivity.reloadPending.get());

        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("twi_message_type", "twilio.conversation.new_message").addData("conversation_title", "Team")
                .addData("twi_body", "Team: see you at nine").addData("conversation_sid", "CH1").build());
        // Chat messages post under their own id, 2000, and the shown text drops the
        // conversation-title prefix that twi_body starts with.
        Notification chat = posted(service, 2000);
        assertEquals("see you at nine", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("D23MainMenuActivity", "ChatRoomActivity"), stack(chat));

        service.onNewToken("device-token-42");
        // Waits until the new token is stored for alice on the backend.
        Host.waitFor(() -> "device-token-42".equals(server.store().user("alice").getDeviceToken()));
    }

    @Test
    public void aNotificationPayloadGivesItsTypeByClickActionAndAnUnknownTypeOpensTheMainMenu() throws Exception {
        NotificationService service = service();
        Bundle push = new Bundle();
        // The gcm.n. keys give the RemoteMessage a notification part, with click_action naming the
        // type in place of dataType.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "A document to sign");
        push.putString("gcm.n.body", "Please sign");
        push.putString("gcm.n.click_action", "DOCUMENT_TO_SIGN_NOTIFICATION");
        push.putString("details", " before Friday");
        service.onMessageReceived(new RemoteMessage(push));
        Notification sign = posted(service, 11000);
        // The shown text is the body followed by the details data field.
        assertEquals("Please sign before Friday", sign.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("CommitmentsActivity", stack(sign).get(stack(sign).size() - 1));

        // A dataType the service doesn't know still posts a notification, with only the main menu
        // behind its tap.
        service.onMessageReceived(new RemoteMessage.Builder("server@fcm.googleapis.com")
                .addData("dataType", "SOMETHING_NEW").addData("emp_title", "News").build());
        assertEquals(List.of("D23MainMenuActivity"), stack(posted(service, 11000)));
    }
}
