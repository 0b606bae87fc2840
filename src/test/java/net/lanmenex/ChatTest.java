/*
 * Robolectric tests that drive the chat screens end to end. Each test creates the other people as
 * ConversationsClient instances in the same process, and sets up their conversations and messages
 * through them. It then signs the app user in through LoginActivity and the biometric offer, works
 * the app's screens, and checks both what the screens show and what the other clients see. The
 * backend replacement runs once for the class; it and the in-memory conversations service are
 * reset before each test, and the app's chat client is shut down after each one. Callback results
 * are caught in AtomicReference holders and awaited with Host.waitFor.
 */
package net.lanmenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.RemoteMessage;
import com.twilio.conversations.Attributes;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationsClient;
import com.twilio.conversations.InMemoryService;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.chat.ChatManager;
import app.chat.RecentUserStore;
import backend.BackendServer;
import listeners.ConversationListenerBase;
import net.lanmenex.common.util.Utils;

/**
 * The chat jobs (C1-C4 and the chat pushes of N1): the app signed in as a chat user, against the
 * backend replacement (chat token, members) and the in-memory Twilio Conversations replacement,
 * where each other person is a client of their own in the same process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Chat identities. Signing in as alice makes the app act as ALICE, and signing in as marc
     * makes it act as MARC, which is why conversations the app creates show ALICE as their
     * creator.
     */
    private static final String ALICE = "E1001";
    private static final String DANA = "E1005";
    private static final String MARC = "E1006";
    private static BackendServer server;
    /**
     * Holds the controller of each screen built by start(), so that close() can drive the rest of
     * that screen's lifecycle; it is emptied after every test.
     */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshService() throws Exception {
        server.reset();
        // Conversations, participants and messages from an earlier test would otherwise stay
        // visible to the next one's clients.
        InMemoryService.reset();
    }

    @After
    public void closeChat() {
        screens.clear();
        // When a chat manager exists, its client is shut down here, so that no connection from
        // this test lingers into the next.
        ChatManager chat = ChatManager.getInstance(null, false);
        if (chat != null) {
            chat.shutdownClient();
        }
    }

    // ---- the app's side ----

    /** The main menu that signing in opens, once it has started its chat client. */
    private static D23MainMenuActivity mainMenu(String user) throws InterruptedException {
        Host.startProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText("Secret123");
        // The login tap leads to the biometric offer; skipping the offer is the shortest way on to
        // the main menu.
        login.findViewById(R.id.login).performClick();
        BiometricSignActivationActivity offer = start(BiometricSignActivationActivity.class, login);
        offer.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
        D23MainMenuActivity menu = start(D23MainMenuActivity.class, offer);
        // The main menu starts the chat client asynchronously; tests may touch conversations only
        // once a manager exists and no longer needs to reconnect.
        Host.waitFor(() -> ChatManager.getInstance(null, false) != null && !ChatManager.getInstance(null, false).requiresReconnection(null));
        return menu;
    }

    /** The screen the activity started, built from the intent it made. */
    private static <T extends Activity> T start(Class<T> type, Activity from) throws InterruptedException {
        Intent next = Host.nextStarted(from);
        // Fails fast when a screen starts something other than the expected activity, instead of
        // building the wrong screen.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup runs create, start and resume, so the screen's views and listeners are live before
        // the test touches them.
        ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
        screens.put(screen.get(), screen);
        return screen.get();
    }

    /** Back on the screen, then what Android does to the finished screen. */
    private static void close(androidx.activity.ComponentActivity screen) {
        screen.getOnBackPressedDispatcher().onBackPressed();
        // The back press must finish the screen itself; the controller kept by start() then
        // pauses, stops and destroys it, so close only works for screens opened through start.
        assertTrue(screen.isFinishing());
        screens.get(screen).pause().stop().destroy();
    }

    /** The conversation list, opened from the main menu's message tab. */
    private static ChatRoomActivity conversations(D23MainMenuActivity menu) throws InterruptedException {
        ((NavigationBarView) menu.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.bottom_nav_message);
        return start(ChatRoomActivity.class, menu);
    }

    /** The list's row for the named conversation, with its position as its tag. */
    private static View row(ChatRoomActivity rooms, String name) {
        ListView list = rooms.findViewById(R.id.conversation_list);
        // Rows are built straight from the adapter rather than read from the on-screen children,
        // so rows outside the visible area are found too; the adapter check covers a list that
        // isn't filled yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.conversation_name))) {
                // The position is kept as a tag because performItemClick needs it together with
                // the view.
                row.setTag(i);
                return row;
            }
        }
        // Null while the conversation is absent, which keeps a waiting caller polling.
        return null;
    }

    /** Main menu, conversation list, then a tap on the named conversation, once its messages are shown. */
    private static ChatRoomChannelActivity open(String user, String name) throws InterruptedException {
        return enter(conversations(mainMenu(user)), name);
    }

    /** A tap on the named conversation of the list, once its messages are shown. */
    private static ChatRoomChannelActivity enter(ChatRoomActivity rooms, String name) throws InterruptedException {
        View row = Host.waitFor(() -> row(rooms, name));
        ((ListView) rooms.findViewById(R.id.conversation_list)).performItemClick(row, (int) row.getTag(), 0);
        ChatRoomChannelActivity channel = start(ChatRoomChannelActivity.class, rooms);
        // The conversation field is set only after the screen has loaded it; until then it is
        // null, so the wait keeps going.
        Host.waitFor(() -> channel.conversation);
        // Reads the message count from the service, then waits until the screen has loaded that
        // many messages. For example, a conversation with one stored message returns as soon as
        // the screen's list has size one.
        int stored = count(channel.conversation);
        Host.waitFor(() -> channel.messages.size() == stored);
        return channel;
    }

    /** The view laid out on a tall screen, so that every row of a list is there. */
    private static <V extends View> V laidOut(V view) {
        // Lists create child views only for laid-out rows; a 480 by 4000 pixel area is tall enough
        // for every row these tests use, so child indexes match adapter positions.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        return view;
    }

    /** The texts of the given view in each row of a list. */
    private static List<String> rowTexts(android.view.ViewGroup list, int id) {
        laidOut(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    /** The bodies shown in the conversation screen, in order ("" for a media message). */
    private static List<String> shown(ChatRoomChannelActivity channel) {
        // Rows are read as laid-out children, so the list holds one entry per message only while
        // every message fits in the tall layout.
        RecyclerView list = laidOut(channel.findViewById(R.id.messageList));
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.message_body);
            // A media message hides its body view, which is recorded as "" so the list keeps one
            // entry per message.
            bodies.add(body.getVisibility() == View.VISIBLE ? body.getText().toString() : "");
        }
        return bodies;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The item of the conversation screen's menu, as the toolbar shows it. */
    private static MenuItem menuItem(ChatRoomChannelActivity channel, int id) throws InterruptedException {
        // The toolbar menu is inflated after the screen starts, so the wait polls until the item
        // exists.
        return Host.waitFor(() -> channel.toolbar.getMenu().findItem(id));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The row of the conversation screen at this position. */
    private static View messageRow(ChatRoomChannelActivity channel, int position) {
        // The child index equals the message position here only because the tall layout shows
        // every row.
        return laidOut((RecyclerView) channel.findViewById(R.id.messageList)).getChildAt(position);
    }

    /** Where the app keeps the file of a media message it has downloaded. */
    private static Uri downloaded(ChatRoomChannelActivity channel, Message message) throws InterruptedException {
        // The adapter keeps each downloaded file's URI under the message index; the wait lasts
        // until the download for this message has been stored.
        return Host.waitFor(() -> (Uri) ((ChatRoomChannelActivity.MessageAdapter) channel.chatAdapter).mediaUris.get(message.getMessageIndex()));
    }

    /** The file of the chat folder that a FileProvider URI of the app names. */
    private static File chatFile(Uri uri) {
        // Takes the URI's last path segment as the file name inside the chat folder, so it fits
        // only URIs whose last segment is that name.
        return new File(Utils.getDocumentDir("sampleco_chat", RuntimeEnvironment.getApplication()), uri.getLastPathSegment());
    }

    // ---- the other people ----

    /**
     * Another person's client, with a token naming them as the backend's does. With the app user's
     * own identity it is their other device: what it creates, the app user owns.
     */
    private static ConversationsClient person(String identity, String name) throws InterruptedException {
        // The identity and name are put into the JSON unescaped, so they must contain no quotes.
        String claims = "{\"grants\":{\"identity\":\"" + identity + "\"},\"friendlyName\":\"" + name + "\"}";
        // Of the three dot-separated parts, only the middle one, the claims in URL-safe Base64
        // without padding, varies; the other two are fixed text.
        String token = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".x";
        AtomicReference<ConversationsClient> client = new AtomicReference<>();
        ConversationsClient.create(RuntimeEnvironment.getApplication(), token, ConversationsClient.Properties.newBuilder().createProperties(), client::set);
        // Creation reports the client through the callback; the wait returns it once it has been
        // set.
        return Host.waitFor(client::get);
    }

    /** A conversation the owner creates, joins and adds the others to. */
    private static Conversation conversation(ConversationsClient owner, String name, String... others) throws InterruptedException {
        AtomicReference<Conversation> created = new AtomicReference<>();
        owner.conversationBuilder().withFriendlyName(name).build(created::set);
        Conversation conversation = Host.waitFor(created::get);
        // The owner joins first, so that the participant count below includes them.
        conversation.join(() -> { });
        for (String other : others) {
            conversation.addParticipantByIdentity(other, new Attributes(new JSONObject()), () -> { });
        }
        // Completes when the owner and every listed person are in; for example, an owner adding
        // two people waits for three participants. A name listed twice would keep the count from
        // ever being reached.
        Host.waitFor(() -> conversation.getParticipantsList().size() == others.length + 1);
        return conversation;
    }

    private static void send(Conversation conversation, String text) throws InterruptedException {
        AtomicReference<Object> sent = new AtomicReference<>();
        conversation.prepareMessage().setBody(text).buildAndSend(sent::set);
        // Waits for the send callback, so the message exists on the service before the test moves
        // on.
        Host.waitFor(sent::get);
    }

    private static int count(Conversation conversation) {
        AtomicReference<Long> count = new AtomicReference<>();
        conversation.getMessagesCount(count::set);
        // The interruption is rethrown unchecked, so count can be called inside waiting lambdas,
        // such as the message-count checks of the media tests.
        try {
            return Host.waitFor(count::get).intValue();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Message> messages(Conversation conversation) throws InterruptedException {
        AtomicReference<List<Message>> page = new AtomicReference<>();
        // Asks for up to 100 messages, well above what any test here sends.
        conversation.getLastMessages(100, page::set);
        return Host.waitFor(page::get);
    }

    private static byte[] bytesOf(Message message) throws Exception {
        AtomicReference<Map<String, String>> urls = new AtomicReference<>();
        message.getTemporaryContentUrlsForMedia(message.getAttachedMedia(), urls::set);
        // Fetches the temporary URL of the message's first media item and reads the whole stream,
        // so assertions compare the bytes the service actually holds.
        try (InputStream in = new java.net.URL(Host.waitFor(urls::get).values().iterator().next()).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The total the main menu's badge is computed from. */
    private static Object unread() throws InterruptedException {
        AtomicReference<Object> total = new AtomicReference<>();
        // Asks the app's chat manager for the total, the same figure the main menu's badge is
        // computed from.
        ChatManager.getInstance(null, false).getUnreadCount(total::set);
        return Host.waitFor(total::get);
    }

    // ---- the jobs ----

    @Test
    public void c1ConversationListShowsUnreadCountsAndOpensOne() throws Exception {
        // Dana creates the conversation and writes twice before the app user signs in, so both
        // messages are unread when the list loads.
        Conversation lunch = conversation(person(DANA, "Dana Lee"), "Lunch", ALICE);
        send(lunch, "Noon?");
        send(lunch, "At the deli");

        D23MainMenuActivity menu = mainMenu("alice");
        // The main menu must have fetched a chat token from the backend to start its client.
        assertTrue(server.served(BackendServer.APP, "getChatToken"));
        NavigationBarView nav = menu.findViewById(R.id.bottomNavigation);
        assertTrue(Host.waitFor(() -> nav.getBadge(R.id.bottom_nav_message) != null && nav.getBadge(R.id.bottom_nav_message).isVisible()));

        ChatRoomActivity rooms = conversations(menu);
        // The row counts only once its unread count is 2 and its members read Dana Lee, without
        // the app user; until then the wait polls.
        View row = Host.waitFor(() -> {
            View r = row(rooms, "Lunch");
            return r != null && text(r, R.id.conversation_unread).equals("2") && text(r, R.id.conversation_members).equals("Dana Lee") ? r : null;
        });
        assertEquals(View.VISIBLE, row.findViewById(R.id.conversation_unread).getVisibility());

        ((ListView) rooms.findViewById(R.id.conversation_list)).performItemClick(row, 0, 0);
        ChatRoomChannelActivity channel = start(ChatRoomChannelActivity.class, rooms);
        Host.waitFor(() -> channel.messages.size() == 2);
        assertEquals(List.of("Noon?", "At the deli"), shown(channel));
        // In this two-person conversation, the screen's title becomes the other member's name, not
        // the conversation's own name.
        assertEquals("Dana Lee", Host.waitFor(() -> "Dana Lee".equals(channel.getTitle().toString()) ? "Dana Lee" : null));
        // Messages are indexed from 0, so opening the conversation marks index 1, the second and
        // last message, as read.
        assertEquals(Long.valueOf(1), Host.waitFor(() -> channel.conversation.getLastReadMessageIndex()));
    }

    @Test
    public void c2NewConversationWithTheChosenColleagues() throws Exception {
        ConversationsClient dana = person(DANA, "Dana Lee");
        ChatRoomActivity rooms = conversations(mainMenu("alice"));
        rooms.findViewById(R.id.new_chat_button).performClick();
        ChatRoomNewChatSelectionActivity selection = start(ChatRoomNewChatSelectionActivity.class, rooms);
        ListView contacts = selection.findViewById(R.id.employeeList);
        Host.waitFor(() -> contacts.getAdapter() != null);
        assertTrue(server.served(BackendServer.APP, "getChatMembers/"));
        // Colleagues are listed as surname then first name, in this order; the app user is not
        // among them.
        assertEquals(List.of("Dubois Marc", "Gagnon Eric", "Lee Dana"), rowTexts(contacts, android.R.id.text1));

        ((EditText) selection.findViewById(R.id.channelSubject)).setText("Inventory");
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        // Rows 0 and 2 are Dubois Marc and Lee Dana, so the new conversation should hold three
        // people, the app user included.
        contacts.performItemClick(contacts.getChildAt(2), 2, 2);
        selection.findViewById(R.id.selectionDone).performClick();
        ChatRoomChannelActivity channel = start(ChatRoomChannelActivity.class, selection);
        assertEquals("Inventory", channel.getTitle().toString());

        // Dana's client learns of the conversation asynchronously, so the wait polls until she
        // sees it.
        Conversation created = Host.waitFor(() -> dana.getMyConversations().isEmpty() ? null : dana.getMyConversations().get(0));
        // Participants are added one at a time, so the wait lasts until Marc is in before the
        // count of three is checked.
        Host.waitFor(() -> created.getParticipantByIdentity(MARC) != null);
        assertEquals("Inventory", created.getFriendlyName());
        // Created by the app, so the creator is ALICE.
        assertEquals(ALICE, created.getCreatedBy());
        assertEquals(3, created.getParticipantsList().size());
    }

    @Test
    public void c3ReadSendTypeAndDeleteOwnMessage() throws Exception {
        ConversationsClient dana = person(DANA, "Dana Lee");
        // Alice's other device creates this conversation, so in the app the user owns it.
        conversation(person(ALICE, "Alice Martin"), "Shift", DANA);
        // conversation() waited for Dana to be a participant, so her client already lists the
        // conversation.
        Conversation danaSide = dana.getMyConversations().get(0);
        send(danaSide, "Can you swap Friday?");
        ChatRoomChannelActivity channel = open("alice", "Shift");
        assertEquals(List.of("Can you swap Friday?"), shown(channel));

        List<String> typing = new ArrayList<>();
        danaSide.addListener(new ConversationListenerBase() {
            @Override
            public void onTypingStarted(Conversation conversation, Participant participant) {
                typing.add(participant.getIdentity());
            }
        });
        EditText input = channel.findViewById(R.id.messageInput);
        input.setText("Yes");
        // Typing into the input alone must reach Dana as a typing event from ALICE, before
        // anything is sent.
        Host.waitFor(() -> typing.contains(ALICE));
        channel.findViewById(R.id.sendButton).performClick();
        Host.waitFor(() -> channel.messages.size() == 2);
        assertEquals(List.of("Can you swap Friday?", "Yes"), shown(channel));
        assertEquals("Yes", messages(danaSide).get(1).getBody());
        // A successful send clears the input.
        assertEquals("", input.getText().toString());

        danaSide.typing();
        // Dana's typing shows up as the toolbar subtitle.
        assertEquals(channel.getString(R.string.typing_subtitle), Host.waitFor(() -> channel.toolbar.getSubtitle()).toString());

        // Long-pressing the app user's own message, the second row, opens a confirm dialog; its
        // positive button deletes the message on the service, leaving Dana one message.
        messageRow(channel, 1).findViewById(R.id.message_bubble).performLongClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> channel.messages.size() == 1);
        assertEquals(List.of("Can you swap Friday?"), shown(channel));
        assertEquals(1, count(danaSide));
    }

    @Test
    public void c3SendAFileFromTheGalleryAndAPhotoFromTheCamera() throws Exception {
        ConversationsClient dana = person(DANA, "Dana Lee");
        conversation(person(ALICE, "Alice Martin"), "Menu", DANA);
        Conversation danaSide = dana.getMyConversations().get(0);
        ChatRoomChannelActivity channel = open("alice", "Menu");

        byte[] pdf = "%PDF-1.4 lunch menu".getBytes(StandardCharsets.US_ASCII);
        // The picked file lives in the app's cache, so Utils.getUri can give it a URI that the
        // gallery result can carry.
        File picked = new File(channel.getCacheDir(), "menu.pdf");
        Files.write(picked.toPath(), pdf);
        channel.findViewById(R.id.attach_button).performClick();
        // Item 1 of the attach dialog is the file picker, which starts ACTION_GET_CONTENT.
        dialog().getListView().performItemClick(null, 1, 1);
        Intent pick = Host.nextStarted(channel);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(channel).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Utils.getUri(picked, channel)));
        Host.waitFor(() -> count(danaSide) == 1);
        Message file = messages(danaSide).get(0);
        // The app sends the file under its name with an "a_" prefix and the PDF content type.
        assertEquals("a_menu.pdf", file.getAttachedMedia().get(0).getFilename());
        assertEquals("application/pdf", file.getAttachedMedia().get(0).getContentType());
        assertArrayEquals(pdf, bytesOf(file));
        Host.waitFor(() -> channel.messages.size() == 1);
        // The app downloads media it shows; the URI it stores for this message must be the one
        // that tapping the file later opens.
        Uri shownFile = downloaded(channel, file);
        messageRow(channel, 0).findViewById(R.id.message_media_image).performClick();
        Intent view = Host.nextStarted(channel);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file that ACTION_VIEW opens must hold the sent bytes.
        assertArrayEquals(pdf, Files.readAllBytes(chatFile(view.getData()).toPath()));
        assertEquals(shownFile, view.getData());

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registering an activity that answers ACTION_IMAGE_CAPTURE in the default category lets
        // the app find a camera to start.
        shadowOf(channel.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(channel.getPackageManager()).addIntentFilterForActivity(camera, captures);
        channel.findViewById(R.id.attach_button).performClick();
        // Item 0 of the attach dialog is the camera.
        dialog().getListView().performItemClick(null, 0, 0);
        Intent capture = Host.nextStarted(channel);
        // The app hands the camera a URI from its own provider, which chatFile maps back to a file
        // in the chat folder.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("net.lanmenex.provider", photo.getAuthority());
        byte[] jpeg = "JFIF a photo".getBytes(StandardCharsets.US_ASCII);
        // The test writes the photo where a camera would write it; the result carries no data, so
        // the app has to read its own output file.
        Files.write(chatFile(photo).toPath(), jpeg);
        shadowOf(channel).receiveResult(capture, Activity.RESULT_OK, null);
        Host.waitFor(() -> count(danaSide) == 2);
        Message photoMessage = messages(danaSide).get(1);
        assertEquals("image/jpeg", photoMessage.getAttachedMedia().get(0).getContentType());
        assertArrayEquals(jpeg, bytesOf(photoMessage));
    }

    @Test
    public void c3RecordPlayAndSendAudioThenPlayTheMessage() throws Exception {
        // Recording needs this permission; without it the record flow cannot start.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 2000 ms duration, so a playback can run to completion once
        // the clock moves past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Player shadows are collected in creation order; the first is the recording preview and
        // the last is the most recent playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ConversationsClient dana = person(DANA, "Dana Lee");
        conversation(person(ALICE, "Alice Martin"), "Voice", DANA);
        Conversation danaSide = dana.getMyConversations().get(0);
        ChatRoomChannelActivity channel = open("alice", "Voice");

        View sendButton = channel.findViewById(R.id.sendButton);
        // With an empty input, the send button drives recording; the file is written between the
        // two taps where the recorder's output would be, and after the second tap the recording
        // layout must be visible.
        sendButton.performClick();
        // What the microphone records: Robolectric's recorder writes no file.
        byte[] audio = "AAC recorded audio".getBytes(StandardCharsets.US_ASCII);
        Files.write(new File(Utils.getDocumentDir("sampleco_chat", channel), "recording.aac").toPath(), audio);
        sendButton.performClick();
        assertEquals(View.VISIBLE, channel.findViewById(R.id.recording_layout).getVisibility());
        channel.findViewById(R.id.recordButton).performClick();
        // The record button plays the recording back, so the first player created must be started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        channel.findViewById(R.id.sendAudioButton).performClick();
        Host.waitFor(() -> count(danaSide) == 1);
        Message voice = messages(danaSide).get(0);
        assertEquals("audio/aac", voice.getAttachedMedia().get(0).getContentType());
        assertArrayEquals(audio, bytesOf(voice));
        // Sending the audio hides the recording layout again.
        assertEquals(View.GONE, channel.findViewById(R.id.recording_layout).getVisibility());

        Host.waitFor(() -> channel.messages.size() == 1);
        Uri saved = downloaded(channel, voice);
        messageRow(channel, 0).findViewById(R.id.message_audio_play).performClick();
        ShadowMediaPlayer playing = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, playing.getState());
        // Playback uses the downloaded copy of the message, not the local recording.
        assertEquals(DataSource.toDataSource(channel, saved, null), playing.getDataSource());
        // Three seconds passes the 2000 ms duration, so the player reaches completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, playing.getState());
        messageRow(channel, 0).findViewById(R.id.message_audio_play).performClick();
        // After completion, a second tap starts playback again on the latest player.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    @Test
    public void c3RenameAndDeleteOwnConversationLeaveAnother() throws Exception {
        ConversationsClient dana = person(DANA, "Dana Lee");
        // Alice's other device creates Team, so the app user owns it; Dana creates Party, where
        // the app user is only a member.
        conversation(person(ALICE, "Alice Martin"), "Team", DANA, MARC);
        Conversation party = conversation(dana, "Party", ALICE, MARC);
        ChatRoomActivity rooms = conversations(mainMenu("alice"));

        ChatRoomChannelActivity team = enter(rooms, "Team");
        MenuItem rename = menuItem(team, R.id.action_rename_channel);
        // The owner sees rename.
        assertTrue(rename.isVisible());
        team.onOptionsItemSelected(rename);
        ((EditText) dialog().findViewById(R.id.rename_channel_name)).setText("Team B");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> team.getTitle().toString().equals("Team B"));
        // Dana's copy of Team is found by its creator, because the name has just changed.
        Conversation danaTeam = Host.waitFor(() -> dana.getMyConversations().stream().filter(c -> c.getCreatedBy().equals(ALICE)).findFirst().orElse(null));
        assertEquals("Team B", danaTeam.getFriendlyName());
        MenuItem delete = menuItem(team, R.id.action_delete_channel);
        assertTrue(delete.isVisible());
        // The owner gets delete and does not get leave.
        assertFalse(menuItem(team, R.id.action_leave_channel).isVisible());
        team.onOptionsItemSelected(delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(team::isFinishing);
        // After the delete, Dana is left with only Party.
        assertEquals(List.of(party), dana.getMyConversations());

        ChatRoomChannelActivity partyScreen = enter(rooms, "Party");
        MenuItem leave = menuItem(partyScreen, R.id.action_leave_channel);
        // A member who doesn't own the conversation can leave it but can neither rename nor delete
        // it.
        assertTrue(leave.isVisible());
        assertFalse(menuItem(partyScreen, R.id.action_rename_channel).isVisible());
        assertFalse(menuItem(partyScreen, R.id.action_delete_channel).isVisible());
        partyScreen.onOptionsItemSelected(leave);
        // Leaving shows a toast right away, while the screen finishes once the leave has been
        // processed.
        assertEquals(partyScreen.getString(R.string.leaving_channel_message), ShadowToast.getTextOfLatestToast());
        Host.waitFor(partyScreen::isFinishing);
        // Leaving takes the app user out of Party on the service.
        assertNull(party.getParticipantByIdentity(ALICE));
    }

    @Test
    public void c4AddAColleagueThenViewTheMembersAndRemoveOne() throws Exception {
        ConversationsClient dana = person(DANA, "Dana Lee");
        // Marc and Eric get clients of their own; Dana and Eric are already in Team, so Marc is
        // the one candidate offered.
        person(MARC, "Marc Dubois");
        person("E1004", "Eric Gagnon");
        conversation(person(ALICE, "Alice Martin"), "Team", DANA, "E1004");
        Conversation danaSide = dana.getMyConversations().get(0);
        ChatRoomChannelActivity channel = open("alice", "Team");

        channel.onOptionsItemSelected(menuItem(channel, R.id.action_add_member));
        ChatroomAddMembersActivity add = start(ChatroomAddMembersActivity.class, channel);
        ListView candidates = add.findViewById(R.id.contact_list_view);
        Host.waitFor(() -> candidates.getAdapter() != null);
        assertEquals(List.of("Marc Dubois"), rowTexts(candidates, android.R.id.text1));
        candidates.performItemClick(candidates.getChildAt(0), 0, 0);
        add.findViewById(R.id.add_contacts_valide).performClick();
        Host.waitFor(add::isFinishing);
        // Adding Marc through the app makes him a participant in Dana's view too.
        assertEquals(MARC, danaSide.getParticipantByIdentity(MARC).getIdentity());

        channel.onOptionsItemSelected(menuItem(channel, R.id.action_view_channel_members));
        ChatroomViewMembersActivity members = start(ChatroomViewMembersActivity.class, channel);
        ListView list = members.findViewById(R.id.contact_list_view);
        // The member list shows the three other people, the app user left out, once all of them
        // have loaded.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(List.of("Dana Lee", "Eric Gagnon", "Marc Dubois"), rowTexts(list, R.id.text));
        // Row 1 is Eric Gagnon; removing him leaves two rows and takes him off the service.
        list.getChildAt(1).findViewById(R.id.remove_member_button).performClick();
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Dana Lee", "Marc Dubois"), rowTexts(list, R.id.text));
        assertNull(danaSide.getParticipantByIdentity("E1004"));
    }

    @Test
    public void n1ChatPushesBecomeNotification2000AndReachTheOpenScreens() throws Exception {
        ConversationsClient dana = person(DANA, "Dana Lee");
        Conversation lunch = conversation(dana, "Lunch", ALICE);
        Conversation shift = conversation(dana, "Shift", ALICE);
        ChatRoomActivity rooms = conversations(mainMenu("alice"));
        enter(rooms, "Lunch");
        // The service is built directly, and pushes are fed to onMessageReceived with the data
        // keys a chat push carries.
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage.Builder("chat").addData("twi_message_type", "twilio.conversation.new_message")
                .addData("conversation_sid", shift.getSid()).addData("conversation_title", "Shift").addData("twi_body", "Shift: Swap?").build());
        // A push for Shift, which is not the open conversation, is posted as notification 2000,
        // with the "Shift: " prefix cut from the body.
        android.app.Notification posted = shadowOf(notifications).getNotification(2000);
        assertEquals("Shift", shadowOf(posted).getContentTitle().toString());
        assertEquals("Swap?", shadowOf(posted).getContentText().toString());
        // Opening the notification rebuilds the back stack: the main menu first, then the
        // conversation list.
        Intent[] opens = shadowOf(posted.contentIntent).getSavedIntents();
        assertEquals(D23MainMenuActivity.class.getName(), opens[0].getComponent().getClassName());
        assertEquals(ChatRoomActivity.class.getName(), opens[1].getComponent().getClassName());

        service.onMessageReceived(new RemoteMessage.Builder("chat").addData("twi_message_type", "twilio.conversation.new_message")
                .addData("conversation_sid", lunch.getSid()).addData("conversation_title", "Lunch").addData("twi_body", "Lunch: Noon?").build());
        // A push for Lunch, the conversation on screen, leaves no notification 2000 in place.
        Host.waitFor(() -> shadowOf(notifications).getNotification(2000) == null);

        conversation(dana, "Party", ALICE);
        service.onMessageReceived(new RemoteMessage.Builder("chat").addData("twi_message_type", "twilio.conversation.added_to_conversation")
                .addData("conversation_title", "Party").addData("adding_user", "Dana Lee").build());
        // An added-to-conversation push is titled with the name of the person who added the user.
        assertEquals("Dana Lee", shadowOf(shadowOf(notifications).getNotification(2000)).getContentTitle().toString());
        // The same push must make the open conversation list show the new conversation.
        Host.waitFor(() -> row(rooms, "Party"));
    }

    @Test
    public void whoMayRenameAddDeleteOrLeave() throws Exception {
        conversation(person(DANA, "Dana Lee"), "Team", ALICE, MARC);
        ChatRoomChannelActivity channel = open("marc", "Team");
        // Signed in as marc, a member who doesn't own Team, none of rename, add or delete is
        // visible.
        for (int owners : new int[] {R.id.action_rename_channel, R.id.action_add_member, R.id.action_delete_channel}) {
            assertFalse(menuItem(channel, owners).isVisible());
        }
        // As asserted here, leave is hidden too, while the member list stays reachable.
        assertFalse(menuItem(channel, R.id.action_leave_channel).isVisible());
        assertTrue(menuItem(channel, R.id.action_view_channel_members).isVisible());
    }

    @Test
    public void unreadIsEveryMessageUntilOneIsReadThenThoseAfterIt() throws Exception {
        ConversationsClient dana = person(DANA, "Dana Lee");
        Conversation lunch = conversation(dana, "Lunch", ALICE);
        Conversation shift = conversation(dana, "Shift", ALICE);
        send(lunch, "Noon?");
        send(lunch, "At the deli");
        send(shift, "Swap Friday?");
        ChatRoomActivity rooms = conversations(mainMenu("alice"));
        // Nothing has been read yet, so every message counts: 2 in Lunch plus 1 in Shift is 3.
        assertEquals(3L, unread());

        ChatRoomChannelActivity channel = enter(rooms, "Lunch");
        Host.waitFor(() -> channel.conversation.getLastReadMessageIndex() != null);
        send(lunch, "See you");
        // A message that arrives while Lunch is open is read at once, moving the last read index
        // to 2, so only Shift's message stays unread.
        Host.waitFor(() -> Long.valueOf(2).equals(channel.conversation.getLastReadMessageIndex()));
        assertEquals(1L, unread());

        close(channel);
        send(lunch, "Bring cash");
        send(shift, "Or Saturday?");
        // After closing, new messages count only after the last read one: 1 in Lunch plus 2 in
        // Shift is 3.
        assertEquals(3L, unread());
    }

    @Test
    public void recordPermissionIsAskedAgainOnlyADayAfterTheLastAnswer() throws Exception {
        conversation(person(DANA, "Dana Lee"), "Lunch", ALICE);
        ChatRoomActivity rooms = conversations(mainMenu("alice"));
        ChatRoomChannelActivity first = enter(rooms, "Lunch");
        // Entering a conversation first asks for RECORD_AUDIO alone.
        ShadowActivity.PermissionsRequest asked = shadowOf(first).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // The denial is the answer whose time is remembered.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        // Each entry builds a new screen whose shadow holds only its own requests, so null means
        // this screen asked nothing within the day.
        assertNull(shadowOf(enter(rooms, "Lunch")).getLastRequestedPermission());
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        // Moving the stored answer time two days back makes the next entry ask again.
        new RecentUserStore().savePermissionRequestTime(twoDaysAgo.getTime(), rooms);
        assertNotNull(shadowOf(enter(rooms, "Lunch")).getLastRequestedPermission());
    }
}
