/*
 * Runs one chat conversation screen on top of the Twilio Conversations SDK. It loads message
 * history in pages, shows it through the inner MessageAdapter, and sends typed text, camera
 * photos, picked images or PDFs, and recorded voice clips. onCreate either creates a new
 * conversation when a "channelSubject" extra is present, inviting the "element" identities once it
 * syncs, or takes ChatManager's current conversation and loads its last messages. Every batch of
 * messages passes through createMessagesCallback, then loadAuthors, which fills the static
 * userCache, then appendMessages, which updates the shared messages list, the min and max index
 * bounds and the per-day header map. The adapter caches downloaded media URIs and thumbnails by
 * message index, and a single playerState field arbitrates between the recorder and the player.
 */
package net.lanmenex;

import app.chat.AudioUrlsCallback;
import app.chat.ChatManager;
import app.chat.ImageUrlsCallback;
import app.chat.RecentUserStore;
import app.chat.RenameStatusListener;
import chat.MediaSidHelper;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.util.Strings;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.twilio.conversations.Attributes;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.conversations.ConversationListener;
import com.twilio.conversations.ConversationsClientListener;
import com.twilio.conversations.Media;
import com.twilio.conversations.MediaUploadListener;
import com.twilio.conversations.Message;
import com.twilio.conversations.Participant;
import com.twilio.conversations.StatusListener;
import com.twilio.conversations.User;
import com.twilio.util.ErrorInfo;

import conversation.ConversationsClientListenerBase;
import listeners.ConversationListenerBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.util.Utils;

import org.json.JSONObject;

public class ChatRoomChannelActivity extends AvatarBaseActivity {
    /**
     * Static, so it outlives this screen and is shared by every instance; it is created in
     * onCreate only when still null. Keys are participant identities. updateTitle, loadAuthors and
     * fetchUser fill it, and bindMessage reads it to label authors.
     */
    private static HashMap<String, User> userCache;
    final String logTag = getClass().getName();
    /**
     * Stays null until loadConversation or subscribeToConversation copies ChatManager's current
     * conversation into it. Menu building, the broadcast receiver and onDestroy can all run before
     * that, which is why they guard or catch around it.
     */
    Conversation conversation = null;
    /**
     * Used only by setLastReadIndex, so that read-marker updates posted from several
     * appendMessages calls reach the conversation one at a time.
     */
    private final Object conversationLock = new Object();
    /**
     * Highest message index appended at the end of the list. appendMessages raises it, and it is
     * the value sent as the last-read index.
     */
    private AtomicLong maxMessageIndex = new AtomicLong(0);
    /**
     * Lowest message index loaded so far. loadLastMessages seeds it with the total count, and
     * appendMessages then lowers it to the smallest index actually received. Zero means there is
     * nothing older to page in, so loadPreviousMessages and the scroll listener stop there.
     */
    private AtomicLong minMessageIndex = new AtomicLong(0);
    private RecyclerView.OnScrollListener scrollListener = null;
    /**
     * True while a page request is in flight. It is set by loadLastMessages and
     * loadPreviousMessages and cleared by appendMessages or by the error branch of
     * createMessagesCallback. The scroll listener skips its checks while it is set, so at most one
     * older page is requested at a time.
     */
    private AtomicBoolean loadingFlag = new AtomicBoolean(false);
    /**
     * Child index that checkMarkerVisibility falls back to when child 0 cannot be read; lists of
     * six or fewer messages use child 3 instead.
     */
    private final int markerPosition = 6;
    // bytes
    private final int maxImageBytes = 2097152;
    /**
     * Friendly name passed to conversation creation and shown as the title until the conversation
     * itself provides one.
     */
    private String channelSubject;

    /**
     * Maps a yyyyMMdd day key to the lowest message index loaded for that day; bindDateHeader
     * shows a date header only on the row holding that index.
     */
    private Map dateIndexMap;
    /**
     * Reference day for the "today" header, refreshed in onStart so a screen left open past
     * midnight still labels correctly after returning.
     */
    private Calendar lastOpenedCalendar;
    /**
     * Day key format for dateIndexMap; it only needs to be unique per calendar day, not readable.
     */
    private DateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
    private DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    private SimpleDateFormat timeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(this));
    /**
     * Comes from UserAggregation in onCreate and, together with not being the owner, decides
     * whether the leave item is shown.
     */
    private boolean canLeaveChannel;
    /**
     * Compared with participant identities to tell the user's own messages and participant entry
     * from everyone else's.
     */
    private String currentUserCode;
    /**
     * Identities from the "element" extra, invited one by one once a newly created conversation
     * reaches full synchronization; when null or empty, verifyAndCreateChannel closes the screen.
     */
    private String[] initialMembers = null;
    /**
     * Directory name handed to Utils.getDocumentDir for camera photos, resized images, the voice
     * recording, downloaded media and the two-day cleanup.
     */
    private final String documentDirName = "sampleco_chat";
    private ProgressDialog progressDialog;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only listens
     * while the screen is in front.
     */
    private ChannelMessageReceiver channelReceiver = null;
    /**
     * Shared by reference with MessageAdapter as canManage, so ownership learned after the adapter
     * exists still enables the delete-on-long-press handlers.
     */
    private AtomicBoolean isOwner = new AtomicBoolean(false);
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the microphone
     * request.
     */
    private final int recordPermissionRequestCode = 535353;
    /**
     * Set from the microphone permission; when false the send button never records and always
     * sends typed text.
     */
    private boolean canRecord = false;
    /**
     * Non-null only between startRecording and stopRecording or onStop, which release it.
     */
    private MediaRecorder audioRecorder = null;
    private MediaPlayer audioPlayer = null;
    /**
     * One state for both the recorder and the player: RECORDING makes playAudio refuse to play,
     * and anything other than STOPPED makes startRecording do nothing.
     */
    private RecorderState playerState = RecorderState.STOPPED;
    /**
     * Extension and MIME type for voice clips; they match the AAC encoder chosen in
     * startRecording.
     */
    private final String audioExtension = ".aac";
    private final String audioMimeType = "audio/aac";
    /**
     * URI of the clip now playing; playAudio compares a new request against it so a second tap on
     * the same clip stops it instead of restarting.
     */
    private Uri playingUri;
    /**
     * Play button whose background shows the playing style; onAudioClick resets it before starting
     * another clip.
     */
    private View playingView;
    /**
     * Preview row with play, send and delete buttons for the last recording; stopRecording shows
     * it, sendRecording and deleteRecording hide it.
     */
    private View recordingLayout;
    private EditText messageInput;
    /**
     * The adapter instance built in onCreate over the same messages list; nested callbacks call
     * notify methods on it after changing that list.
     */
    RecyclerView.Adapter chatAdapter;
    private ImageButton attachButton;
    /**
     * Backing list shared with MessageAdapter. Older pages are inserted at the front and the
     * latest and live messages are added at the end, so adapter positions are list indices.
     */
    List messages = new ArrayList();
    private RecyclerView messageList;
    /**
     * Set by openCamera and read by onPhotoTaken once the camera returns; photoFileExtension is
     * also the suffix of resizeImage's temp file, which File.createTempFile turns into ".tmp"
     * while it is still null.
     */
    private Uri photoUri;
    private String photoFilePrefix;
    private String photoFileExtension;
    /**
     * Its subtitle shows who is typing; ConversationEventListener sets and clears it.
     */
    Toolbar toolbar;

    /**
     * Static entry point that forwards to the private setTitleText, so code holding only the
     * activity reference can change the title.
     */
    public static void setActivityTitle(ChatRoomChannelActivity channelActivity, String s) {
        channelActivity.setTitleText(s);
    }

    private void setTitleText(String s) {
        setTitle(s);
    }

    /**
     * One button both sends and records, so its tint is chosen with the same decision as
     * onSendButtonClick: pink while recording, the microphone style when the trimmed input is
     * empty and nothing is playing or recording, blue otherwise. It runs on every text change and
     * state change and re-binds the click handler each time. Example: permission granted, input "
     * ", state STOPPED gives the microphone style, and a tap starts recording.
     */
    private void updateSendButtonBackground() {
        View sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this::onSendButtonClick);
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.BlueHoturIcon);
        if (canRecord) {
            String curInput = messageInput.getText().toString().trim();
            if (playerState == RecorderState.RECORDING) {
                themeWrapper = new ContextThemeWrapper(this, R.style.PinkIcon);
            } else if (curInput.isEmpty() && playerState == RecorderState.STOPPED) {
                themeWrapper = new ContextThemeWrapper(this, R.style.HoturMicGoodIcon);
            } else {
                themeWrapper = new ContextThemeWrapper(this, R.style.BlueHoturIcon);
            }
        }
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.send2, themeWrapper.getTheme());
        sendButton.setBackground(d);
    }

    /**
     * Without microphone permission the button always sends text. With it: a tap while recording
     * stops the recording, a tap with empty input and STOPPED state starts one, and any other case
     * sends the typed text. While a clip is PLAYING and the input is empty, that last case reaches
     * sendTypedMessage, which sends nothing.
     */
    private void onSendButtonClick(View view) {
        if (!canRecord) {
            sendTypedMessage();
            return;
        }
        String curInput = messageInput.getText().toString().trim();
        if (playerState == RecorderState.RECORDING) {
            stopRecording();
        } else if (curInput.isEmpty() && playerState == RecorderState.STOPPED) {
            startRecording();
        } else {
            sendTypedMessage();
        }
    }

    /**
     * Resets playerState before forwarding, so the caller's listener already sees STOPPED and a
     * new play or record can start from inside it.
     */
    private void onPlaybackCompleted(MediaPlayer.OnCompletionListener mOnCompletionListener, MediaPlayer mp) {
        playerState = RecorderState.STOPPED;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    private void onSendAudioClick(View view) {
        sendRecording();
    }

    private void onDeleteRecordingClick(View view) {
        deleteRecording();
    }

    /**
     * Returning false lets MediaPlayer go on to call the completion listener, as the platform does
     * for unhandled errors, so the completion cleanup runs too.
     */
    private boolean onPlaybackError(MediaPlayer.OnErrorListener mOnErrorListener, MediaPlayer mp, int what, int extra) {
        playerState = RecorderState.STOPPED;
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(mp, what, extra);
        }
        return false;
    }

    private void onAttachClick(View view) {
        showAttachDialog();
    }

    /**
     * Result handler for openFile's viewer launch; the viewer's result has no effect on this
     * screen.
     */
    private static void ignoreActivityResult(final ActivityResult result) {
    }

    /**
     * Only RESULT_OK is handled. Files whose names end in png, jpeg or jpg go through resizeImage
     * with photo set to false, so an oversized pick is written to a new temp file and that file's
     * URI is sent instead of the original. The attachment name is the picked name with "a_" in
     * front. Any exception, such as a null result intent, is logged and nothing is sent.
     */
    private void onDocumentPicked(final ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        try {
            Uri uri = result.getData().getData();
            Log.d(logTag, " in pickDocumentActivityForResult " + uri);
            String fileName = Utils.getFileNameFromCursor(getApplicationContext(), uri);
            String fileExt = Utils.getFileExtension(getApplicationContext(), uri);
            Log.d(logTag, "file name" + fileName);
            String mimeType = Utils.getMimeType(getApplicationContext(), uri);
            Log.d(logTag, "file mime type" + mimeType);
            if (fileName.toLowerCase().endsWith("png") || fileName.toLowerCase().endsWith("jpeg") || fileName.toLowerCase().endsWith("jpg")) {
                uri = resizeImage(uri, false, fileExt);
            }
            ChatManager cm = ChatManager.getInstance(ChatRoomChannelActivity.this, false);
            sendMedia(cm.getCurrentConversation(), uri, mimeType, "a_" + fileName);
        } catch (Exception e) {
            Log.e(logTag, "on selecting a pic from gallery:", e);
        }
    }

    /**
     * Sends to ChatManager's current conversation rather than the conversation field, so it still
     * works on a freshly created conversation before the field is assigned.
     */
    private void sendTextMessage(String msg) {
        ChatManager cm = ChatManager.getInstance(ChatRoomChannelActivity.this, false);
        sendText(cm.getCurrentConversation(), msg);
    }

    /**
     * Drops the "creation_add" flag from the current user's participant attributes when it is true
     * and writes the attributes back. When the key is absent, getBoolean throws and the empty
     * catch makes the call a no-op; the same happens when the participant is missing.
     */
    private void clearCreationFlag() {
        try {
            Participant p = conversation.getParticipantByIdentity(currentUserCode);
            Attributes attributes = p.getAttributes();
            JSONObject document = attributes.getJSONObject();
            boolean isCreated = document.getBoolean("creation_add");
            if (isCreated) {
                document.remove("creation_add");
                p.setAttributes(attributes, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the conversation's friendly name first. With fewer than three participants it then
     * looks for the first participant who is not the current user, fetches that user, caches it
     * and replaces the title with their friendly name, so a one-to-one chat is titled by the other
     * person. The break stops after one fetch request; a participant whose identity throws
     * NullPointerException is skipped.
     */
    private void updateTitle() {
        try {
            List<Participant> participants = conversation.getParticipantsList();
            String channelName = conversation.getFriendlyName();
            setTitle(channelName);
            if (participants.size() < 3) {
                for (Participant participant : participants) {
                    try {
                        if (!currentUserCode.equals(participant.getIdentity())) {
                            participant.getAndSubscribeUser(new CallbackListener<User>() {
                                @Override
                                public void onSuccess(User user) {
                                    userCache.put(participant.getIdentity(), user);
                                    runOnUiThread(() -> setTitle(user.getFriendlyName()));
                                }

                                @Override
                                public void onError(ErrorInfo errorInfo) {
                                    Log.e(logTag, errorInfo.getMessage());
                                }
                            });
                            break;
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "on updating conversation title e: ", e);
        }
    }

    private void onRecordClick(View view) {
        playRecording();
    }

    /**
     * Hands only the conversation SID to the add-members screen under the "channelSid" key.
     */
    protected void openAddMembers() {
        Intent i = new Intent(getApplicationContext(), ChatroomAddMembersActivity.class);
        i.putExtra("channelSid", conversation.getSid());
        startActivity(i);
    }

    /**
     * Shows the leaving toast, then leaves. Success and failure both end in the back dispatcher,
     * whose callback from registerBackCallback sets the refresh result and finishes the screen.
     */
    protected void leaveChannel() {
        try {
            runOnUiThread(() -> showLeavingToast());
            conversation.leave(new StatusListener() {
                @Override
                public void onSuccess() {
                    try {
                        runOnUiThread(() -> closeScreenAfterLeave());
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    runOnUiThread(() -> closeScreen());
                }

                private void closeScreen() {
                    ChatRoomChannelActivity.this.getOnBackPressedDispatcher().onBackPressed();
                }

                private void closeScreenAfterLeave() {
                    ChatRoomChannelActivity.this.getOnBackPressedDispatcher().onBackPressed();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Same "channelSid" extra as openAddMembers, for the read-only member list.
     */
    protected void openViewMembers() {
        Intent i = new Intent(getApplicationContext(), ChatroomViewMembersActivity.class);
        i.putExtra("channelSid", conversation.getSid());
        startActivity(i);
    }

    /**
     * A new conversation needs at least one member to invite, so with none the screen closes at
     * once; otherwise a progress dialog covers creation until the new conversation syncs.
     */
    private void verifyAndCreateChannel() {
        Log.d(logTag, "==== verifyValidityAndCreateNewChannel ");
        if (initialMembers == null || initialMembers.length == 0) {
            getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        showProgressOnUi("");
        createNewChannel();
    }

    /**
     * On success the creator is marked owner, subscribeToConversation attaches the invite listener
     * and the menu is rebuilt to show owner items. On failure the progress dialog is dismissed
     * and, on the UI thread, an error toast is shown and the screen is closed. The request is
     * posted to a Handler, so it runs after onCreate has returned.
     */
    private void createNewChannel() {
        Log.d(logTag, "==== createNewChannel ");
        StatusListener listener = new StatusListener() {
            @Override
            public void onSuccess() {
                isOwner.set(true);
                subscribeToConversation();
                invalidateOptionsMenu();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                dismissProgressOnUi();
                runOnUiThread(() -> showCreateError());
            }

            private void showCreateError() {
                Toast.makeText(getApplicationContext(), R.string.error_operation_failed, Toast.LENGTH_SHORT).show();
                ChatRoomChannelActivity.this.getOnBackPressedDispatcher().onBackPressed();
            }
        };
        new Handler().post(() -> requestConversationCreation(listener));
    }

    /**
     * ChatManager performs the creation with the subject as name; on success
     * subscribeToConversation reads ChatManager.getCurrentConversation() to get the conversation
     * it works on.
     */
    private void requestConversationCreation(StatusListener listener) {
        ChatManager.getInstance(this, false).createConversation(listener, channelSubject);
    }

    /**
     * Reached only through the owner's confirm dialog. Success closes the screen through the back
     * dispatcher; failure logs and shows a toast and leaves the screen open.
     */
    final void deleteChannel() {
        try {
            conversation.destroy(new StatusListener() {
                @Override
                public void onSuccess() {
                    runOnUiThread(() -> closeScreen());
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    Log.d(logTag, "Error deleting channel: " + errorInfo.getMessage());
                    runOnUiThread(() -> showDeleteError());

                }

                private void closeScreen() {
                    ChatRoomChannelActivity.this.getOnBackPressedDispatcher().onBackPressed();
                }

                private void showDeleteError() {
                    Toast.makeText(getApplicationContext(), R.string.error_deleting_channel, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Only asks the service to remove the message; the row leaves the list when
     * ConversationEventListener.onMessageDeleted receives the deletion event.
     */
    private void deleteMessage(Message message) {
        ChatManager.getInstance(this, false).getCurrentConversation().removeMessage(message, new StatusListener() {
            @Override
            public void onSuccess() {
                Log.d(logTag, "message is deleted");
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                runOnUiThread(() -> showMessageDeleteError());
            }

            private void showMessageDeleteError() {
                Toast.makeText(getApplicationContext(), R.string.chat_message_delete_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Picks a single item limited by EXTRA_MIME_TYPES to PDF, JPEG and PNG; the result goes to
     * onDocumentPicked.
     */
    public void openImagePicker() {
        androidx.activity.result.ActivityResultLauncher<Intent> register =
                getActivityResultRegistry().register(
                        "ACTIVITY_REQUEST_PICK_IMAGE_GALLERY",
                        new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                        result -> onDocumentPicked(result));
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"application/pdf",
                        "image/jpeg", "image/png", "image/jpg"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        register.launch(intent);
    }

    /**
     * The camera writes the full image to photoUri. resizeImage with photo set to true shrinks it
     * in place and never switches URI, so its return value is not needed. The attachment name adds
     * "a" in front of a prefix that already starts with "a_", giving for example "aa_<uuid>.jpg".
     */
    private void onPhotoTaken(final ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            return;
        }
        try {
            Log.d(logTag, " in photo taken uri  " + photoUri);
            resizeImage(photoUri, true, null);
            ChatManager cm = ChatManager.getInstance(ChatRoomChannelActivity.this, false);
            Conversation conversation = cm.getCurrentConversation();
            sendMedia(conversation, photoUri, "image/jpeg", "a" + photoFilePrefix + photoFileExtension);
        } catch (Exception e) {
            Log.e(logTag, "taken pic:", e);
        }
    }

    /**
     * Each launch makes a fresh "a_<uuid>" prefix and a temp file in the chat directory, whose URI
     * is passed as EXTRA_OUTPUT so the camera writes the full image there. If no activity resolves
     * the intent, no file is created and the launch is still attempted; the resulting
     * ActivityNotFoundException is logged.
     */
    public void openCamera() {
        androidx.activity.result.ActivityResultLauncher<Intent> register =
                getActivityResultRegistry().register(
                        "ACTIVITY_REQUEST_IMAGE_CAPTURE",
                        new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                        result -> onPhotoTaken(result));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        photoFilePrefix = "a_" + UUID.randomUUID();
        photoFileExtension = ".jpg";
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = File.createTempFile(photoFilePrefix, photoFileExtension, Utils.getDocumentDir(documentDirName, getApplicationContext()));
                Log.d(logTag, "created file: " + photoFile.getAbsolutePath());
                photoUri = Utils.getUri(photoFile, this);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                Log.d(logTag, "created  uri: " + photoUri);
            } catch (IOException e) {
                Log.e(logTag, " on taking pic as a channel's message  " + e);
            }
        }
        try {
            register.launch(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(logTag, " no camera app for a channel's message " + e);
        }
    }

    /**
     * The dialog returns only the index of the chosen item, so the labels are kept and compared in
     * onAttachChoice.
     */
    private void showAttachDialog() {
        final String stopMonitoring = getString(R.string.button_cancel);
        final String takePhoto = getString(R.string.attach_camera);
        final String fromGallery = getString(R.string.attach_gallery);
        final CharSequence[] items = {takePhoto, fromGallery, stopMonitoring};
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setItems(items, (dialog, item) -> onAttachChoice(items, takePhoto, fromGallery, stopMonitoring, dialog, item));
        builder.show();
    }

    /**
     * The choice is found by comparing the chosen label text with each option's string, so two
     * options with identical text would both match the first branch. A failure while opening the
     * camera shows a toast instead of crashing.
     */
    private void onAttachChoice(CharSequence[] items, String takePhoto, String fromGallery, String stopMonitoring, DialogInterface dialog, int item) {
        if (items[item].equals(takePhoto)) {
            dialog.dismiss();
            try {
                openCamera();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Camera Permission error", Toast.LENGTH_SHORT).show();
                Log.e(logTag, "on camera permission" + e);
            }
        } else if (items[item].equals(fromGallery)) {
            dialog.dismiss();
            openImagePicker();
        } else if (items[item].equals(stopMonitoring)) {
            dialog.dismiss();
        }
    }

    /**
     * Trimmed empty input sends nothing. The input is not cleared here: sendText clears it only
     * when the service accepts the message, so a failed send keeps the text for another try.
     */
    private void sendTypedMessage() {
        String curInput = messageInput.getText().toString().trim();
        if (curInput.length() > 0) {
            new Handler().post(() -> {
                sendTextMessage(curInput);
            });
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        }
    }

    /**
     * Deletes files in the chat directory whose last-modified time is more than two days before
     * now; for example, a run at noon on a Friday removes files untouched since noon on Wednesday.
     * listFiles returns null when the directory cannot be listed, which ends in the general catch.
     */
    private void cleanOldFiles() {
        Log.d(logTag, " clean is called ");
        Calendar date = Calendar.getInstance();
        final int offset = -2;
        date.add(Calendar.DAY_OF_MONTH, offset);
        long thresholdDate = date.getTimeInMillis();
        try {
            File dir = Utils.getDocumentDir(documentDirName, getApplicationContext());
            for (File file : dir.listFiles()) {
                if (file.lastModified() < thresholdDate) {
                    boolean isDelete = file.delete();
                    Log.d(logTag, " file " + file.getAbsolutePath() + " is deleted " + isDelete);
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, " chat file deletion produced an error: " + ex);
        }
    }

    /**
     * The clip always comes from the single fixed recording file and is sent under a random
     * "audio<uuid>.aac" name. sendMedia opens its input stream before returning, and the recording
     * file is deleted right after that call.
     */
    private void sendRecording() {
        recordingLayout.setVisibility(View.GONE);
        Log.d(logTag, "sending audio  ");
        File file = getRecordingFile();
        Uri uri = Utils.getUri(file, this);
        Log.d(logTag, "audio file " + file);
        Log.d(logTag, "audio URI  " + uri);
        String attachmentFileName = "audio" + UUID.randomUUID() + audioExtension;
        ChatManager cm = ChatManager.getInstance(ChatRoomChannelActivity.this, false);
        Conversation conversation = cm.getCurrentConversation();
        try {
            sendMedia(conversation, uri, audioMimeType, attachmentFileName);
            deleteRecording();
        } catch (Exception e) {
            Log.e(logTag, "on sending recording " + e.getMessage());
        }
    }

    /**
     * Also used when stopping the recorder fails, so the preview row disappears together with the
     * unusable file.
     */
    private void deleteRecording() {
        recordingLayout.setVisibility(View.GONE);
        boolean removed = getRecordingFile().delete();
        Log.d(logTag, "recording is deleted ? " + removed);
    }

    /**
     * Plays back the pending recording through the same player and state as message clips.
     */
    private void playRecording() {
        playAudio(Utils.getUri(getRecordingFile(), this), this::onPlaybackStopped, this::onPlaybackFailed);
    }

    /**
     * Clears playingUri so a later tap on the same clip starts it again instead of being taken as
     * a stop.
     */
    private void onPlaybackStopped(MediaPlayer mp) {
        playingUri = null;
    }

    private boolean onPlaybackFailed(MediaPlayer mp, int what, int extra) {
        playingUri = null;
        return false;
    }

    /**
     * Cancelable by back or an outside tap, so a stuck creation does not lock the screen.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setCancelable(true);
    }

    /**
     * Only called after showProgress has set progressDialog.
     */
    private void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgressOnUi(String message) {
        runOnUiThread(() -> showProgress(message));
    }

    private void dismissProgressOnUi() {
        runOnUiThread(() -> dismissProgress());
    }

    /**
     * A one-off single-thread executor; shutdown after execute still lets the submitted cleanup
     * finish and then ends the thread.
     */
    private void scheduleFileCleanup() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> cleanOldFiles());
        executor.shutdown();
    }

    /**
     * Every back navigation, including the programmatic onBackPressed calls elsewhere in this
     * class, ends here: result code 1 with "refresh-needed" set to true, then finish.
     */
    private void registerBackCallback() {
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d(logTag, "onBackPressed");
                Intent intent = new Intent();
                intent.putExtra("refresh-needed", true);
                setResult(1, intent);
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    /**
     * Opened for the delete menu item. Yes goes through DialogClickListener to deleteChannel;
     * Cancel only dismisses.
     */
    private void showConfirmDialog() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(ChatRoomChannelActivity.this);
        alertDialogBuilder.setTitle(R.string.confirm_channel_owner_leave_title).setMessage(R.string.confirm_channel_owner_leave_message);
        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.generic_yes), new DialogClickListener(this));
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.generic_cancel),
                (di, which) -> closeDialog(alertDialog, di, which));
        alertDialog.show();
    }

    private static void closeDialog(androidx.appcompat.app.AlertDialog alertDialog, DialogInterface di, int which) {
        alertDialog.dismiss();
    }

    /**
     * Posted to the UI thread so it can be called from any thread.
     */
    protected void confirmLeaveChannel() {
        runOnUiThread(() -> showConfirmDialog());
    }

    private void showLeavingToast() {
        Toast.makeText(this, R.string.leaving_channel_message, Toast.LENGTH_SHORT).show();
    }

    /**
     * loadAuthors makes sure every author is in userCache before the batch reaches the adapter;
     * prepend tells appendMessages whether the batch is an older page for the top or recent
     * messages for the bottom. The error branch clears loadingFlag so scrolling can request the
     * page again.
     */
    private CallbackListener createMessagesCallback(final boolean loadAuthors, final boolean prepend) {
        return new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                Log.d(logTag, "reading messages success - size:" + messages.size());
                if (loadAuthors && messages.size() > 0) {
                    loadAuthors(messages, prepend);
                } else {
                    appendMessages(messages, prepend);
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.d(logTag, "reading messages error" + errorInfo.getMessage());
                loadingFlag.set(false);
            }

        };
    }

    /**
     * Decides whether loadAuthors runs before a batch is shown. Any failure reading participants
     * returns true, so authors are fetched when in doubt.
     */
    private boolean hasMoreThanTwoParticipants(Conversation conversation) {
        boolean result = true;
        try {
            result = conversation.getParticipantsList().size() > 2;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Seeds minMessageIndex with the total count as an upper bound, then requests at most the last
     * 500 messages; appendMessages lowers the bound to the smallest index received. For example,
     * with 1200 messages whose returned indices run from 700 to 1199, minMessageIndex ends at 700.
     */
    private void loadLastMessages(final Conversation conversation, final boolean loadAuthors) {
        conversation.getMessagesCount(new CallbackListener<Long>() {
            @Override
            public void onSuccess(Long count) {
                Log.d(logTag, "channel's number of messages = " + count.intValue());
                minMessageIndex.set(count);
                loadingFlag.set(true);
                conversation.getLastMessages((int) Math.min(count, 500), createMessagesCallback(loadAuthors, false));
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.e(logTag, "ERROR on  number of all messages = " + errorInfo.getMessage());
            }
        });
    }

    /**
     * Stops when nothing older exists, and getAndSet lets only one caller through while a page is
     * loading. It asks for up to 100 messages anchored at the index just below the oldest one
     * loaded: with minMessageIndex 700 that is index 699 and 100 messages, with minMessageIndex 40
     * it is index 39 and 40 messages.
     */
    private void loadPreviousMessages(final Conversation conversation, final boolean loadAuthors) {
        if (minMessageIndex.get() == 0) {
            return;
        }
        if (loadingFlag.getAndSet(true)) {
            return;
        }
        long oldestMessageToFetchIndex = minMessageIndex.get() - 1;
        int numMessages = (int) Math.min(100, minMessageIndex.get());
        Log.d(logTag, "channel's previous of messages "
                + minMessageIndex.get() + " number of messages:" + numMessages);
        conversation.getMessagesBefore(oldestMessageToFetchIndex, numMessages, createMessagesCallback(loadAuthors, true));
    }

    /**
     * Posted so the update runs after the adapter refresh that led to it, on the thread that owns
     * the Handler.
     */
    private void scheduleLastRead(long messageIndex) {
        new Handler().post(() -> setLastReadIndex(messageIndex));
    }

    /**
     * The returned value is ignored by LongResultCallback; only the side effect of moving the read
     * marker matters.
     */
    private void setLastReadIndex(long messageIndex) {
        synchronized (conversationLock) {
            conversation.setLastReadMessageIndex(messageIndex, new LongResultCallback(this));
        }
    }

    /**
     * Collects the distinct participants of the batch, keyed by SID, and skips messages whose
     * participant is missing. A countdown starts at the number of distinct participants; each one
     * already cached by identity, or fetched successfully or not, lowers it, and the batch is
     * appended once when it reaches zero. Example: three participants, one cached, counts 3 to 2
     * in the loop, and the two fetch callbacks take it to 1 and then 0, which appends. With no
     * participants the batch is appended at once.
     */
    final void loadAuthors(final List<Message> messages, final boolean prepend) {
        Map<String, Participant> searchMap = new HashMap<>();
        String participantId;
        Participant participant;
        for (Message message : messages) {
            try {
                participant = message.getParticipant();
                participantId = participant.getSid();
                searchMap.put(participantId, participant);
            } catch (NullPointerException ex) {
                continue;
            }
        }
        final AtomicLong numRecentJoinedParticipants = new AtomicLong(searchMap.values().size());
        if (numRecentJoinedParticipants.get() < 1) {
            appendMessages(messages, prepend);
            return;
        }

        for (Participant uniqueParticipant : searchMap.values()) {
            if (userCache.containsKey(uniqueParticipant.getIdentity())) {
                numRecentJoinedParticipants.decrementAndGet();
                if (numRecentJoinedParticipants.get() < 1) {
                    appendMessages(messages, prepend);
                }
                continue;
            }
            uniqueParticipant.getAndSubscribeUser(new CallbackListener<User>() {
                private final String sid = uniqueParticipant.getSid();

                @Override
                public void onSuccess(User user) {
                    userCache.put(user.getIdentity(), user);
                    numRecentJoinedParticipants.decrementAndGet();
                    if (numRecentJoinedParticipants.get() < 1) {
                        appendMessages(messages, prepend);
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    numRecentJoinedParticipants.decrementAndGet();
                    Log.e(logTag, "error to find message's author");
                    if (numRecentJoinedParticipants.get() < 1) {
                        appendMessages(messages, prepend);
                    }
                }
            });

        }
    }

    /**
     * Opens the stream first and sends nothing when neither the content resolver nor the file path
     * gives one. The stream is closed when the upload completes, when it fails, or when the send
     * fails. The message has no body, only the attachment.
     */
    private void sendMedia(final Conversation conversation, Uri uri, String contentType, final String mediaFileName) {
        final InputStream stream = openInputStream2(uri);
        if (stream == null) {
            return;
        }
        MediaUploadListener listener = new MediaUploadListener() {
            @Override
            public void onStarted() {
                Log.d(logTag, "started to upload file");
            }

            @Override
            public void onProgress(long bytes) {
                Log.d(logTag, "processing file upload ");
            }

            @Override
            public void onCompleted(String mediaSid) {
                Log.d(logTag, "completed file upload ");
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }

            @Override
            public void onFailed(ErrorInfo errorInfo) {
                Log.e(logTag, "failed to upload file");
                try {
                    stream.close();
                } catch (Exception ex) {
                }
            }
        };
        conversation.prepareMessage().addMedia(stream, contentType, mediaFileName, listener).buildAndSend(new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {

            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                try {
                    stream.close();
                } catch (Exception ex) {
                }
                runOnUiThread(() -> showSendError());
            }

            private void showSendError() {
                Toast.makeText(getApplicationContext(), "error the media message is not sent", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The input is cleared only on success; errors are shown as a Snackbar on the UI thread and
     * logged when the ErrorInfo is not null.
     */
    private void sendText(Conversation conversation, String msg) {
        conversation.prepareMessage().setBody(msg).buildAndSend(new CallbackListener<Message>() {
            @Override
            public void onSuccess(Message message) {
                messageInput.setText(null);
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                runOnUiThread(() -> showSendError(errorInfo));
                if (errorInfo != null) {
                    Log.e(logTag, "Error sending message: " + errorInfo.getMessage());
                }
            }

            private void showSendError(ErrorInfo errorInfo) {
                ChatRoomChannelActivity.this.showError(errorInfo, false);
            }
        });
    }

    /**
     * Tries the content resolver first, then treats the URI's path as a plain file when the
     * resolver returns null or throws. Files.newInputStream exists only from API 26, hence the
     * version check with FileInputStream below it. Returns null when both attempts fail.
     */
    private InputStream openInputStream2(final Uri url) {
        InputStream stream = null;
        try {
            stream = getContentResolver().openInputStream(url);
            if (stream == null) {
                Log.e(logTag, " input stream  is null");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stream = Files.newInputStream(Paths.get(url.getPath()));
                } else {
                    stream = new FileInputStream(url.getPath());
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, " on input stream " + ex);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stream = Files.newInputStream(Paths.get(url.getPath()));
                } else {
                    stream = new FileInputStream(url.getPath());
                }
            } catch (Exception ex2) {
                Log.e(logTag, " on input stream - 2 " + ex);
            }
        }
        return stream;
    }

    /**
     * Wraps FileNotFoundException in an unchecked exception, which resizeImage's outer catch then
     * logs.
     */
    private OutputStream openOutputStream2(Uri uri) {
        try {
            return getContentResolver().openOutputStream(uri);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decodes with ImageDecoder from the content resolver on API 28 and later, else with
     * BitmapFactory from the URI's path. A picked image (photo false) over the limit is redirected
     * to a new temp file so the original is not overwritten; a camera photo is rewritten in place.
     * Each loop halves width and height, quartering the bytes, at most ten times. Example at 4
     * bytes per pixel: 4000x3000 is 48,000,000 bytes, then 12,000,000, then 3,000,000, then
     * 500x375 at 750,000, under 2,097,152 after three rounds. A resized image is always re-encoded
     * as JPEG at quality 100.
     */
    private Uri resizeImage(Uri selectedImage1, boolean photo, String selectedImageExt) {
        Uri selectedImage = selectedImage1;
        try {
            Bitmap imageBitmap = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ImageDecoder.Source src = ImageDecoder.createSource(getContentResolver(), selectedImage1);
                imageBitmap = ImageDecoder.decodeBitmap(src);
            } else {
                imageBitmap = BitmapFactory.decodeFile(selectedImage1.getPath());
            }
            if (!photo && imageBitmap.getByteCount() > maxImageBytes) {
                File tmpFile = File.createTempFile("temp" + Calendar.getInstance().getTimeInMillis(), photoFileExtension, Utils.getDocumentDir(documentDirName, getApplicationContext()));
                Log.d(logTag, "created file: " + tmpFile.getAbsolutePath());
                selectedImage = Utils.getUri(tmpFile, this);
            }
            boolean isResized = false;
            int i = 0;
            // limit reductions - cycles
            int maxRepetition = 10;
            while (imageBitmap != null && imageBitmap.getByteCount() > maxImageBytes && i != maxRepetition) {
                i++;
                int sizeOfBitmap = imageBitmap.getByteCount();
                Log.d(logTag, "bitmap size BEFORE resizing " + sizeOfBitmap);
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, imageBitmap.getWidth() / 2,
                        imageBitmap.getHeight() / 2, true);
                isResized = true;
                sizeOfBitmap = imageBitmap.getByteCount();
                Log.d(logTag, "bitmap size AFTER resizing " + sizeOfBitmap);
            }

            if (isResized) {
                OutputStream fOut = null;
                try {
                    fOut = openOutputStream2(selectedImage);
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.close();
                } catch (FileNotFoundException e) {
                    Log.d(logTag, "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Log.d(logTag, "Error accessing file: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "error on resizing image before sending e:" + e.getMessage());
        }
        return selectedImage;
    }

    /**
     * The viewer gets a read grant for the URI. The MIME type may be null, in which case
     * Intent.setDataAndType sends no type and the viewer must infer one. With no app able to view,
     * a toast is shown instead.
     */
    private void openFile(Uri o) {
        Uri fileUri = o;
        Log.d(logTag, "in openFile : " + fileUri.toString());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String type = Utils.getMimeType(getApplicationContext(), fileUri);
        Log.d(logTag, "MIME type on opening " + type);
        if (type == null) {
            Log.d(logTag, "MIME type set in the expense file " + type);
        }
        intent.setDataAndType(fileUri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivityResultRegistry().register(
                    "ACTIVITY_EXTERNAL_GENERIC_FILE_DISPLAY_CODE",
                    new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    result -> ignoreActivityResult(result)).launch(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * For a send failure (isSync false) a Snackbar anchored on the input shows the localized
     * prefix joined directly to the SDK message; the only caller in this class passes false. A
     * sync failure gets a dialog built on the UI thread.
     */
    private void showError(ErrorInfo errorInfo, boolean isSync) {
        if (!isSync) {
            String errorMessage = getString(R.string.message_send_error);
            if (errorInfo != null) {
                errorMessage = errorMessage.concat(errorInfo.getMessage());
            }
            Snackbar.make(messageInput.getContext(),
                            messageInput,
                            errorMessage, BaseTransientBottomBar.LENGTH_SHORT)
                    .setAction(R.string.button_ok, ChatRoomChannelActivity::onIgnoreViewClick)
                    .show();
            return;
        }
        runOnUiThread(() -> showSyncError(errorInfo));
    }

    private static void onIgnoreViewClick(View view) {
    }

    private static void onDismissDialog(DialogInterface dialog, int which) {
    }

    /**
     * Adds the conversation's synchronization status to the message when a conversation is
     * present.
     */
    private void showSyncError(ErrorInfo errorInfo) {
        String errorMessage = "";
        if (errorInfo == null) {
            errorMessage = "";
        } else {
            errorMessage = "Error: " + errorInfo.getMessage();
        }
        if (conversation != null) {
            errorMessage += " Sync stat: " + conversation.getSynchronizationStatus().toString();
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.message_send_error).setMessage(errorMessage);
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_ok),
                (dialog, which) -> onDismissDialog(dialog, which));
        alertDialog.show();
    }

    /**
     * Deferred with a Handler, so the conversation is read after onCreate has returned.
     */
    private void waitForConversation() {
        new Handler().post(() -> loadConversation());
    }

    /**
     * Ownership comes from comparing the creator with the current user and the menu is rebuilt.
     * removeAllListeners before adding a fresh ConversationEventListener keeps a single listener,
     * so messages are not appended twice. The creation flag, last messages and title are loaded
     * only when the conversation is already fully synchronized at this point.
     */
    private void loadConversation() {
        ChatManager cm = ChatManager.getInstance(ChatRoomChannelActivity.this, false);
        conversation = cm.getCurrentConversation();
        isOwner.set(currentUserCode.equals(conversation.getCreatedBy()));
        invalidateOptionsMenu();
        conversation.removeAllListeners();
        conversation.addListener(createConversationListener());
        Log.d(logTag, "verify synch status: " + conversation.getSynchronizationStatus().name());
        if (conversation.getSynchronizationStatus() == Conversation.SynchronizationStatus.ALL) {
            refreshParticipants();
            loadLastMessages(conversation, hasMoreThanTwoParticipants(conversation));
            updateTitle();
        }
    }

    /**
     * Wired to the positive button after the dialog is shown; dismisses even when renameChannel
     * ignores a blank name.
     */
    private void onRenameConfirmed(EditText renameText, androidx.appcompat.app.AlertDialog alertDialog, View view) {
        renameChannel(renameText.getText().toString());
        alertDialog.dismiss();
    }

    /**
     * Only the creation flag is touched; it is posted so the attribute write runs outside the
     * loading call.
     */
    private void refreshParticipants() {
        new Handler().post(() -> clearCreationFlag());
    }

    /**
     * Keeps the lowest index seen for each day whatever order messages arrive in. Example: on one
     * day, index 12 is stored first; index 9 is lower, so it replaces 12; a later 15 is higher and
     * is ignored. The header then sits above message 9.
     */
    private void updateDateIndex(Message message) {
        Date date = message.getDateCreatedAsDate();
        String dayId = dayFormat.format(date);
        boolean topDateMessage = true;
        if (!dateIndexMap.containsKey(dayId)) {
            topDateMessage = true;
        } else {
            if ((long) dateIndexMap.get(dayId) < message.getMessageIndex()) {
                topDateMessage = false;
            }
        }
        if (topDateMessage) {
            dateIndexMap.put(dayId, message.getMessageIndex());
        }
    }

    /**
     * The name is capped at 35 characters. The IME send or done action renames without closing the
     * dialog. The positive button's listener is replaced after show(), when the button exists, so
     * the click goes to onRenameConfirmed instead of the dialog's default dismiss.
     */
    private void showRenameDialog() {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(ChatRoomChannelActivity.this);
        alertDialogBuilder.setTitle(R.string.rename_chat_room);
        View renameLayout = getLayoutInflater().inflate(R.layout.fragment_rename_dialog, null);
        EditText renameText = (EditText) renameLayout.findViewById(R.id.rename_channel_name);
        renameText.setText(conversation.getFriendlyName());
        renameText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(35)});
        renameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    renameChannel(v.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        alertDialogBuilder.setView(renameLayout);
        androidx.appcompat.app.AlertDialog alertDialog = alertDialogBuilder.setPositiveButton(getResources().getString(R.string.button_ok),
                        (dialog, which) -> onCancelDialog(dialog, which))
                .setNegativeButton(getResources().getString(R.string.button_cancel), null)
                .create();
        alertDialog.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> onRenameConfirmed(renameText, alertDialog, v));
    }

    private static void onCancelDialog(DialogInterface dialog, int which) {
    }

    /**
     * Blank names are ignored; RenameStatusListener receives the result of the service call.
     */
    private void renameChannel(String newName) {
        if (newName == null || newName.trim().isEmpty()) {
            return;
        }
        conversation.setFriendlyName(newName, new RenameStatusListener(this, newName));
    }

    /**
     * Fallback for authors absent from userCache: a linear scan of ChatManager's subscribed users
     * by identity. bindMessage labels a user found this way as a former member.
     */
    private User findUserInList(String identity) {
        if (identity == null) {
            return null;
        }
        ChatManager cm = ChatManager.getInstance(getApplicationContext(), false);
        List<User> users = cm.listSubscribedUsers();
        for (User u : users) {
            if (identity.equals(u.getIdentity())) {
                return u;
            }
        }
        return null;
    }

    /**
     * isNew really means prepend. An older page is inserted at index 0, lowers minMessageIndex,
     * and scrolls to position size + 1 so the view stays near the row the user was reading: 100
     * inserted rows scroll to 101. Recent or live messages go to the end, move both bounds, scroll
     * to the last row and schedule the read marker at maxMessageIndex. Both paths, and an empty
     * batch, clear loadingFlag.
     */
    private void appendMessages(List<Message> incomingMessages, boolean isNew) {
        if (incomingMessages == null || incomingMessages.size() == 0) {
            loadingFlag.set(false);
            return;
        }

        if (isNew) {
            messages.addAll(0, incomingMessages);
            for (Message message : incomingMessages) {
                updateDateIndex(message);
                if (minMessageIndex.get() > message.getMessageIndex()) {
                    minMessageIndex.set(message.getMessageIndex());
                }
            }
            messageList.getAdapter().notifyDataSetChanged();
            messageList.scrollToPosition(incomingMessages.size() + 1);
        } else {
            messages.addAll(incomingMessages);
            for (Message message : incomingMessages) {
                updateDateIndex(message);
                if (maxMessageIndex.get() < message.getMessageIndex()) {
                    maxMessageIndex.set(message.getMessageIndex());
                }
                if (minMessageIndex.get() > message.getMessageIndex()) {
                    minMessageIndex.set(message.getMessageIndex());
                }
            }
            messageList.getAdapter().notifyDataSetChanged();
            messageList.smoothScrollToPosition(messages.size() - 1);
            scheduleLastRead(maxMessageIndex.get());
        }
        loadingFlag.set(false);
    }

    /**
     * Installed once; a non-null scrollListener means it is already attached. A check is scheduled
     * when a drag starts or when the list moves upward (negative dy).
     */
    private void attachScrollListener() {
        if (scrollListener != null) {
            return;
        }
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scheduleMarkerCheck("onScrollStateChanged");
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int yDiff) {
                if (yDiff < 0) {
                    scheduleMarkerCheck("onScroll");
                }
            }

            // No check while the list has no rows, while nothing older exists, or while a page is
            // loading.
            private void scheduleMarkerCheck(String traceTag) {
                if (messageList.getChildCount() == 0 || minMessageIndex.get() == 0 || loadingFlag.get()) {
                    return;
                }
                new Handler().post(() -> checkMarkerVisibility());
            }

            // loads older messages once the marker row is fully visible
            private void checkMarkerVisibility() {
                // Child 0 is the topmost attached row; the fallback child is markerPosition, or 3
                // for short lists. The marker counts as visible when its top and bottom y both lie
                // inside the rectangle filled by getHitRect and getLocalVisibleRect. Any
                // exception, such as a missing child, is logged and skipped.
                try {
                    int firstVisibleItem = 0;
                    View markerView = messageList.getChildAt(firstVisibleItem);
                    if (markerView == null) {
                        firstVisibleItem = messages.size() <= markerPosition ? 3 : markerPosition;
                        markerView = messageList.getChildAt(firstVisibleItem);
                    }
                    Rect rect = new Rect();
                    messageList.getHitRect(rect);
                    markerView.getLocalVisibleRect(rect);
                    float x = markerView.getY();
                    float y = markerView.getHeight() + x;
                    if (rect.top <= x && rect.bottom >= y) {
                        Log.d(logTag, "marker view " + firstVisibleItem + " is visible  " + ((Message) messages.get(firstVisibleItem)).getBody());
                        loadPreviousMessages(conversation, hasMoreThanTwoParticipants(conversation));
                    } else {
                        Log.d(logTag, "marker view " + firstVisibleItem + " INvisible " + ((Message) messages.get(firstVisibleItem)).getBody());
                    }
                } catch (Exception e) {
                    Log.d(logTag, "error" + e.getMessage());
                }
            }


        };
        messageList.addOnScrollListener(scrollListener);
    }

    /**
     * Substrings are tested in order and the first match wins. "audio/mp4", any "aac" and any
     * "m4a" all give "aac", "image/jpeg" gives "jpg", and anything unmatched gives "tmp". The
     * result only builds a file name when the media has none.
     */
    final String getMediaExtension(Media media) {
        String type = media.getContentType();
        if (type.contains("wav")) {
            return "wav";
        }
        if (type.contains("ogg")) {
            return "ogg";
        }
        if (type.contains("3gp")) {
            return "3gp";
        }
        if (type.contains("mp4")) {
            return "aac";
        }
        if (type.contains("aac")) {
            return "aac";
        }
        if (type.contains("m4a")) {
            return "aac";
        }
        if (type.contains("jpeg") || type.contains("jpg")) {
            return "jpg";
        }
        if (type.contains("png")) {
            return "png";
        }
        if (type.contains("gif")) {
            return "gif";
        }
        return "tmp";
    }

    /**
     * Any content type containing "mp4" counts as audio, "video/mp4" included. PDFs and unknown
     * types are DOCUMENT, which bindMessage handles on the same thumbnail path as images.
     */
    private AttachmentKind getMediaKind(Media media) {
        String type = media.getContentType();
        if (type.contains("wav") || type.contains("ogg")) {
            return AttachmentKind.AUDIO;
        }
        if (type.contains("3gp") || type.contains("mp4")) {
            return AttachmentKind.AUDIO;
        }
        if (type.contains("aac") || type.contains("m4a")) {
            return AttachmentKind.AUDIO;
        }
        if (type.contains("jpeg") || type.contains("jpg")) {
            return AttachmentKind.IMAGE;
        }
        if (type.contains("png") || type.contains("gif")) {
            return AttachmentKind.IMAGE;
        }
        return AttachmentKind.DOCUMENT;
    }

    /**
     * Writes to the chat directory, replacing any file with the same name, and returns the URI
     * from Utils.getUri. On a failure the error goes to Firebase Crashlytics and the log, and the
     * method returns null. If the FileOutputStream constructor fails, o is still null in finally
     * and the failing close is caught and logged.
     */
    final Uri saveChatFile(byte[] data, String chatFileName) {
        // only the last path segment is used so a remote file name cannot leave the chat directory
        File file = new File(Utils.getDocumentDir(documentDirName, getApplicationContext()), new File(chatFileName).getName());
        // Declared outside try so finally can close it.
        OutputStream o = null;
        try {
            o = new FileOutputStream(file);
            o.write(data);
            return Utils.getUri(file, this);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics crashlytics =
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance();
            crashlytics.log("error on saving chat file: " + chatFileName);
            crashlytics.recordException(e);
            Log.e(logTag, "saveContentDocument : Exception: " + e);
        } finally {
            try {
                o.close();
            } catch (Exception ex) {
                Log.e(logTag, "error closing output " + ex);
            }
        }
        return null;
    }

    /**
     * While recording, playback is refused but the completion listener is called at once so the
     * caller can reset its button. If something is playing it is stopped, and a request for the
     * same URI ends there as a toggle. Otherwise a fresh player is prepared synchronously and
     * started. Example: tap clip A to play, tap A again to stop, tap B while A plays to stop A and
     * start B.
     */
    final void playAudio(Uri fileUri, final MediaPlayer.OnCompletionListener l, final MediaPlayer.OnErrorListener e) {
        if (playerState == RecorderState.RECORDING) {
            if (l != null) {
                l.onCompletion(audioPlayer);
            }
            return;
        }
        Log.d(logTag, " Uri to play " + fileUri);
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            stopPlayer();
            if (fileUri != null && fileUri.equals(playingUri)) {
                return;
            }
        }
        if (playerState == RecorderState.STOPPED && fileUri != null) {
            stopPlayer();
            playerState = RecorderState.PLAYING;
            audioPlayer = new MediaPlayer();
            audioPlayer.setOnCompletionListener(mp -> onPlaybackCompleted(l, mp));
            audioPlayer.setOnErrorListener((mp, what, extra) -> onPlaybackError(e, mp, what, extra));
            try {
                audioPlayer.setDataSource(this, fileUri, null);
                audioPlayer.prepare();
                audioPlayer.start();
                playingUri = fileUri;
            } catch (IOException ex) {
                Log.e(logTag, "player 'prepare' call has failed");
                playerState = RecorderState.STOPPED;
            }
        }
    }

    /**
     * Caches by identity before forwarding, so the listener can rely on userCache. The listener
     * hears only about success; errors are just logged.
     */
    final void fetchUser(final Participant participant, final CallbackListener listener) {
        participant.getAndSubscribeUser(new CallbackListener<User>() {
            @Override
            public void onSuccess(User user) {
                userCache.put(participant.getIdentity(), user);
                if (listener != null) {
                    listener.onSuccess(user);
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                Log.e(logTag, "getUserDescriptorForMember e:" + errorInfo.getMessage());
            }
        });
    }

    /**
     * Falls back to the file name ending in "pdf" when the content type cannot be read.
     */
    private boolean isPdf(Media m) {
        try {
            return m.getContentType().toLowerCase().contains("pdf");
        } catch (Exception ex) {
            if (m.getFilename().endsWith("pdf")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first listener is one-shot. On the first full synchronization, and only once thanks to
     * invitesSent, it dismisses the progress dialog, invites each initial member with empty
     * attributes and removes itself. It may fire from the SDK or from the direct call below when
     * the conversation is already synchronized. The general ConversationEventListener is added
     * alongside for messages and typing.
     */
    private void subscribeToConversation() {
        ConversationListener conversationListener = new ConversationListenerBase() {
            private AtomicBoolean invitesSent = new AtomicBoolean(false);

            @Override
            public void onSynchronizationChanged(Conversation conversation) {
                Log.d(logTag, "onSynchronizationChanged new channel :" + conversation.getFriendlyName()
                        + " synch state "
                        + conversation.getSynchronizationStatus().name());
                if (conversation.getSynchronizationStatus() == Conversation.SynchronizationStatus.ALL && !invitesSent.getAndSet(true)) {
                    dismissProgressOnUi();
                    StatusListener listener = new StatusListener() {
                        @Override
                        public void onSuccess() {
                            new Handler().post(() -> setAttributesForParticipants());
                            Log.d(logTag, "invited");
                        }

                        @Override
                        public void onError(ErrorInfo errorInfo) {
                            Log.e(logTag, errorInfo.getCode() + " :could not invite: " + errorInfo.getMessage());
                        }

                        // Gives each other participant an empty JSON object as attributes when
                        // they have none. It runs after every successful invite, so it can run
                        // once per invited member.
                        private void setAttributesForParticipants() {
                            try {
                                for (Participant participant : ChatRoomChannelActivity.this.conversation.getParticipantsList()) {
                                    if (currentUserCode.equals(participant.getIdentity())) {
                                        continue;
                                    }
                                    Attributes attrs = participant.getAttributes();
                                    if (attrs == null) {
                                        participant.setAttributes(new Attributes(new JSONObject(new Hashtable<String, String>())), null);
                                    } else {
                                        if (attrs.getJSONObject() == null) {
                                            participant.setAttributes(new Attributes(new JSONObject(new Hashtable<String, String>())), null);
                                        }
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }
                    };
                    for (String contact : initialMembers) {
                        conversation.addParticipantByIdentity(contact, new Attributes(new JSONObject(new Hashtable<String, String>())), listener);
                    }
                    Log.d(logTag, "synch new channel listener removing itself");
                    conversation.removeListener(this);
                }
            }
        };

        ChatManager cm = ChatManager.getInstance(this, false);
        conversation = cm.getCurrentConversation();
        conversation.addListener(conversationListener);
        conversation.addListener(createConversationListener());
        if (conversation.getSynchronizationStatus() == Conversation.SynchronizationStatus.ALL) {
            conversationListener.onSynchronizationChanged(conversation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // The back callback is registered before anything that might call onBackPressed, so early
        // closes still return the refresh result.
        super.onCreate(savedInstance);
        setContentView(R.layout.fragment_chat_room);
        registerBackCallback();
        setupDefaultToolbar();
        toolbar = findViewById(R.id.toolbar);
        // Identify the current user
        UserAggregation ua = getUserAggregation();
        // Identity of the user on this device, compared with participant identities throughout the
        // class.
        currentUserCode = ua.getUser().getEmployeeCode();
        canLeaveChannel = ua.canLeaveChannel();
        if (userCache == null) {
            userCache = new HashMap<>();
        }

        dateIndexMap = new Hashtable<>();
        lastOpenedCalendar = Calendar.getInstance();
        messageList = (RecyclerView) findViewById(R.id.messageList);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same messages list and the isOwner flag by reference, so later
        // appends and ownership changes reach it without recreating it.
        chatAdapter = new ChatRoomChannelActivity.MessageAdapter(messages, isOwner);
        messageList.setAdapter(chatAdapter);
        attachScrollListener();
        messageInput = (EditText) findViewById(R.id.messageInput);
        findViewById(R.id.recordButton).setOnClickListener(this::onRecordClick);
        findViewById(R.id.sendAudioButton).setOnClickListener(this::onSendAudioClick);
        findViewById(R.id.deleteRecordingButton).setOnClickListener(this::onDeleteRecordingClick);
        recordingLayout = findViewById(R.id.recording_layout);
        recordingLayout.setVisibility(View.GONE);
        // The initial style assumes no recording permission; checkRecordPermission below updates
        // it when permission is already granted.
        updateSendButtonBackground();
        checkRecordPermission();
        attachButton = (ImageButton) findViewById(R.id.attach_button);
        attachButton.setOnClickListener(this::onAttachClick);
        // Each non-empty change posts a typing signal to the conversation, and every change
        // refreshes the send or record icon, since an empty input turns the button into a
        // microphone.
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    return;
                }
                new Handler().post(() -> sendTypingNotification());
            }

            private void sendTypingNotification() {
                conversation.typing();
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSendButtonBackground();
            }
        });
        // The "channelSubject" extra selects creating a new conversation; without it the screen
        // opens ChatManager's current conversation.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("channelSubject")) {
            channelSubject = extras.getString("channelSubject");
            if (extras.containsKey("element")) {
                initialMembers = (String[]) extras.getSerializable("element");
            }
            Log.d(logTag, "==== channel with subject: " + channelSubject);
            setTitle(channelSubject);
            verifyAndCreateChannel();
        } else {
            waitForConversation();
        }
        // The receiver is created here but registered only in onResume.
        channelReceiver = new ChannelMessageReceiver();
        ChatManager cm = ChatManager.getInstance(this, false);
        // Receives client-level events, such as the conversation being deleted or renamed, through
        // ChatManager.
        cm.setDelegate(createClientListener());
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    /**
     * The manageMembers variable holds the delete item. Members: more than two participants show
     * the view item, exactly two hide it, and a single participant who is the creator shows both
     * view and delete. Owners get add, rename and delete; only non-owners allowed by
     * canLeaveChannel see leave. A failure reading participants, for example before the
     * conversation is loaded, leaves view visible. The menu is rebuilt by invalidateOptionsMenu
     * once ownership is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_chatrooms, menu);
            MenuItem manageMembers = menu.findItem(R.id.action_delete_channel);
            manageMembers.setVisible(false);
            MenuItem viewMembers = menu.findItem(R.id.action_view_channel_members);
            try {
                int numParticipants = conversation.getParticipantsList().size();
                if (numParticipants > 2) {
                    viewMembers.setVisible(true);
                } else if (numParticipants == 2) {
                    viewMembers.setVisible(false);
                } else {
                    if (numParticipants == 1) {
                        if (conversation.getCreatedBy().equals(conversation.getParticipantsList().get(0).getIdentity())) {
                            viewMembers.setVisible(true);
                            manageMembers.setVisible(true);
                        }
                    }
                }
            } catch (Exception e) {
                viewMembers.setVisible(true);
            }
            MenuItem addMembers = menu.findItem(R.id.action_add_member);
            if (isOwner.get()) {
                addMembers.setVisible(true);
            } else {
                addMembers.setVisible(false);
            }
            MenuItem renameChat = menu.findItem(R.id.action_rename_channel);
            if (isOwner.get()) {
                renameChat.setVisible(true);
            } else {
                renameChat.setVisible(false);
            }
            MenuItem leaveChat = menu.findItem(R.id.action_leave_channel);
            if (!isOwner.get() && canLeaveChannel) {
                leaveChat.setVisible(true);
            } else {
                leaveChat.setVisible(false);
            }
            if (isOwner.get()) {
                manageMembers.setVisible(true);
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Delete goes through a confirmation dialog, while leave acts immediately; unknown items, such
     * as the up arrow, go to onUpNavigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(logTag, " menu selection");
        switch (item.getItemId()) {
            case R.id.action_add_member:
                openAddMembers();
                return true;
            case R.id.action_leave_channel:
                leaveChannel();
                return true;
            case R.id.action_view_channel_members:
                openViewMembers();
                return true;
            case R.id.action_delete_channel:
                confirmLeaveChannel();
                return true;
            case R.id.action_rename_channel:
                showRenameDialog();
                return true;
            default:
                return onUpNavigation(item);
        }
    }

    /**
     * Sets the same refresh result as the back callback before the base class handles the item, so
     * the calling screen refreshes on either way out.
     */
    public boolean onUpNavigation(MenuItem item) {
        Log.d(logTag, "onOptionsItemSelected : up to parent activity ");
        Intent intent = new Intent();
        intent.putExtra("refresh-needed", true);
        setResult(1, intent);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "==== on start");
        // Without a ChatManager instance nothing on this screen can work, so it closes.
        if (null == ChatManager.getInstance(this, false)) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            lastOpenedCalendar = Calendar.getInstance();
            // Keeps the keyboard hidden on entry and resizes the layout when it appears, so the
            // input row stays above it.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "UN-REGISTERED ");
        unregisterReceiver(channelReceiver);
    }

    /**
     * From Android 13 (TIRAMISU) the flag form of registerReceiver is used, with
     * RECEIVER_NOT_EXPORTED so other apps cannot deliver to this receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "REGISTERED ");
        IntentFilter filter = new IntentFilter();
        filter.addAction("app.emprez.CHAT_MESSAGE_NOTIFICATION_RECEIVED");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(channelReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(channelReceiver, filter);
        }
    }

    /**
     * Adapter showing the channel's messages
     **/
    public class MessageAdapter extends RecyclerView.Adapter {
        /**
         * Drawables are resolved once per adapter and shared by all rows.
         */
        final Drawable myBubbleDrawable = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_message_bubble_mine_gradient,
                getTheme());
        ;
        final Drawable otherBubbleDrawable = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_message_bubble_their_gradient,
                getTheme());
        ;
        final Drawable defaultMediaDrawable = ResourcesCompat.getDrawable(getResources(),
                R.drawable.ic_preview_blue,
                getTheme());
        ;
        /**
         * Lets the static nested callbacks reach the activity's playAudio, saveChatFile and
         * logTag.
         */
        final ChatRoomChannelActivity activity = ChatRoomChannelActivity.this;
        private List messages;
        /**
         * Message index to thumbnail Bitmap; written only from runOnUiThread callbacks, so a plain
         * HashMap is used.
         */
        private Map thumbnails;
        /**
         * Message index to the URI of the downloaded media file. Synchronized because download
         * threads write it while the UI thread reads it; audio taps and image taps both look here
         * first.
         */
        Map mediaUris;
        /**
         * The idle and playing backgrounds share one drawable and differ only in the theme that
         * tints it.
         */
        final ContextThemeWrapper idleThemeWrapper = new ContextThemeWrapper(ChatRoomChannelActivity.this, R.style.PinkButton);
        /**
         * The activity's isOwner object; long-press delete handlers are attached only while it is
         * true.
         */
        private AtomicBoolean canManage;
        final Drawable idleBubble = ResourcesCompat.getDrawable(getResources(), R.drawable.send2, idleThemeWrapper.getTheme());
        final ContextThemeWrapper playingThemeWrapper = new ContextThemeWrapper(ChatRoomChannelActivity.this, R.style.BlueHoturButton);
        final Drawable playingBubble = ResourcesCompat.getDrawable(getResources(), R.drawable.send2, playingThemeWrapper.getTheme());


        MessageAdapter(List messs, AtomicBoolean can) {
            this.messages = messs;
            thumbnails = new HashMap();
            mediaUris = Collections.synchronizedMap(new HashMap());
            canManage = can;
        }

        /**
         * Static bridges that forward a map of temporary media URLs to the private loaders of the
         * given adapter.
         */
        public static void onImageUrlsReady(MessageAdapter adapter, Media media, long index, int position, Map mapOfUrls) {
            adapter.startImageLoads(media, index, position, mapOfUrls);
        }

        public static void onAudioUrlsReady(MessageAdapter adapter, Media media, long index, Map mapOfUrls) {
            adapter.startAudioLoads(media, index, mapOfUrls);
        }

        /**
         * The header shows only on the row whose index is the lowest loaded for its day, labelled
         * "today" when that day matches lastOpenedCalendar. Any exception leaves the header as it
         * was.
         */
        private void bindDateHeader(MessageViewHolder holder, Message message) {
            try {
                Date date = message.getDateCreatedAsDate();
                String dayId = dayFormat.format(date);
                if (!dateIndexMap.containsKey(dayId)) {
                    holder.dateHeaderLayout.setVisibility(View.GONE);
                    return;
                }
                if ((long) dateIndexMap.get(dayId) != message.getMessageIndex()) {
                    holder.dateHeaderLayout.setVisibility(View.GONE);
                    return;
                }
                holder.dateHeaderLayout.setVisibility(View.VISIBLE);
                if (Utils.sameDates(lastOpenedCalendar, date)) {
                    holder.dateText.setText(R.string.title_today);
                } else {
                    holder.dateText.setText(dateFormat.format(date));
                }
            } catch (Exception e) {

            }
        }

        /**
         * Uses getAdapterPosition rather than the position argument. The user's own messages are
         * right-aligned with their bubble and no author label. For others, a cached user still
         * among the participants shows their name, while a cached user no longer present, or one
         * found only through findUserInList, gets the former-user text, and no match shows the
         * anonymous text. Only the first attachment is considered. The message index is stored as
         * the view tag so the click handlers can find cached URIs.
         */
        public void bindMessage(MessageViewHolder holder, int pos) {
            int position = holder.getAdapterPosition();
            Message message = (Message) messages.get(position);
            bindDateHeader(holder, message);
            User user = null;
            Participant participant = message.getParticipant();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            holder.rowLayout.setLayoutParams(params);
            if (participant != null && currentUserCode.equals(message.getParticipant().getIdentity())) {
                holder.bubbleLayout.setBackground(myBubbleDrawable);
                holder.bubbleContent.setPadding(70, 5, 10, 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                holder.authorText.setVisibility(View.GONE);
            } else {
                holder.bubbleLayout.setBackground(otherBubbleDrawable);
                holder.bubbleContent.setPadding(10, 5, 70, 1);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
                holder.authorText.setVisibility(View.VISIBLE);
                user = userCache.get(message.getAuthor());
                if (user != null) {
                    String authorText = user.getFriendlyName();
                    boolean isParticipant = false;
                    for (Participant p : conversation.getParticipantsList()) {
                        if (p.getIdentity().equals(message.getAuthor())) {
                            holder.authorText.setText(authorText);
                            isParticipant = true;
                            break;
                        }
                    }
                    if (!isParticipant) {
                        holder.authorText.setText(getString(R.string.message_from_former_user, authorText));
                    }
                } else {
                    user = findUserInList(message.getAuthor());
                    if (user != null) {
                        holder.authorText.setText(getString(R.string.message_from_former_user, user.getFriendlyName()));
                    } else {
                        holder.authorText.setText(R.string.message_from_former_anonymous_user);
                    }
                }
            }
            try {
                holder.timeText.setText(timeFormat.format(message.getDateCreatedAsDate()));
                holder.timeText.setVisibility(View.VISIBLE);
            } catch (Exception e) {

            }
            String body = message.getBody();
            if (Strings.isEmptyOrWhitespace(body)) {
                holder.bodyText.setVisibility(View.GONE);
            } else {
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.bodyText.setText(body);
            }
            List<Media> medias = message.getAttachedMedia();
            ImageView imageView = holder.mediaImage;
            View audioView = holder.audioLayout;
            // Plain text messages hide both media views; only the bubble carries the delete
            // long-press.
            if (medias.isEmpty()) {
                imageView.setVisibility(View.GONE);
                audioView.setVisibility(View.GONE);
                if (canManage.get()) {
                    holder.bubbleLayout.setOnLongClickListener(v -> onBubbleLongClick(message, v));
                }
            } else {
                AttachmentKind kind = getMediaKind(message.getAttachedMedia().get(0));
                long index = message.getMessageIndex();
                imageView.setTag(index);
                // Audio rows request a download URL only while no file is cached for the index, so
                // each bind repeats the request until the download lands.
                if (kind == AttachmentKind.AUDIO) {
                    if (canManage.get()) {
                        holder.audioLayout.setOnLongClickListener(v -> onAudioLongClick(message, v));
                    }
                    imageView.setVisibility(View.GONE);
                    audioView.setVisibility(View.VISIBLE);
                    audioView.setTag(index);
                    View audioButton = holder.playButton;
                    if (mediaUris.get(index) == null) {
                        requestAudioUrl(message, index);
                    }
                    audioButton.setTag(index);
                    audioButton.setOnClickListener(this::onAudioClick);
                } else {
                    if (canManage.get()) {
                        holder.bubbleLayout.setOnLongClickListener(v -> onBubbleLongClickAlt(message, v));
                        imageView.setOnLongClickListener(v -> onImageLongClick(message, v));
                    }
                    audioView.setVisibility(View.GONE);
                    // INVISIBLE, unlike GONE, keeps the image's space in the row while the
                    // thumbnail loads.
                    if (thumbnails.get(index) != null) {
                        imageView.setVisibility(View.VISIBLE);
                        Bitmap d = (Bitmap) thumbnails.get(index);
                        imageView.setImageBitmap(d);
                    } else {
                        imageView.setVisibility(View.INVISIBLE);
                        requestImageUrl(message, index, position);
                    }
                    imageView.setOnClickListener(this::onImageClick);
                }
            }
        }

        /**
         * Each long-press handler opens the same delete confirmation and returns true so the press
         * is consumed.
         */
        private boolean onImageLongClick(Message message, View v) {
            showMessageMenu(v.getContext(), message);
            return true;
        }

        private boolean onBubbleLongClickAlt(Message message, View v) {
            showMessageMenu(v.getContext(), message);
            return true;
        }

        private boolean onAudioLongClick(Message message, View v) {
            showMessageMenu(v.getContext(), message);
            return true;
        }

        private boolean onBubbleLongClick(Message message, View v) {
            showMessageMenu(v.getContext(), message);
            return true;
        }

        /**
         * Posted to the UI thread so the dialog is always built there.
         */
        private void showMessageMenu(Context c, Message message) {
            runOnUiThread(() -> showDeleteDialog(c, message));
        }

        private void showDeleteDialog(Context c, Message message) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(c);
            builder.setTitle(R.string.message_to_delete_title).setMessage(R.string.message_to_delete_message);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.generic_yes),
                    (dialog1, which) -> onDeleteConfirmed(message, dialog1, which));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.generic_cancel),
                    (di, which) -> onIgnoreDialog(di, which));
            dialog.show();
        }

        private static void onIgnoreDialog(DialogInterface di, int which) {
        }

        /**
         * Removal from the list follows from the service's deletion event, not from this call.
         */
        private void onDeleteConfirmed(Message message, DialogInterface dialog, int which) {
            deleteMessage(message);
        }

        /**
         * Asks for a temporary download URL for the first attachment; AudioUrlsCallback gets the
         * result.
         */
        private void requestAudioUrl(Message message, long index) {
            Media media = message.getAttachedMedia().get(0);
            message.getTemporaryContentUrlsForMedia(MediaSidHelper.toSidList(media),
                    new AudioUrlsCallback(this, media, index));
        }

        /**
         * A cached file plays at once; otherwise the message is fetched again by index and
         * MessageMediaCallback downloads the clip, then plays it.
         */
        private void playAudioMessage(long index, MediaPlayer.OnCompletionListener l, MediaPlayer.OnErrorListener e) {
            Uri uri = (Uri) mediaUris.get(index);
            if (uri != null) {
                playAudio(uri, l, e);
            } else {
                conversation.getMessageByIndex(index, new MessageMediaCallback(this, index, l, e));
            }
        }

        /**
         * Each URL gets its own one-off single-thread executor, shut down once its download is
         * submitted.
         */
        private void startAudioLoads(Media m, long index, Map mapOfUrls) {
            for (String mediaKey : (Set<String>) mapOfUrls.keySet()) {
                Log.d(logTag, "audio key: " + mediaKey + " val: " + (String) mapOfUrls.get(mediaKey));
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> downloadAudio(mapOfUrls, mediaKey, m, index));
                executor.shutdown();
            }
        }

        /**
         * Runs on a background thread. Media without a file name gets "audio<uuid>." plus an
         * extension from getMediaExtension. The URI is stored for later taps, but nothing plays
         * here.
         */
        private void downloadAudio(Map mapOfUrls, String mediaKey, Media m, long index) {
            try {
                URL url = new URL((String) mapOfUrls.get(mediaKey));
                ExchangeWithServer ex = new ExchangeWithServer();
                byte[] buffer = ex.downloadUrl(url);
                String fileName = m.getFilename();
                if (fileName == null) {
                    fileName = "audio" + UUID.randomUUID() + "." + getMediaExtension(m);
                    Log.d(logTag, "created random file name for media " + fileName);
                }
                Log.d(logTag, "finished reading byte stream (bytes: " + buffer.length + ") for file " + fileName);
                Uri uri = saveChatFile(buffer, fileName);
                mediaUris.put(index, uri);
            } catch (MalformedURLException e) {
                Log.e(logTag, "ERROR corrupted url " + e.getMessage());
            } catch (Exception e) {
                Log.e(logTag, "ERROR on reading media " + e);
            }
        }

        /**
         * Tapping while a clip plays resets that button and stops the player; tapping the same
         * button again ends there as a toggle. Otherwise the tapped button becomes playingView, is
         * highlighted, and plays the cached file or, when none exists yet, a toast shows while the
         * download-then-play chain runs.
         */
        private void onAudioClick(View view) {

            try {
                if (playingView != null) {
                    playingView.setBackground(idleBubble);
                    stopPlayer();
                    if (playingView.equals(view)) {
                        playingView = null;
                        return;
                    }
                }
                Long index = (Long) view.getTag();
                MediaPlayer.OnCompletionListener listener = (mediaPlayer) -> onPlaybackDone(view, mediaPlayer);
                MediaPlayer.OnErrorListener errorListener = (mp, what, extra) -> onPlaybackFailedView(view, mp, what, extra);
                playingView = view;
                view.setBackground(playingBubble);
                if (mediaUris.get(index) != null) {
                    playAudio((Uri) mediaUris.get(index), listener, errorListener);
                } else {
                    runOnUiThread(() -> showPlayToast());
                    playAudioMessage(index, listener, errorListener);
                }
            } catch (Exception e) {
                Log.e(logTag, " on playing: " + e);
                runOnUiThread(() -> showPlayFailedSnackbar());
            }
        }

        private void showPlayFailedSnackbar() {
            Snackbar.make(messageInput.getContext(),
                            messageInput,
                            getString(R.string.error_on_playback), BaseTransientBottomBar.LENGTH_SHORT)
                    .setAction(R.string.button_ok, MessageAdapter::ignoreErrorAction)
                    .show();
        }

        private static void ignoreErrorAction(View view) {
        }

        private void showPlayToast() {
            Toast.makeText(messageInput.getContext(), R.string.msg_on_playing, Toast.LENGTH_SHORT).show();
        }

        /**
         * Resets only the visual and playingUri; playerState is already reset by onPlaybackError
         * in the activity.
         */
        private boolean onPlaybackFailedView(View view, MediaPlayer mediaPlayer, int what, int extra) {
            view.setBackground(idleBubble);
            playingUri = null;
            return false;
        }

        /**
         * Clears playingView only when it is still this view, so a newer clip's highlight is not
         * cleared by an older clip finishing.
         */
        private void onPlaybackDone(View view, MediaPlayer mediaPlayer) {
            view.setBackground(idleBubble);
            if (view.equals(playingView)) {
                playingView = null;
            }
            playingUri = null;
        }

        /**
         * Does nothing until the file for the index has been downloaded.
         */
        private void onImageClick(View view) {
            try {
                Long index = (Long) view.getTag();
                if (mediaUris.get(index) != null) {
                    openFile((Uri) mediaUris.get(index));
                }
            } catch (Exception e) {
                runOnUiThread(() -> showLoadError(view));
            }
        }

        private void showLoadError(View view) {
            Snackbar.make(view.getContext(),
                            view,
                            getString(R.string.error_on_loading_image), BaseTransientBottomBar.LENGTH_SHORT)
                    .setAction(R.string.button_ok, ChatRoomChannelActivity.MessageAdapter::ignoreSnackbarAction)
                    .show();
        }

        private static void ignoreSnackbarAction(View view) {
        }

        /**
         * Asks for a temporary URL for the first attachment, passing the position so the row can
         * be refreshed once the thumbnail exists.
         */
        private void requestImageUrl(Message message, long index, int position) {
            Media media = message.getAttachedMedia().get(0);
            message.getTemporaryContentUrlsForMedia(MediaSidHelper.toSidList(media),
                    new ImageUrlsCallback(this, media, index, position));
        }

        private void startImageLoads(Media m, long index, int position, Map mapOfUrls) {
            for (String mediaKey : (Set<String>) mapOfUrls.keySet()) {
                Log.d(logTag, "image key: " + mediaKey + " val: " + (String) mapOfUrls.get(mediaKey));
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(() -> loadImage(mapOfUrls, mediaKey, m, index, position));
                executor.shutdown();
            }
        }

        /**
         * Runs on a background thread: download, save, record the URI, then build a thumbnail.
         * PDFs use Utils.getPdfThumb; images decode with ImageDecoder from the saved file on API
         * 28 and later, else from the downloaded bytes. The thumbnail is sized by
         * Utils.getResizedBitmap with 100 and handed to the UI thread. If that step throws after
         * decoding, the full bitmap is used instead; if nothing decoded, the row shows the default
         * preview drawable.
         */
        private void loadImage(Map mapOfUrls, String mediaKey, Media m, long index, int position) {
            try {
                URL url = new URL((String) mapOfUrls.get(mediaKey));
                ExchangeWithServer ex = new ExchangeWithServer();
                byte[] buffer = ex.downloadUrl(url);
                String fileName = m.getFilename();
                if (fileName == null) {
                    fileName = "file" + UUID.randomUUID() + "." + getMediaExtension(m);
                    Log.e(logTag, "image file name for media " + fileName);
                }
                Log.d(logTag, "finished reading byte stream (bytes: " + buffer.length + ") for file " + fileName);
                Uri uri = saveChatFile(buffer, fileName);
                mediaUris.put(index, uri);
                Bitmap bitmap = null;
                try {
                    if (isPdf(m)) {
                        bitmap = Utils.getPdfThumb(getContentResolver(), uri);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            ImageDecoder.Source src = ImageDecoder.createSource(getContentResolver(), uri);
                            bitmap = ImageDecoder.decodeBitmap(src);
                        } else {
                            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                        }
                    }

                    if (bitmap != null) {
                        Bitmap resizedBitmap = Utils.getResizedBitmap(bitmap, 100);
                        Log.d(logTag, "resized bitmap is available  : bytes" + resizedBitmap.getByteCount());
                        long thumbIndex = index;
                        runOnUiThread(() -> onImageLoaded(thumbIndex, resizedBitmap, position));
                    }
                } catch (Exception e) {
                    Log.e(logTag, "error on creating thumb view in channel with key " + mediaKey + " e : " + e.getMessage());
                    if (bitmap != null) {
                        long thumbIndex = index;
                        Bitmap thumb = bitmap;
                        runOnUiThread(() -> onImageFallback(thumbIndex, thumb, position));
                    } else {
                        runOnUiThread(() -> onImageFailed(position, e));
                    }
                }
            } catch (MalformedURLException e) {
                Log.e(logTag, "corrupted url " + e.getMessage());
            } catch (Exception e) {
                Log.e(logTag, "on reading media " + e.getMessage());
            }
        }

        /**
         * findViewHolderForAdapterPosition returns null for a row that is not laid out, which ends
         * in the catch and only logs.
         */
        private void onImageFailed(int position, Exception e) {
            try {
                // position is an adapter position, resolved to its view holder.
                ImageView image = (ImageView) messageList.findViewHolderForAdapterPosition(position).itemView.
                        findViewById(R.id.message_media_image);
                image.setImageDrawable(defaultMediaDrawable);
                image.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                Log.e(logTag, " Exception on updating imageView.setImageDrawable(drawableDefaultMedia) " + e);
            }
        }

        /**
         * Stores the thumbnail by message index and rebinds the row at the position captured when
         * the download was requested.
         */
        private void onImageFallback(long thumbIndex, Bitmap thumb, int position) {
            thumbnails.put(thumbIndex, thumb);
            chatAdapter.notifyItemChanged(position);
        }

        private void onImageLoaded(long thumbIndex, Bitmap thumb, int position) {
            thumbnails.put(thumbIndex, thumb);
            chatAdapter.notifyItemChanged(position);
        }

        /**
         * A single row layout serves text, image and audio messages; bindMessage hides the parts a
         * message does not use.
         */
        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {
            ViewGroup row_layout = (ViewGroup)
                    getLayoutInflater().inflate(R.layout.fragment_message, parent, false);
            return new MessageViewHolder(row_layout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MessageViewHolder holder = (MessageViewHolder) viewHolder;
            bindMessage(holder, position);
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * Runs the chain for a clip with no cached file: fetched message, then temporary URL, then
         * background download, then save, then play on the UI thread. Each failing step calls the
         * error listener with (null, 0, 0) so the tapped button returns to its idle look.
         */
        static class MessageMediaCallback implements CallbackListener<Message> {
            final long mediaKey;
            final ChatRoomChannelActivity.MessageAdapter messageAdapter;
            final MediaPlayer.OnCompletionListener completionListener;
            final MediaPlayer.OnErrorListener errorListener;

            MessageMediaCallback(ChatRoomChannelActivity.MessageAdapter messageAdapter, long l, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener) {
                this.messageAdapter = messageAdapter;
                this.mediaKey = l;
                this.completionListener = onCompletionListener;
                this.errorListener = onErrorListener;
            }

            /**
             * Only the first attachment is downloaded, matching what bindMessage shows.
             */
            public void requestMediaUrls(Message message) {
                Media media = message.getAttachedMedia().get(0);
                AudioDownloadCallback audioDownloadCallback = new AudioDownloadCallback(this, media);
                message.getTemporaryContentUrlsForMedia(MediaSidHelper.toSidList(media), audioDownloadCallback);
            }

            public void onSuccess(Message message) {
                this.requestMediaUrls(message);
            }

            public void onError(ErrorInfo errorInfo) {
                if (this.errorListener != null)
                    this.errorListener.onError(null, 0, 0);
            }

            /**
             * Receives the URL map and downloads each entry off the UI thread.
             */
            static class AudioDownloadCallback implements CallbackListener<Map<String, String>> {
                final MessageMediaCallback messageCallback;
                final Media media;

                AudioDownloadCallback(MessageMediaCallback messageMediaCallback, Media media) {
                    this.messageCallback = messageMediaCallback;
                    this.media = media;
                }

                private void playUri(Uri uri, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener) {
                    this.messageCallback.messageAdapter.activity.playAudio(uri, onCompletionListener, onErrorListener);
                }

                /**
                 * Mirrors the adapter's downloadAudio but also stores the URI under the message
                 * index and then plays the clip on the UI thread. Failures are reported to the
                 * error listener on the UI thread when one was given.
                 */
                private void downloadAudio(Map<String, String> map, String key, Media media, long mediaCallbackId, MediaPlayer.OnCompletionListener onCompletionListener, MediaPlayer.OnErrorListener onErrorListener) {
                    try {
                        URL url;
                        url = new URL(map.get(key));
                        byte[] data = new ExchangeWithServer().downloadUrl(url);
                        String mediaFilename = media.getFilename();
                        if (mediaFilename == null) {
                            mediaFilename = "audio" + UUID.randomUUID() + "." + this.messageCallback.messageAdapter.activity.getMediaExtension(media);
                            Log.e(this.messageCallback.messageAdapter.activity.logTag, "audio file name for media " + mediaFilename);
                        }

                        Log.d(this.messageCallback.messageAdapter.activity.logTag, "finished reading byte stream (bytes: " + data.length + ") for file " + mediaFilename);
                        Uri uri = this.messageCallback.messageAdapter.activity.saveChatFile(data, mediaFilename);
                        Log.d(this.messageCallback.messageAdapter.activity.logTag, "on saving file" + uri);
                        this.messageCallback.messageAdapter.mediaUris.put(mediaCallbackId, uri);
                        this.messageCallback.messageAdapter.activity.runOnUiThread(() -> {
                            this.playUri(uri, onCompletionListener, onErrorListener);
                        });
                    } catch (MalformedURLException e) {
                        Log.e(this.messageCallback.messageAdapter.activity.logTag, "ERROR corrupted url " + e.getMessage());
                        if (onErrorListener == null) return;
                        this.messageCallback.messageAdapter.activity.runOnUiThread(() -> onErrorListener.onError(null, 0, 0));
                        return;
                    } catch (Exception e) {
                        Log.e(this.messageCallback.messageAdapter.activity.logTag, "ERROR on reading media " + e.getMessage());
                        if (onErrorListener == null) return;
                        this.messageCallback.messageAdapter.activity.runOnUiThread(() -> onErrorListener.onError(null, 0, 0));
                        return;
                    }
                }

                /**
                 * The callback's fields are copied into locals so the lambda captures fixed
                 * values.
                 */
                public void downloadEachUrl(Map<String, String> map) {
                    Set<String> keys = map.keySet();

                    for (String key : keys) {
                        Log.d(this.messageCallback.messageAdapter.activity.logTag, "audio key: " + key + " val: " + map.get(key));
                        ExecutorService executor = Executors.newSingleThreadExecutor();
                        Media media = this.media;
                        long l = this.messageCallback.mediaKey;
                        MediaPlayer.OnCompletionListener onCompletionListener = this.messageCallback.completionListener;
                        MediaPlayer.OnErrorListener onErrorListener = this.messageCallback.errorListener;

                        executor.execute(() -> {
                            this.downloadAudio(map, key, media, l, onCompletionListener, onErrorListener);
                        });
                        executor.shutdown();
                    }
                }

                public void onSuccess(Map<String, String> map) {
                    this.downloadEachUrl(map);
                }

                public void onError(ErrorInfo errorInfo) {
                    if (this.messageCallback.errorListener != null)
                        this.messageCallback.errorListener.onError(null, 0, 0);
                }
            }
        }
    }

    /**
     * Row views are looked up once per inflated row; the play button is searched inside the audio
     * layout.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        View rowView;
        TextView authorText;
        TextView timeText;
        TextView bodyText;
        ImageView mediaImage;
        View audioLayout;
        View playButton;
        ViewGroup rowLayout;
        ViewGroup bubbleLayout;
        ViewGroup bubbleContent;
        ViewGroup dateHeaderLayout;
        TextView dateText;

        MessageViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            authorText = (TextView) itemView.findViewById(R.id.message_sender);
            timeText = (TextView) itemView.findViewById(R.id.message_time);
            bodyText = (TextView) itemView.findViewById(R.id.message_body);
            mediaImage = (ImageView) itemView.findViewById(R.id.message_media_image);
            audioLayout = itemView.findViewById(R.id.message_audio_layout);
            playButton = audioLayout.findViewById(R.id.message_audio_play);
            rowLayout = (ViewGroup) itemView.findViewById(R.id.message_row_layout);
            bubbleLayout = (ViewGroup) itemView.findViewById(R.id.message_bubble);
            bubbleContent = (ViewGroup) itemView.findViewById(R.id.message_bubble_content);
            dateHeaderLayout = (ViewGroup) itemView.findViewById(R.id.message_date_header);
            dateText = (TextView) itemView.findViewById(R.id.message_date_text);
        }
    }

    /**
     * When the broadcast names this conversation's SID, it cancels the notification with id 2000,
     * since the user is already looking at it. A missing conversation or extra ends in the empty
     * catch.
     */
    class ChannelMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent incoming) {
            try {
                String messageChannelSid = incoming.getStringExtra("channelSidOfMessage");
                if (conversation.getSid().equals(messageChannelSid)) {
                    NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationService.cancel(2000);
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * ========== microphone access == audio recording and playback controls ============
     **/
    private void requestRecordPermission() {
        // The answer arrives in onRequestPermissionsResult with recordPermissionRequestCode.
        try {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    recordPermissionRequestCode);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "on record audio permission");
        }
    }

    /**
     * canRecord follows the first result. The request time is saved whether or not permission was
     * granted, so checkRecordPermission waits a day before asking again.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check if the only required permission has been granted
        if (requestCode == recordPermissionRequestCode) {
            canRecord = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            updateSendButtonBackground();
            new RecentUserStore().savePermissionRequestTime(Calendar.getInstance().getTime(), this);
        }
    }

    /**
     * With permission granted, recording is enabled. Otherwise the user is asked again only when
     * the last request is older than one day: a request yesterday morning allows asking this
     * afternoon, one three hours ago does not.
     */
    private void checkRecordPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Log.d(logTag, "  can record audio");
            canRecord = true;
            updateSendButtonBackground();
        } else {
            boolean askForPermission = false;
            RecentUserStore rus = new RecentUserStore();
            long rememberedTime = rus.readPermissionRequestTime(this);
            Calendar now = Calendar.getInstance();
            long currentTime = now.getTimeInMillis();
            final int offset = -1;
            now.add(Calendar.DAY_OF_MONTH, offset);
            long thresholdTime = now.getTimeInMillis();
            if (rememberedTime < thresholdTime) {
                askForPermission = true;
            }
            if (askForPermission) {
                requestRecordPermission();
            }
        }
    }

    /**
     * State and UI switch first so the preview row appears. MediaRecorder.stop throws when no
     * valid audio was captured, for example right after starting; that recording is deleted. The
     * recorder is released either way.
     */
    private void stopRecording() {
        playerState = RecorderState.STOPPED;
        recordingLayout.setVisibility(View.VISIBLE);
        updateSendButtonBackground();
        try {
            audioRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(logTag, "recording 'stop' call has failed");
            deleteRecording();
        }
        audioRecorder.release();
        audioRecorder = null;
    }

    /**
     * Records AAC in an MPEG-4 container at 16 kHz mono into the fixed recording file, replacing
     * any earlier clip. When prepare fails, the recorder is released and state and icon return to
     * idle.
     */
    private void startRecording() {
        if (playerState != RecorderState.STOPPED) {
            return;
        }
        playerState = RecorderState.RECORDING;
        audioRecorder = new MediaRecorder();
        audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        audioRecorder.setAudioSamplingRate(16 * 1000);
        audioRecorder.setAudioChannels(1);
        audioRecorder.setOutputFile(getRecordingFile().getPath());
        try {
            audioRecorder.prepare();
        } catch (IOException e) {
            Log.e(logTag, "recording 'prepare' call has failed");
            audioRecorder.release();
            audioRecorder = null;
            playerState = RecorderState.STOPPED;
            updateSendButtonBackground();
            return;
        }
        audioRecorder.start();
        updateSendButtonBackground();
    }

    /**
     * Always the same path, so only one pending recording exists at a time.
     */
    private File getRecordingFile() {
        File file = new File(Utils.getDocumentDir(documentDirName, getApplicationContext()), "recording" + audioExtension);
        return file;
    }

    /**
     * Releases without stop(); release also ends playback.
     */
    private void stopPlayer() {
        if (audioPlayer != null) {
            playerState = RecorderState.STOPPED;
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Leaving the screen ends any recording or playback and resets state, then prunes old chat
     * files in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        playerState = RecorderState.STOPPED;
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        scheduleFileCleanup();
    }

    /**
     * A closed screen stops listening, so it no longer marks the conversation's new messages as
     * read.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // conversation is set only once loading or subscribing has run, so a screen closed earlier
        // has no listeners to remove.
        if (conversation != null) {
            conversation.removeAllListeners();
        }
    }

    /**
     * ============ client lifecycle listener =====================
     **/
    private ConversationListener createConversationListener() {
        // A new instance on each call; loadConversation removes all listeners before adding one so
        // only one stays attached.
        return new ConversationEventListener(this);
    }

    /**
     * Client-level events: when the deleted conversation has this screen's SID the screen closes,
     * and a friendly-name update changes the title.
     */
    private ConversationsClientListener createClientListener() {
        return new ConversationsClientListenerBase() {
            @Override
            public void onConversationDeleted(Conversation deletedConversation) {
                Log.d(logTag, " local listener : conversation deleted");
                if (deletedConversation.getSid().equals(conversation.getSid())) {
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            @Override
            public void onConversationUpdated(Conversation updatedConversation, Conversation.UpdateReason updateReason) {
                Log.d(logTag, " local listener : conversation updated");
                if (Conversation.UpdateReason.FRIENDLY_NAME == updateReason) {
                    String newName = updatedConversation.getFriendlyName();
                    setTitle(newName);
                }
            }
        };
    }

    /**
     * Static, with an explicit activity reference. New messages go through loadAuthors on the UI
     * thread, deletions leave the shared list, joins pre-fetch the new user into userCache, and
     * typing events set or clear the toolbar subtitle.
     */
    static class ConversationEventListener implements ConversationListener {
        final ChatRoomChannelActivity activity;

        ConversationEventListener(ChatRoomChannelActivity chatRoomChannelActivity) {
            this.activity = chatRoomChannelActivity;
        }

        /**
         * A single live message takes the same path as a recent batch, so it is appended at the
         * end and moves the read marker.
         */
        private void addMessageOnUi(Message message) {
            ArrayList<Message> arrayList = new ArrayList<Message>(1);
            arrayList.add(message);
            this.activity.loadAuthors(arrayList, false);
        }

        private void fetchParticipantUser(Participant participant) {
            UserIgnoringCallback userIgnoringCallback = new UserIgnoringCallback(this);
            this.activity.fetchUser(participant, userIgnoringCallback);
        }

        private void showTypingParticipant(Participant participant) {
            ParticipantSubtitleCallback participantSubtitleCallback = new ParticipantSubtitleCallback(this);
            this.activity.fetchUser(participant, participantSubtitleCallback);
        }

        public void onMessageAdded(Message message) {
            this.activity.runOnUiThread(() -> {
                this.addMessageOnUi(message);
            });
        }

        public void onMessageUpdated(Message message, Message.UpdateReason updateReason) {
        }

        /**
         * List.remove(Object) finds the row through Message.equals; the whole list is then
         * redrawn.
         */
        public void onMessageDeleted(Message message) {
            this.activity.messages.remove(message);
            this.activity.chatAdapter.notifyDataSetChanged();
        }

        /**
         * Posted so the fetch starts outside the SDK callback; the user lands in userCache through
         * fetchUser.
         */
        public void onParticipantAdded(Participant participant) {
            Handler handler = new Handler();
            handler.post(() -> {
                this.fetchParticipantUser(participant);
            });
        }

        public void onParticipantUpdated(Participant participant, Participant.UpdateReason updateReason) {
        }

        public void onParticipantDeleted(Participant participant) {
        }

        /**
         * Reacts only to typing in the conversation shown on this screen.
         */
        public void onTypingStarted(Conversation conversation, Participant participant) {
            if (this.activity.conversation.getSid().equals(conversation.getSid())) {
                Handler handler = new Handler();
                handler.post(() -> {
                    this.showTypingParticipant(participant);
                });
            }
        }

        public void onTypingEnded(Conversation conversation, Participant participant) {
            if (this.activity.conversation.getSid().equals(conversation.getSid())) {
                this.activity.toolbar.setSubtitle(null);
            }
        }

        public void onSynchronizationChanged(Conversation conversation) {
        }

        /**
         * When the typist's friendly name equals the screen title, as in a one-to-one chat titled
         * after the other person, a plain "typing" subtitle is used; otherwise the subtitle names
         * the typist.
         */
        static class ParticipantSubtitleCallback implements CallbackListener<User> {
            final ConversationEventListener conversationListener;

            ParticipantSubtitleCallback(ConversationEventListener listener) {
                this.conversationListener = listener;
            }

            private void updateSubtitle(User u) {
                try {
                    String conversationAuthor = this.conversationListener.activity.getTitle().toString();
                    if (u.getFriendlyName().equals(conversationAuthor)) {
                        this.conversationListener.activity.toolbar.setSubtitle(R.string.typing_subtitle);
                    } else {
                        this.conversationListener.activity.toolbar.setSubtitle(this.conversationListener.activity.getString(R.string.typing_participant, u.getFriendlyName()));
                    }
                } catch (Exception e) {
                }

            }

            /**
             * Posted to the UI thread because toolbar views must be changed there.
             */
            public void postSubtitleUpdate(User user) {
                this.conversationListener.activity.runOnUiThread(() -> {
                    this.updateSubtitle(user);
                });
            }

            public void onSuccess(User user) {
                this.postSubtitleUpdate(user);
            }

            /**
             * Defers to the interface's default onError.
             */
            public void onError(ErrorInfo errorInfo) {
                CallbackListener.super.onError(errorInfo);
            }
        }

        /**
         * Callback for fetching a participant's user when they join. A successful result is discarded, and
         * errors go to CallbackListener's default onError.
         */
        static class UserIgnoringCallback implements CallbackListener<User> {
            final ConversationEventListener conversationListener;

            UserIgnoringCallback(ConversationEventListener listener) {
                this.conversationListener = listener;
            }

            public void ignoreUser(User user) {
            }

            /**
             * fetchUser has already cached the user before this runs, so nothing is left to do
             * with it.
             */
            public void onSuccess(User user) {
                this.ignoreUser(user);
            }

            public void onError(ErrorInfo errorInfo) {
                CallbackListener.super.onError(errorInfo);
            }
        }
    }

    /**
     * Positive-button handler of the owner's confirmation dialog; it destroys the whole
     * conversation.
     */
    static class DialogClickListener implements DialogInterface.OnClickListener {
        final ChatRoomChannelActivity activity;

        DialogClickListener(ChatRoomChannelActivity chatRoomChannelActivity) {
            this.activity = chatRoomChannelActivity;
        }

        public void onClick(DialogInterface dialog, int n) {
            this.activity.deleteChannel();
        }
    }

    /**
     * Callback for a call that yields a Long. The value is discarded on success, and errors go to
     * CallbackListener's default onError.
     */
    static class LongResultCallback implements CallbackListener<Long> {
        final ChatRoomChannelActivity activity;

        LongResultCallback(ChatRoomChannelActivity chatRoomChannelActivity) {
            this.activity = chatRoomChannelActivity;
        }

        public void handleLongValue(Long l) {
        }

        /**
         * The count returned after setting the read index is not needed here.
         */
        public void onSuccess(Long l) {
            this.handleLongValue(l);
        }

        public void onError(ErrorInfo errorInfo) {
            CallbackListener.super.onError(errorInfo);
        }
    }
}
