/*
 * Runs the main menu for the logged-in user. onCreate builds the menu rows and bottom navigation
 * from the UserAggregation and checks password expiry. Each onStart refreshes today's schedule,
 * unseen memos, surveys and evaluations, and brings up the chat client when the user may chat.
 * Each fetch goes to a fresh single-thread executor, calls exchangeWithServer with a Gson type
 * token, and posts its result through runOnUiThread to a handler that updates views. Lock objects
 * serialize the password, survey and schedule-or-evaluation fetches. Chat setup runs as a token
 * request, then client init, then a registration broadcast whose receiver attaches the
 * conversation listener and refreshes the unread badge.
 */
package net.lanmenex;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import chat.CachedEvaluation;
import app.chat.ChatManager;
import app.chat.MessageType;
import app.chat.RecentUserStore;
import app.chat.SurveyStorage;
import conversation.ChatTokenFetcher;
import conversation.ConversationsClientListenerBase;
import app.ui2.MenuEntry;
import app.ui2.MenuItemType;
import app.ui2.ViewBinder;
import app.memo.view.ScheduleItemBinder;
import app.memo.view.ViewOptions;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.twilio.conversations.CallbackListener;
import com.twilio.conversations.Conversation;
import com.twilio.util.ErrorInfo;

import java.lang.ref.WeakReference;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.BiometricAvailability;
import net.lanmenex.common.LogInfoCallback;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.EmployeeMinInfo;
import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.PwdRule;
import net.lanmenex.common.bean.User;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.bean.memo.MemoEmployeeStatus;
import net.lanmenex.common.bean.survey.SurveyAggregation;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.StoredValuesUtils;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.TokenHolder;
import net.lanmenex.common.util.UserApplicationContext;
import net.lanmenex.common.util.Utils;

public class D23MainMenuActivity extends BaseActivity {

    /**
     * Built from the runtime class, so an instance of a subclass logs under the subclass name.
     */
    private final String                    TAG                            = getClass().getName ();
    /**
     * Progress dialog for chat setup. initChat creates it. It is dismissed by the token handler on
     * failure, by the registration receiver on failure, or by either unread-count callback.
     */
    private       AlertDialog               progressDialog                 = null;
    /**
     * Holds the result of the last successful unseen-memo fetch. loadUnseenMemos resets it to null
     * before each fetch, and showUnseenMessages passes it to the memo screen.
     */
    private       List< MemoEmployeeStatus> unseenMemos                    = null;
    /**
     * Held by both retrieveTodaySchedule and retrieveEvaluationPresence. Those two server calls
     * therefore run one after the other even though each has its own executor thread.
     */
    private final Object                    scheduleLock                   = new Object ();
    /**
     * Held by retrieveSurveys, so overlapping survey loads run one at a time.
     */
    private final Object                    surveyLock                     = new Object ();
    /**
     * Held by retrievePwdExpiration, so overlapping password-expiry loads run one at a time.
     */
    private final Object                    pwdLock                        = new Object ();
    /**
     * Replaced on each chat-enabled onStart. It collects short step markers (shutdown, chatInit,
     * chatInit-fail) and is handed to requiresReconnection.
     */
    private       LogInfoCallback           logCallback                    = null;
    /**
     * Last survey list from the server, written by retrieveSurveys on its worker thread.
     * SurveyStorage reads it to decide whether the banner shows and which survey to open.
     */
    private       List< SurveyAggregation>  surveys;
    /**
     * Time of the last successful survey fetch. Null means no fetch yet or the last one failed,
     * and either case makes refreshSurveyVisibility fetch again.
     */
    private       Date                      surveysFetchedAt;
    private       ViewGroup                 surveyLayout;
    /**
     * Set by addChatBadge when an enabled message row is bound, and null otherwise. When it is
     * null, updateUnseenCount falls back to the bottom-navigation message badge.
     */
    private       TextView                  chatBadgeView;
    private final Object                    chatTokenLock                  = new Object ();
    /**
     * Non-null only from registration in onCreate, which happens for chat users only, until
     * onDestroy unregisters it.
     */
    private       ChatRegistrationReceiver  chatRegistrationReceiver;
    /**
     * True while a chat token request is outstanding. It is tested and set under chatTokenLock and
     * cleared in the token callback, or when the token request throws.
     */
    private final AtomicBoolean             chatTokenInProgress            = new AtomicBoolean (false);

    @Override
    protected int getTitleResId()
    {
        return 0;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.main_menu_activity);

        // The update-prompt check runs first and does not depend on the user aggregation, so it
        // happens even when the user is logged out below.
        checkReminderPrompt (this);

        // The launch counts as a schedule notification only when the extras carry a dataType equal
        // to SCHEDULE_NOTIFICATION's name. Any exception while reading the extras leaves the flag
        // false.
        boolean isScheduleintent = false;
        try {
            Bundle bundle = getIntent ().getExtras ();
            if (bundle != null) {
                String dataType = bundle.getString ("dataType");
                Log.d (TAG, "current  notification  extras - dataType: " + dataType);

                if (MessageType.SCHEDULE_NOTIFICATION.name ().equals (dataType)) {
                    isScheduleintent = true;
                }

            }
        }
        catch (Exception e) {
            Log.e (TAG, "on reminder update");
        }
        rescheduleAlarms (isScheduleintent);

        // Tags crash reports with the current username before any of the network work below
        // starts.
        FirebaseCrashlytics.getInstance ().setUserId (getUsername2 ());
        // May start the password-expiry fetch, which can finish this activity and open the
        // password update screen instead.
        checkReminderSchedule ();
        surveyLayout = findViewById (R.id.d23Main_surveyLabel);
        surveyLayout.setOnClickListener (this::onSurveyBannerClick);

        // The menus cannot be built without a user aggregation, so the user is logged out and
        // onCreate stops before any view depends on it. onStart repeats the same check.
        UserAggregation userAggregation = getUserAggregation ();
        if (userAggregation == null) {
            logoutUser ();
            return;
        }
        setupBottomNav (userAggregation);
        populateMainElements (userAggregation);
        populateAvailabilityElements (userAggregation);

        if (userAggregation.canUseChat ()) {
            // Registered only for chat users, on the application context, and unregistered in
            // onDestroy.
            IntentFilter filter = new IntentFilter ("app.emprez.CHAT_REGISTRATION_COMPLETE");
            chatRegistrationReceiver = new ChatRegistrationReceiver ();
            // From API 33, receivers registered at runtime must declare whether they are exported.
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= 33 /* API.TIRAMISU */) {
                getApplicationContext ().registerReceiver (chatRegistrationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                getApplicationContext ().registerReceiver (chatRegistrationReceiver, filter);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart ();
        // Runs on every start, before the logout check, so the permission prompt can appear even
        // for a user who is about to be logged out.
        requestNotificationPermission ();
        UserAggregation userAggregation = getUserAggregation ();
        if (userAggregation == null) {
            logoutUser ();
            return;
        }

        if (userAggregation.canUseChat ()) {
            // A null manager, or one whose requiresReconnection returns true, triggers a fresh
            // setup. An existing manager is shut down first so that initChat builds a new client.
            // A token failure is only logged here; the screen keeps loading without chat.
            final ChatManager chatManager = ChatManager.getInstance (getApplicationContext (), false);
            logCallback = new LogInfoCallback ();
            if (chatManager == null || chatManager.requiresReconnection (logCallback)) {
                if (chatManager != null) {
                    chatManager.shutdownClient ();
                    logCallback.addInformation ("shutdown\n");
                }
                try {
                    logCallback.addInformation ("chatInit\n");
                    initChat ();
                }
                catch (ServerUnavailableException | SiteNotFoundException e) {
                    Log.e (TAG, "main screen error of chat initialization");
                    logCallback.addInformation ("chatInit-fail\n");
                }
            }
        }

        // The home-tab badge mirrors whether a commitment awaits signature.
        setCommitmentBadge (userAggregation.hasCommitmentToSign ());

        // Each refresh step has its own try block, so an exception in surveys, evaluations or chat
        // info does not skip the steps after it.
        try {
            refreshSurveyVisibility ();
        }
        catch (Exception e) {
            Log.d (TAG, "survey retrieval produced an error : " + e);
        }

        try {
            checkEvaluations (userAggregation);
        }
        catch (Exception e) {
            Log.d (TAG, "evaluation retrieval produced an error : " + e);
        }
        try {
            setupChatInactivityInfo (userAggregation);
        }
        catch (Exception e) {
            Log.d (TAG, "chat inactivity info produced an error : " + e);
        }

        // These calls start their own background work or run quickly, and their results arrive
        // later through runOnUiThread.
        checkEnterpriseTimezone ();
        loadUnseenMemos (userAggregation);
        loadTodaySchedule (userAggregation.getUser ());
        syncPunchBacklog ();

        // Exact-alarm access is checked by SDK level. On API 33 and above,
        // AlarmManager.canScheduleExactAlarms decides. On API 31–32, the SCHEDULE_EXACT_ALARM
        // permission check decides. Both paths end in showExactAlarmPrompt, which throttles how
        // often the dialog appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                final AlarmManager alarmManager = (AlarmManager) getSystemService (Context.ALARM_SERVICE);
                if (!alarmManager.canScheduleExactAlarms ()) {
                    showExactAlarmPrompt ();
                }
            }
            catch (Exception ex) {
                FirebaseCrashlytics.getInstance ().log ("alarm manager verify permission");
                FirebaseCrashlytics.getInstance ().recordException (ex);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Any result other than PERMISSION_GRANTED leads to the prompt, whatever the rationale
            // flag says.
            int res = androidx.core.content.PermissionChecker.checkSelfPermission (getApplicationContext (), Manifest.permission.SCHEDULE_EXACT_ALARM);
            Log.d (TAG, "checking alarm permission : res " + res);
            if (res != PackageManager.PERMISSION_GRANTED) {
                boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.SCHEDULE_EXACT_ALARM);
                if (shouldShowRequestPermissionRationale) {
                    showExactAlarmPrompt ();
                }
                else {
                    showExactAlarmPrompt ();
                }

            }
        }
    }

    /**
     * The synchronized modifier covers only creating the dialog and submitting the task. The
     * network call runs on a new single-thread executor, and shutdown() still lets that one queued
     * task run before the thread exits.
     */
    public synchronized void loadPwdExpiration( String username )
    {
        final AlertDialog dialog = createProgressDialog (R.string.loading_dialog);

        java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor ();
        executor.execute (() -> D23MainMenuActivity.this.retrievePwdExpiration (dialog, username));
        executor.shutdown ();
    }

    public void showUnseenMessages()
    {
        // canShowMessages decides. When it returns false, nothing happens.
        boolean showMessages = canShowMessages ();
        if (showMessages) {
            Log.d (TAG, "in display messages");
            Intent intent = new Intent (getApplicationContext (), MemoMessagesActivity.class);
            try {
                // The cast succeeds only when unseenMemos is an ArrayList or null. Any exception
                // is logged and the memo screen still opens, without the list extra.
                intent.putExtra ("element", (ArrayList< MemoEmployeeStatus>)unseenMemos);
            }
            catch (Exception ex) {
                Log.d (TAG, "while putting unseen message extra", ex);
            }
            startActivity (intent);
        }
    }

    /**
     * Same executor pattern as loadPwdExpiration. The dialog passed along is dismissed from
     * retrieveSurveys once the server answers.
     */
    public synchronized void loadSurveys()
    {
        final AlertDialog dialog = createProgressDialog (R.string.loading_survey_dialog);

        java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor ();
        executor.execute (() -> D23MainMenuActivity.this.retrieveSurveys (dialog));
        executor.shutdown ();

    }


    /**
     * Same executor pattern. retrieveTodaySchedule hands the dialog on to
     * handleTodayScheduleResponse, which dismisses it on the UI thread.
     */
    public synchronized void loadTodaySchedule( User user )
    {
        final AlertDialog dialog = createProgressDialog (R.string.loading_dialog);

        java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor ();
        executor.execute (() -> D23MainMenuActivity.this.retrieveTodaySchedule (user, dialog));
        executor.shutdown ();

    }

    @Override
    public void onDestroy()
    {
        // Unregisters on the application context, the same context used for registration. Clearing
        // the field means a second onDestroy skips the unregister.
        if (chatRegistrationReceiver != null) {
            getApplicationContext ().unregisterReceiver (chatRegistrationReceiver);
            chatRegistrationReceiver = null;
        }
        super.onDestroy ();
    }

    public void rescheduleAlarms( boolean isReminderOn )
    {
        scheduleUpcomingWorker ();
    }

    private void scheduleUpcomingWorker()
    {
        // Reminders count as on when the preference has never been set. When the preference is
        // off, nothing is enqueued or cancelled here.
        boolean reminderEnabled = PreferenceManager.getDefaultSharedPreferences (this).getBoolean (getResources ().getString (R.string.prefs_reminder), true);
        Log.d (TAG, "request of  alarm restart :" + reminderEnabled);
        if (reminderEnabled) {
            // Period is 2 in UpcomingScheduleWorker.TIME_UNIT. REPLACE swaps any work already
            // queued under the same unique name, so repeated calls keep a single periodic
            // schedule.
            WorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder (UpcomingScheduleWorker.class, 2L, UpcomingScheduleWorker.TIME_UNIT);
            WorkManager.getInstance (this).enqueueUniquePeriodicWork ("upcomingReminderWorker", ExistingPeriodicWorkPolicy.REPLACE, (PeriodicWorkRequest) requestBuilder.build ());
        }
    }

    private void openSettings()
    {
        openSettingsActivity ();
    }


    /**
     * Receives the chat registration-complete broadcast. A missing registrationResult extra counts
     * as failure.
     */
    class ChatRegistrationReceiver extends BroadcastReceiver
    {
        private void showRegistrationFailure()
        {
            dismissDialog (progressDialog);
            Toast.makeText (getApplicationContext (), getString (R.string.dialog_error), Toast.LENGTH_SHORT).show ();
        }

        @Override
        public void onReceive( Context context, Intent intent )
        {
            boolean result = intent.getBooleanExtra ("registrationResult", false);
            Log.d (TAG, "chat registration completed with result:" + result);
            if (result) {
                D23MainMenuActivity.this.registerChatListener ();
                D23MainMenuActivity.this.refreshChatCount ();
            }
            else {
                runOnUiThread (this::showRegistrationFailure);
            }
        }
    }

    /**
     * Runs whatever result code the chat screen returns. It re-attaches the conversation delegate
     * and refreshes the unread count, since both may have changed while chat was open.
     */
    private void onChatActivityResult( final ActivityResult activityResult )
    {
        Log.d (TAG, "chat activity for result returned");
        registerChatListener ();
        refreshChatCount ();
    }

    private void setupChatInactivityInfo( UserAggregation userAggregation )
    {
        // The inactive-chat banner shows only when chat is not allowed. Tapping it opens
        // InfoActivity.
        ViewGroup chatDisabledEl = findViewById (R.id.d23Main_chatInactiveLabel);
        if (userAggregation.canUseChat ()) {
            chatDisabledEl.setVisibility (View.GONE);
        }
        else {
            chatDisabledEl.setVisibility (View.VISIBLE);

            chatDisabledEl.setOnClickListener (this::openInactiveChatInfo);
        }
    }

    private void setEvaluationVisibility( boolean isVisible )
    {
        // When the evaluation banner is shown, tapping it opens the evaluation screen. Hiding it
        // leaves any earlier click listener in place but unreachable.
        ViewGroup evaluationCommitment = findViewById (R.id.d23Main_evaluationLabel);
        if (isVisible) {
            evaluationCommitment.setVisibility (View.VISIBLE);

            evaluationCommitment.setOnClickListener (this::onSurveyBadgeClick);
        }
        else {
            evaluationCommitment.setVisibility (View.GONE);
        }
    }

    private void checkReminderPrompt( Context ctx )
    {
        // Throttles the store update check with the date kept in RecentUserStore. With a stored
        // date 2 hours old, 2h + 6h is after now, so the method returns without asking the update
        // service.
        final RecentUserStore store = new RecentUserStore ();
        final Calendar now = Calendar.getInstance ();
        final Date lastPromptDate = store.getUpdateCheckDate (this);
        if (lastPromptDate != null) {
            long nowtime = now.getTimeInMillis ();
            // checked less than 6 hours ago
            if (lastPromptDate.getTime () + 21600000L > nowtime) {
                return;
            }

        }
        // The result arrives asynchronously in the success listener. A failed request leaves no
        // date stored, so the next launch checks again.
        AppUpdateManagerFactory.create (ctx).getAppUpdateInfo ().addOnSuccessListener (state -> handleReminderCheck (store, now, ctx, state));
    }

    private void handleReminderCheck( RecentUserStore store, Calendar now, Context ctx, AppUpdateInfo state )
    {
        // Availability code 1 stores now as the check date, which suppresses checks for the next 6
        // hours. Code 2 shows the prompt only when update type 1 is allowed. Any other code stores
        // nothing.
        if (state.updateAvailability () == 1) {
            store.setUpdateCheckDate (now.getTime (), ctx);
        }
        else if (state.updateAvailability () == 2 && state.isUpdateTypeAllowed (1)) {
            showReminderDialogOnUi (ctx, store, now.getTime ());
        }
    }

    private void showReminderDialogOnUi( final Context ctx, final RecentUserStore store, final Date now )
    {
        // The success listener may fire off the UI thread, so building the dialog is posted to it.
        runOnUiThread (() -> showReminderDialog (ctx, store, now));
    }

    /**
     * Builds a bottom-aligned, undimmed dialog from the prompt_install_reminder layout. Any
     * exception during the build is swallowed, and then no prompt appears.
     */
    private void showReminderDialog( final Context ctx, final RecentUserStore store, final Date now )
    {
        try {
            MaterialAlertDialogBuilder ReminderDialogBuilder = new MaterialAlertDialogBuilder (ctx, R.style.BottomSheetDialog);
            ReminderDialogBuilder.setTitle (R.string.install_reminder);
            LayoutInflater li = getLayoutInflater ();
            View reminderview = li.inflate (R.layout.prompt_install_reminder, null);
            ReminderDialogBuilder.setView (reminderview);
            AlertDialog dialog = ReminderDialogBuilder.create ();

            Window window = dialog.getWindow ();
            WindowManager.LayoutParams wlp = window.getAttributes ();

            wlp.gravity = Gravity.BOTTOM;
            // Clears only the dim flag and keeps every other window flag.
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes (wlp);

            Button yesButton = reminderview.findViewById (R.id.reminder_store_yes_button);
            yesButton.setOnClickListener (v -> openPlayStore (store, now, ctx, v));

            Button maybeButton = reminderview.findViewById (R.id.reminder_store_maybe_button);
            maybeButton.setOnClickListener (v -> snoozeReminder (store, ctx, dialog, v));
            dialog.show ();
        }
        catch (Exception ex) {

        }
    }

    private void snoozeReminder( final RecentUserStore store, final Context ctx, AlertDialog dialog, View v )
    {
        try {
            // Stores now + 18 hours. checkReminderPrompt skips until the stored time + 6 hours, so
            // a snooze silences the prompt for 24 hours in total.
            Calendar nextCheck = Calendar.getInstance ();
            Date now = nextCheck.getTime ();
            // mark next check in 18 hrs
            nextCheck.add (Calendar.MILLISECOND, 64800000);
            Date next = nextCheck.getTime ();
            Log.d (TAG, "now:  " + now);
            Log.d (TAG, "next: " + next);

            store.setUpdateCheckDate (nextCheck.getTime (), ctx);
            dialog.dismiss ();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Stores the prompt time before leaving, so the next launch skips the check for 6 hours.
     */
    private void openPlayStore( final RecentUserStore store, final Date now, final Context ctx, View v )
    {
        store.setUpdateCheckDate (now, ctx);
        try {
            // If no app handles the market scheme, the exception is caught and the store's web
            // page opens instead. An exception from that second startActivity is not caught.
            startActivity (new Intent (Intent.ACTION_VIEW, Uri.parse ("market://details?id=net.lanmenex")));
        }
        catch (Exception anfe) {
            startActivity (new Intent (Intent.ACTION_VIEW,
                    Uri.parse ("https://play.google.com/store/apps/details?id=net.lanmenex")));
        }
    }

    /**
     * Users on the excluded list never get an expiry check. Others are checked when no date is
     * stored for them or the stored date is already past.
     */
    private void checkReminderSchedule()
    {
        final RecentUserStore store = new RecentUserStore ();
        final String username = getUsername2 ();
        if (store.getPwdCheckExcludedUsers (getApplicationContext ()).contains (username)) {
            return;
        }

        Date expDate = store.getPwdCheckDate (username, this);
        if (expDate == null || Utils.isDateInThePast (expDate)) {
            loadPwdExpiration (username);
        }
    }

    /**
     * Applies only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission. Any
     * exception is sent to Crashlytics and onStart continues.
     */
    private void requestNotificationPermission()
    {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String permission = Manifest.permission.POST_NOTIFICATIONS;
                int permissionCheck = ContextCompat.checkSelfPermission (getApplicationContext (), permission);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    Log.d (TAG, "permission granted");
                }
                else {
                    // The callback sends the push token to the server when the user grants the
                    // permission. If the user denies it, registerTokenWithServer does nothing.
                    ActivityResultLauncher< String> permissionLauncher = registerForActivityResult (new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), isGranted -> registerTokenWithServer (isGranted));

                    Log.d (TAG, "timestamp requestPermissions");
                    permissionLauncher.launch (Manifest.permission.POST_NOTIFICATIONS);

                }

            }
        }
        catch (Exception ex) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance ();
            crashlytics.log ("exception in verifyNotificationPermissions");
            crashlytics.recordException (ex);
        }

    }

    /**
     * Registers only when permission is granted and TokenHolder already has a token. A null token
     * is skipped silently.
     */
    private void registerTokenWithServer( Boolean isGranted )
    {
        if (isGranted) {
            TokenHolder tokenHolder = TokenHolder.getInstance ();
            String firebaseToken = tokenHolder.getToken (getApplicationContext ());
            if (firebaseToken != null) {
                Log.d (TAG, " token acquired ");
                tokenHolder.sendRegistrationToServer (firebaseToken, isGranted, getApplicationContext ());
            }

        }
    }

    private void retrievePwdExpiration( AlertDialog pdialog, String username )
    {
        // Request path "getPwdExpiration/" with a READ timeout and no body. The reply is parsed as
        // JSonResult<PwdRule> and handled on the UI thread. An exception is only reported to
        // Crashlytics.
        synchronized (pwdLock) {
            long start = System.currentTimeMillis ();
            Log.d (TAG, "START retrieve pwd expiration");

            final PwdRuleType pwdRule = new PwdRuleType (this);
            StringBuilder urlBuffer = new StringBuilder ();
            urlBuffer.append ("getPwdExpiration").append ("/");

            Log.d (TAG, "pwd for " + urlBuffer.toString ());

            try {

                final ServerResponseJson ret = exchangeWithServer (ConnectionParam.TimeoutType.READ, urlBuffer.toString (), pwdRule, null);
                runOnUiThread (() -> handlePwdExpirationResponse (pdialog, ret, username));
            }
            catch (Exception ex) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance ();
                crashlytics.log ("exception in retrievePwdExpiration");
                crashlytics.recordException (ex);

            }
            finally {
                Log.d (TAG, "STOPPING retrieve pwd rule complete time :" + ((System.currentTimeMillis () - start) / 1000L) + "sec");

            }
        }
    }

    /**
     * Flow: an expired rule sends the user to PwdUpdateActivity with the rule and an expiration
     * flag, and this activity finishes so Back does not return to the menu. A rule that is not
     * expired, or has no date, stores now as this user's check date. Non-200 or unsuccessful
     * replies change nothing.
     */
    private void handlePwdExpirationResponse( AlertDialog pdialog, ServerResponseJson ret, String username )
    {

        dismissDialog (pdialog);
        if (ret != null) {
            if (ret.getHttpCode () == 200) {
                if (ret.isSuccess ()) {
                    JSonResult jSonResult = (JSonResult) ret.getPayLoad ();
                    PwdRule rule = (PwdRule)jSonResult.getData ();
                    if (!isFinishing ()) {
                        Date expdate = null;
                        if (rule != null) {
                            expdate = rule.getExpirationDate ();
                        }
                        if (expdate != null && Utils.isDateInThePast (expdate)) {
                            Log.i (TAG, "password reset is required");

                            Intent intent2 = new Intent (getApplicationContext (), PwdUpdateActivity.class);
                            intent2.putExtra ("element", rule);
                            intent2.putExtra ("expiration_event", true);
                            startActivity (intent2);
                            if (!isFinishing ()) {
                                finish ();
                            }
                        }
                        else {
                            RecentUserStore store = new RecentUserStore ();
                            store.setPwdCheckDate (username, new Date (), this);
                        }
                    }
                }
            }
        }
    }

    private void retrieveSurveys( AlertDialog pdialog )
    {
        // Request path "getEmployeeSurveysOnDevice/". The dialog is dismissed as soon as the
        // server answers, before the reply is examined.
        synchronized (surveyLock) {
            Log.d (TAG, "START retrieveSurveys");
            long start = System.currentTimeMillis ();
            try {
                final SurveyListType surveyRule = new SurveyListType (this);
                StringBuilder urlBuffer = new StringBuilder ();
                urlBuffer.append ("getEmployeeSurveysOnDevice").append ("/");
                Log.d (TAG, "surveys for " + urlBuffer.toString ());

                final ServerResponseJson ret = exchangeWithServer (ConnectionParam.TimeoutType.READ, urlBuffer.toString (), surveyRule, null);

                runOnUiThread (() -> dismissProgress (pdialog));
                // On success, both surveys and the fetch time are set on this worker thread, and
                // only the banner visibility is posted to the UI thread. Any failed reply clears
                // the fetch time, so the next onStart fetches again.
                if (ret != null && ret.getHttpCode () == 200 && ret.isSuccess ()) {
                    JSonResult jSonResult = (JSonResult) ret.getPayLoad ();
                    surveys = (List< SurveyAggregation>)jSonResult.getData ();
                    surveysFetchedAt = new Date ();
                    SurveyStorage storage = new SurveyStorage ();
                    boolean areSurveysPendingFlag = storage.hasPendingSurveys (surveys, getUsername2 (), this);
                    runOnUiThread (() -> setSurveyVisibility (areSurveysPendingFlag));
                }
                else {
                    surveysFetchedAt = null;
                }

            }
            catch (Exception ex) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance ();
                crashlytics.log ("exception in retrieveSurveys");
                crashlytics.recordException (ex);

            }

            finally {
                Log.d (TAG, "STOPPING retrieveSurveys complete time :" + ((System.currentTimeMillis () - start) / 1000L) + "sec");

            }
        }
    }

    private void dismissProgress( AlertDialog pdialog )
    {
        dismissDialog (pdialog);
    }

    /**
     * Does nothing once the activity is finishing, so a late reply does not touch a closing
     * screen.
     */
    private void setSurveyVisibility( boolean b )
    {
        if (!isFinishing ()) {
            if (b) {
                surveyLayout.setVisibility (View.VISIBLE);
            }
            else {
                surveyLayout.setVisibility (View.GONE);
            }
        }
    }

    private void retrieveTodaySchedule( User user, AlertDialog pdialog )
    {
        // Request path "listSchedule/<start>/<end>/", covering yesterday through tomorrow. The
        // employee code travels in the request body.
        synchronized (scheduleLock) {
            Log.d (TAG, "START retrieveTodaySchedule: getting today schedule");
            long start = System.currentTimeMillis ();

            final ScheduleListType scheduleRule = new ScheduleListType (this);
            StringBuilder urlBuffer = new StringBuilder ();
            urlBuffer.append ("listSchedule").append ("/");
            appendDateRange (urlBuffer);

            Log.d (TAG, "schedule for " + urlBuffer.toString ());
            try {

                final ServerResponseJson ret = exchangeWithServer (ConnectionParam.TimeoutType.READ, urlBuffer.toString (), scheduleRule, new EmployeeMinInfo (user.getEmployeeCode ()));
                runOnUiThread (() -> handleTodayScheduleResponse (pdialog, ret, user, start));
            }
            catch (Exception ex) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance ();
                crashlytics.log ("exception in retrieveTodaySchedule");
                crashlytics.recordException (ex);

            }
        }
    }

    /**
     * Builds a three-day window around now: start is now minus one day and end is now plus one
     * day, both in the default zone. Each is written as the year followed by the Utils month and
     * day digits, and each is followed by '/'. A null buffer is ignored.
     */
    private void appendDateRange( StringBuilder urlBuffer )
    {
        if (urlBuffer == null) {
            return;
        }
        Calendar now = Calendar.getInstance (Locale.getDefault ());
        Calendar startt = Calendar.getInstance (now.getTimeZone ());
        startt.setTime (now.getTime ());
        startt.add (Calendar.DAY_OF_YEAR, -1);

        Calendar endt = Calendar.getInstance (now.getTimeZone ());
        endt.setTime (now.getTime ());
        endt.add (Calendar.DAY_OF_YEAR, 1);

        urlBuffer.append (startt.get (Calendar.YEAR));
        urlBuffer.append (Utils.monthNumberServerFormat (startt));
        urlBuffer.append (Utils.dayNumberServerFormat (startt));

        urlBuffer.append ("/");
        urlBuffer.append (endt.get (Calendar.YEAR));
        urlBuffer.append (Utils.monthNumberServerFormat (endt));
        urlBuffer.append (Utils.dayNumberServerFormat (endt));
        urlBuffer.append ("/");

    }

    /**
     * A successful reply shows the list. Any other reply shows a toast and the empty state. The
     * elapsed time in the final log is measured from when the worker started.
     */
    private void handleTodayScheduleResponse( AlertDialog pdialog, ServerResponseJson ret, User user, long start )
    {
        dismissDialog (pdialog);
        try {
            getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (ret != null && ret.getHttpCode () == 200 && ret.isSuccess ()) {
                JSonResult jSonResult = (JSonResult) ret.getPayLoad ();
                List< MobileSchedule> todaySchedules = (List< MobileSchedule>)jSonResult.getData ();

                postTodaySchedule (todaySchedules, user);
            }
            else {
                Toast.makeText (getApplicationContext (), R.string.schedule_not_found, Toast.LENGTH_LONG).show ();
                postTodaySchedule (null, user);
            }
        }
        finally {
            Log.d (TAG, "STOPPING retrieveTodaySchedule complete time :" + ((System.currentTimeMillis () - start) / 1000L) + "sec");
        }
    }

    private void postTodaySchedule( List todaySchedules, User user )
    {
        // The Handler is created on the UI thread, because this runs inside runOnUiThread. Display
        // is therefore deferred to a later pass of the main looper.
        new Handler ().post (() -> showTodaySchedule (todaySchedules, user));
    }

    private void loadUnseenMemos( UserAggregation userAggregation )
    {
        // Clears the badge and the cached list before fetching, so a failed fetch leaves the count
        // at zero. The screen stays on until the reply handler clears the flag.
        updateUnseenCount (0, userAggregation);
        unseenMemos = null;
        final AlertDialog dialog = createProgressDialog (R.string.loading_memo_dialog);
        final WeakReference< Activity> activityRef = new WeakReference<> (this);
        activityRef.get ().getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor ();
        executor.execute (() -> D23MainMenuActivity.this.retrieveUnseenMemoCount (dialog, activityRef, userAggregation));
        executor.shutdown ();
    }

    private void retrieveUnseenMemoCount( AlertDialog pdialog, WeakReference< Activity> activityRef, UserAggregation userAggregation )
    {
        try {
            Log.d (TAG, "START retrieveUnseenMemoCount: getting unseen memos");
            long start = System.currentTimeMillis ();

            final MemoStatusListType memoRule = new MemoStatusListType (this);
            // Request path "getUnseenMemosInfo" with no trailing slash and no body. The reply is
            // parsed as a list of MemoEmployeeStatus.
            StringBuilder urlBuffer = new StringBuilder ("getUnseenMemosInfo");

            final ServerResponseJson ret = exchangeWithServer (ConnectionParam.TimeoutType.READ, urlBuffer.toString (), memoRule, null);
            runOnUiThread (() -> handleUnseenMemoResponse (pdialog, activityRef, ret, userAggregation, start));
        }
        catch (Exception ex) {
            Log.e (TAG, "on memo count" + ex);
        }
    }

    private void handleUnseenMemoResponse( AlertDialog pdialog, WeakReference< Activity> activityRef, ServerResponseJson ret, UserAggregation userAggregation, long start )
    {
        try {
            dismissDialog (pdialog);
            activityRef.get ().getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Only a successful reply updates the list and badge. A null list counts as zero.
            if (ret != null && ret.getHttpCode () == 200 && ret.isSuccess ()) {
                JSonResult jSonResult = (JSonResult) ret.getPayLoad ();
                List< MemoEmployeeStatus> memos = (List< MemoEmployeeStatus>)jSonResult.getData ();
                unseenMemos = memos;
                updateUnseenCount (memos == null ? 0 : memos.size (), userAggregation);
            }
        }
        finally {
            Log.d (TAG, "STOPPING retrieveUnseenMemoCount complete time :" + ((System.currentTimeMillis () - start) / 1000L) + "sec");
        }
    }

    /**
     * If messages are shown, chat is allowed and the row badge exists, it shows the count as text,
     * e.g. 3 → "3" visible, 0 → hidden. If messages are shown without that badge, the
     * bottom-navigation message badge is toggled instead. If messages are hidden, only the row
     * badge is hidden.
     */
    private void updateUnseenCount( int count, UserAggregation userAggregation )
    {
        if (userAggregation.isShowMessages ()) {
            if (userAggregation.canUseChat ()) {
                TextView badgeView = chatBadgeView;
                if (badgeView != null) {
                    if (count < 1) {
                        badgeView.setVisibility (View.GONE);
                        return;
                    }
                    badgeView.setText ("" + count);
                    chatBadgeView.setVisibility (View.VISIBLE);
                    return;
                }
            }
            NavigationBarView bottomNavigation = findViewById (R.id.bottomNavigation);
            BadgeDrawable badge = bottomNavigation.getOrCreateBadge (R.id.bottom_nav_message);
            if (count < 1) {
                badge.setVisible (false);
            }
            else {
                badge.setVisible (true);
            }
        }
        else {
            View badgeView = chatBadgeView;
            if (badgeView != null) {
                badgeView.setVisibility (View.GONE);
            }
        }
    }

    private void refreshSurveyVisibility()
    {
        // Hidden first, so the banner stays hidden while a fetch runs. Utils.isTimeInThePast with
        // -2 decides whether the cached list is stale. Otherwise visibility is recomputed from the
        // cached surveys without a server call.
        surveyLayout.setVisibility (View.GONE);
        if (surveysFetchedAt == null || Utils.isTimeInThePast (surveysFetchedAt, -2)) {
            loadSurveys ();
        }
        else {
            SurveyStorage storage = new SurveyStorage ();
            boolean areSurveysPendingFlag = storage.hasPendingSurveys (surveys, getUsername2 (), this);
            if (!isFinishing ()) {
                if (areSurveysPendingFlag) {
                    surveyLayout.setVisibility (View.VISIBLE);
                }
                else {
                    surveyLayout.setVisibility (View.GONE);
                }
            }

        }
    }

    /**
     * Picks one shift to show. Leave-type entries, entries missing a start or end, and entries
     * already ended are skipped. The first in-progress entry wins at once; otherwise the earliest
     * upcoming start is kept. Example at 10:00: 08:00–09:00 is skipped, and 13:00–17:00 and
     * 11:00–12:00 give 11:00. An entry 09:30–11:00 anywhere in the list would win and stop the
     * loop.
     */
    private void showTodaySchedule( List todaySchedules, User user )
    {
        final View todayLayout = findViewById (R.id.d23Main_todayLabel);
        final View emptyLayout = findViewById (R.id.d23Main_emptyTodayLayout);
        if (todaySchedules == null || todaySchedules.isEmpty ()) {
            emptyLayout.setVisibility (View.VISIBLE);
            todayLayout.setVisibility (View.GONE);
            return;
        }

        Calendar today = Calendar.getInstance (Locale.getDefault ());
        Date now = today.getTime ();
        MobileSchedule toDisplay = null;
        boolean oneNotStarted = false;
        for (Iterator it = todaySchedules.iterator (); it.hasNext (); ) {
            MobileSchedule schedule = (MobileSchedule)it.next ();
            // check element to display
            if (schedule.getScheduleType () == HoraireType.VACANCE ||
                    schedule.getScheduleType () == HoraireType.FERIE ||
                    schedule.getScheduleType () == HoraireType.BANK_TYPE ||
                    schedule.getScheduleType () == HoraireType.CONGE_AVEC_SOLDE ||
                    schedule.getScheduleType () == HoraireType.CONGE_SANS_SOLDE) {
                continue;
            }
            if (schedule.getStartDate () == null || schedule.getEndDate () == null) {
                continue;
            }
            // An end equal to now counts as ended.
            if (!schedule.getEndDate ().after (now)) {
                continue;
            }

            if (schedule.getStartDate ().before (now)) {
                toDisplay = schedule;
                oneNotStarted = true;
                break;
            }
            else {
                if (toDisplay == null) {
                    toDisplay = schedule;
                }
                else if (schedule.getStartDate ().before (toDisplay.getStartDate ())) {
                    toDisplay = schedule;
                }
            }
        }
        // Every entry was filtered out, so the empty state shows just as for an empty list.
        if (toDisplay == null) {
            emptyLayout.setVisibility (View.VISIBLE);
            todayLayout.setVisibility (View.GONE);
            return;
        }
        else {
            emptyLayout.setVisibility (View.GONE);
            todayLayout.setVisibility (View.VISIBLE);
        }
        ViewOptions viewOptions = null;
        String headerText = null;
        // The in-progress case uses the immediate_next header and ViewOptions(false, true, false).
        // The upcoming case uses last_extras and ViewOptions(true, true, false).
        if (oneNotStarted) {
            viewOptions = new ViewOptions (false, true, false);
            headerText = getString (R.string.immediate_next);
        }
        else {
            viewOptions = new ViewOptions (true, true, false);
            headerText = getString (R.string.last_extras);
        }
        // Times are bound in the device's default zone, not the enterprise zone.
        ScheduleItemBinder scheduleBinder = new ScheduleItemBinder (this, today.getTimeZone (), user, viewOptions);

        scheduleBinder.bind (todayLayout, toDisplay);
        final MobileSchedule toDisplayFinal = toDisplay;
        todayLayout.setOnClickListener (v -> openScheduleDetails (toDisplayFinal, v));

        TextView headerElement = todayLayout.findViewById (R.id.scheduleHeader);
        headerElement.setText (headerText);
        headerElement.setVisibility (View.VISIBLE);
    }

    private void openScheduleDetails( MobileSchedule element, View view )
    {
        Intent intent = new Intent (getApplicationContext (), ScheduleDetailsActivity.class);
        intent.putExtra ("element", element);
        startActivity (intent);
    }

    /**
     * Adapter used by both menu builders. Each element it receives is cast to MenuEntry.
     */
    private ViewBinder createElementListener()
    {
        return (view, element) ->
        {
            MenuEntry entry = (MenuEntry)element;
            bindElementView (view, entry);

        };
    }

    private void bindElementView( View el, MenuEntry element )
    {
        // Each row is inflated from the same layout, so a generated id keeps the row ids distinct
        // within the screen.
        el.setId (View.generateViewId ());
        ImageView icon = el.findViewById (R.id.d23element_icon);
        icon.setImageDrawable (ResourcesCompat.getDrawable (getResources (), element.getIconId (), getTheme ()));

        TextView text = el.findViewById (R.id.elementText);
        text.setText (element.getTitleId ());
        // Entries created as not visible get the disabled background and no click listener. Only
        // an enabled message entry receives the chat badge.
        if (!element.isVisible ()) {
            ViewGroup contentLayout = el.findViewById (R.id.element_content_layout);
            Drawable disableBackground = getDrawable (R.drawable.generic_selector_disabled);
            contentLayout.setBackground (disableBackground);
        }
        else {
            if (element.getType () == MenuItemType.MessageElement) {
                addChatBadge (el);
            }
            el.setOnClickListener (v -> openElement (element, v));
        }
        // The indent is applied only when the dimension is positive and the container's layout
        // params are LinearLayout or RelativeLayout ones. Other params are left unchanged.
        if (element.isIndented ()) {
            int marginsize = (int)getResources ().getDimension (R.dimen.mainmenu_submenu_indent);
            if (marginsize > 0) {
                View elContainer = el.findViewById (R.id.element_content_layout);
                ViewGroup.LayoutParams oldLayoutParams = elContainer.getLayoutParams ();
                if (oldLayoutParams instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams newLayoutParams = (LinearLayout.LayoutParams)oldLayoutParams;
                    newLayoutParams.setMarginStart (marginsize);
                    elContainer.setLayoutParams (newLayoutParams);
                }
                else if (oldLayoutParams instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams newLayoutParams = (RelativeLayout.LayoutParams)oldLayoutParams;
                    newLayoutParams.setMarginStart (marginsize);
                    elContainer.setLayoutParams (newLayoutParams);
                }
            }
        }
    }

    /**
     * Inflates a fresh badge into the row's special container and stores it in chatBadgeView. If
     * more than one enabled message row were bound, only the last badge would be kept.
     */
    private int addChatBadge( View view )
    {
        ViewGroup container = view.findViewById (R.id.element_content_layout_special);
        LayoutInflater layoutInflater = getLayoutInflater ();
        chatBadgeView = (TextView)layoutInflater.inflate (R.layout.specific_button_element, null);
        container.addView (chatBadgeView);
        return chatBadgeView.getId ();
    }

    private void setupBottomNav( UserAggregation userAggregation )
    {
        NavigationBarView bottomNavigation = findViewById (R.id.bottomNavigation);
        bottomNavigation.setOnItemSelectedListener (
                item ->
                        onBottomNavItemSelected (userAggregation, item));
    }

    /**
     * Always returns true, so the tapped item shows as selected. Home and Schedule start their
     * screens. Message opens chat when it is allowed, otherwise the memo list when messages are
     * shown, otherwise disables the item. More shows the popup menu.
     */
    private boolean onBottomNavItemSelected( UserAggregation userAggregation, final MenuItem menuItem )
    {
        menuItem.setChecked (true);
        Class< ? > activityClass = null;
        int id = menuItem.getItemId ();
        if (id == R.id.bottom_nav_home) {
            activityClass = HomeMenuActivity.class;
        }
        else if (id == R.id.bottom_nav_schedule) {
            activityClass = ScheduleActivity.class;
        }
        else if (id == R.id.bottom_nav_message) {
            if (userAggregation == null) {
                menuItem.setEnabled (false);
            }
            else if (userAggregation.canUseChat ()) {
                openChat ();
            }
            else if (!userAggregation.canUseChat () && userAggregation.isShowMessages ()) {
                showUnseenMessages ();
            }
            else {
                menuItem.setEnabled (false);
            }

        }
        else if (id == R.id.bottom_nav_more) {
            showPopupMenu (id);

        }

        if (activityClass != null) {
            Intent intent = new Intent (getApplicationContext (), activityClass);
            startActivity (intent);
        }
        return true;
    }

    private void showPopupMenu( int menuId )
    {
        // The popup is anchored to the view whose id matches the More item id.
        PopupMenu popup = new PopupMenu (this, findViewById (menuId));
        popup.getMenuInflater ().inflate (R.menu.navbar_more_menu, popup.getMenu ());
        popup.setOnMenuItemClickListener (item -> onPopupMenuItemSelected (item));
        popup.show ();
    }

    /**
     * Returns false for ids not handled here, so the popup framework may pass them on. The home id
     * is consumed without action.
     */
    private boolean onPopupMenuItemSelected( MenuItem item )
    {
        Log.d (TAG, " menu selection");
        int itemId = item.getItemId ();
        if (itemId == android.R.id.home) {
            return true;
        }
        else if (itemId == R.id.navbar_more_menu_support) {
            contactSupport ();
            return true;
        }
        else if (itemId == R.id.navbar_more_menu_delete_account) {
            confirmAccountDeletion ();
            return true;
        }
        else if (itemId == R.id.navbar_more_menu_logout) {
            logoutUser ();
            return true;
        }
        else if (itemId == R.id.navbar_more_menu_settings) {
            openSettings ();
            return true;
        }
        return false;
    }

    private void contactSupport()
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (this);
        builder.setTitle (R.string.support_dialog_title).setMessage (getResources ().getString (R.string.support_dialog_msg));
        final AlertDialog dialog = builder.create ();
        dialog.setButton (AlertDialog.BUTTON_POSITIVE, getResources ().getString (R.string.support_dialog_open_mail), new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick( DialogInterface dialogInterface, int which )
            {
                // Addressed through ACTION_SENDTO with a mailto URI, so only mail apps match. The
                // body holds the description, the username and the app version. If building the
                // body throws, the mail goes out without a body. If no app can take the chooser, a
                // toast appears.
                String supportEmail = UserApplicationContext.getSupportEmail (getUsername2 (), getApplicationContext ());
                String[] recipients = {supportEmail};

                Intent intent = new Intent (Intent.ACTION_SENDTO);
                intent.setData (Uri.parse ("mailto:"));
                intent.putExtra (Intent.EXTRA_EMAIL, recipients);
                intent.putExtra (Intent.EXTRA_SUBJECT, "");
                try {
                    StringBuilder desc = new StringBuilder ();
                    desc.append (getResources ().getString (R.string.contact_support_description)).append ("\n");
                    desc.append (getUsername2 ()).append ("\n");
                    desc.append ("Version: ").append (new StoredValuesUtils ().getCurrentAppVersion (getApplicationContext ())).append ("\n");
                    intent.putExtra (Intent.EXTRA_TEXT, desc.toString ());
                }
                catch (Exception ex) {
                }
                try {
                    Intent chooser = Intent.createChooser (intent, getResources ().getString (R.string.action_contact_support));
                    startActivity (chooser);
                }
                catch (Exception e) {
                    Toast.makeText (getApplicationContext (), getResources ().getString (R.string.error_no_available_application), Toast.LENGTH_SHORT).show ();
                }
            }

        });
        dialog.setButton (AlertDialog.BUTTON_NEGATIVE, getResources ().getString (R.string.dialog_cancel), new DialogInterface.OnClickListener ()
        {
            @Override
            public void onClick( DialogInterface dialogInterface, int which )
            {
                dialog.dismiss ();
            }

        });
        dialog.show ();

    }

    /**
     * The positive button starts deletion on a background thread. The negative button only
     * dismisses the dialog.
     */
    private void confirmAccountDeletion()
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (this);
        builder.setTitle (R.string.account_delete_alert_title).setMessage (getResources ().getString (R.string.delete_account_msg));
        final AlertDialog dialog = builder.create ();
        dialog.setButton (AlertDialog.BUTTON_POSITIVE, getResources ().getString (R.string.yes), (ddialog, which) -> onDeleteAccountConfirmed (ddialog, which));
        dialog.setButton (AlertDialog.BUTTON_NEGATIVE, getResources ().getString (R.string.dialog_cancel), (ddialog, which) -> dismissDeleteDialog (dialog, ddialog, which));
        dialog.show ();
    }

    /**
     * Dismisses the captured dialog rather than the interface passed in, though both refer to the
     * same dialog.
     */
    private static void dismissDeleteDialog( AlertDialog dialog, DialogInterface ddialog, int which )
    {
        dialog.dismiss ();
    }

    private void onDeleteAccountConfirmed( DialogInterface dialog, int which )
    {
        Log.d (TAG, "preparing to delete the account");
        java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor ();
        executor.execute (() -> D23MainMenuActivity.this.deleteAppAccount ());
        executor.shutdown ();

    }

    /**
     * The fixed test account never reaches the server and gets an explanatory dialog instead.
     * Other users send their UserInfo to "deleteAppAccount/" with a WRITE timeout. Only a
     * successful 200 reply logs out; every other outcome is silent.
     */
    private void deleteAppAccount()
    {
        final UserInfo userInfo = getUserInfo ();
        StringResultType resType = new StringResultType (D23MainMenuActivity.this);
        if ("playtester1".equals (userInfo.getUsername ())) {
            runOnUiThread (() -> showTestAccountDeletionDisabled ());
            return;
        }
        final StringBuilder requestTail = new StringBuilder ();
        requestTail.append ("deleteAppAccount").append ("/");
        final ServerResponseJson ret = exchangeWithServer (ConnectionParam.TimeoutType.WRITE, requestTail.toString (), resType, userInfo);
        if (ret != null) {
            if (ret.getHttpCode () == 200) {
                if (ret.isSuccess ()) {
                    Log.i (TAG, "Delete account");
                    runOnUiThread (() -> D23MainMenuActivity.this.onAccountDeleted ());

                }
            }
        }

    }

    private void onAccountDeleted()
    {
        logoutUser ();
    }

    private void showTestAccountDeletionDisabled()
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (this);
        builder.setTitle ("Google Play test account").setMessage ("Deletion is disabled");
        AlertDialog dialog = builder.create ();
        dialog.setButton (AlertDialog.BUTTON_POSITIVE, getResources ().getString (R.string.dialog_ok), (ddialog, which) -> ignoreDialog (ddialog, which));
        dialog.show ();
    }

    /**
     * Not cancelable by back or an outside tap. Cancel closes it, and the OK button appears only
     * when a handler is given.
     */
    private void showAlertDialog( String title, String message, DialogInterface.OnClickListener handler )
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder (this);
        builder.setTitle (title).setMessage (message).setNegativeButton (android.R.string.cancel, (ddialog, which) -> cancelDialog (ddialog, which)).setCancelable (false);

        if (handler != null) {
            builder.setPositiveButton (R.string.button_ok, handler);
        }
        AlertDialog dialog = builder.create ();
        dialog.show ();
    }

    private static void ignoreDialog( DialogInterface ddialog, int which )
    {
        // NO OP
    }

    /**
     * Registers a result callback each time it is called and passes two extras to
     * SettingsActivity. BIOMETRICS_ENABLED is true unless the user is on the biometry-excluded
     * list. BIOMETRICS_AVAILABLE is AVAILABLE when the device can authenticate, or has hardware
     * with nothing enrolled, and NOT_AVAILABLE otherwise, including after an exception.
     */
    public void openSettingsActivity()
    {
        ActivityResultRegistry registry = getActivityResultRegistry ();
        final RecentUserStore store = new RecentUserStore ();
        final UserInfo userInfo = getUserInfo ();
        ActivityResultLauncher< Intent> resultLauncher
                = registry.register ("ACTIVITY_SETTINGS_COMPLETE_REQUEST_CODE", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                (result) -> onSettingsResult (store, userInfo, result));

        boolean enableAvailable = false;
        boolean isFprAvailable = false;
        try {
            Set< String> allUsers = store.getBiometryExcludedUsers (getApplicationContext ());
            if (!allUsers.contains (userInfo.getUsername ())) {
                enableAvailable = true;
            }

            BiometricManager biometricManager = BiometricManager.from (this);
            switch (biometricManager.canAuthenticate (BIOMETRIC_STRONG | DEVICE_CREDENTIAL)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d (TAG, "App can authenticate using biometrics.");
                isFprAvailable = true;
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e (TAG, "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e (TAG, "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                isFprAvailable = true;
                break;
            default:
                break;
            }
        }
        catch (Exception ex) {
            Log.e (TAG, "BiometricManager call produces exception:" + ex.toString ());
        }

        final BiometricAvailability availability = isFprAvailable ? BiometricAvailability.AVAILABLE : BiometricAvailability.NOT_AVAILABLE;

        Intent intent = new Intent (getApplicationContext (), SettingsActivity.class);
        intent.putExtra ("BIOMETRICS_ENABLED", enableAvailable);
        intent.putExtra ("BIOMETRICS_AVAILABLE", availability);
        resultLauncher.launch (intent);

    }

    /**
     * Reads the finger-auth preference after settings close. When it is on, the user is saved,
     * listed and marked enabled in RecentUserStore; when it is off, all three records are removed
     * or disabled. The reminder worker is then rescheduled so a changed reminder preference takes
     * effect. Each part logs its own failure and does not stop the other.
     */
    private void onSettingsResult( final RecentUserStore store, final UserInfo userInfo, final ActivityResult result )
    {
        try {

            Log.d (TAG, "onActivityResult settings:");
            final String key = getResources ().getString (R.string.prefs_finger_auth);
            final boolean biometryEnabled = PreferenceManager.getDefaultSharedPreferences (this).getBoolean (key, false);
            if (biometryEnabled) {
                store.saveBiometricUser (userInfo, getApplicationContext ());
                store.addBiometricUsername (userInfo.getUsername (), getApplicationContext ());
                store.markBiometryEnabled (userInfo.getUsername (), getApplicationContext ());
            }
            else {
                store.removeBiometricUsername (userInfo.getUsername (), getApplicationContext ());
                store.markBiometryDisabled (userInfo.getUsername (), getApplicationContext ());
                store.removeBiometricUser (userInfo.getUsername (), getApplicationContext ());
            }
        }
        catch (Exception ex) {
            Log.e (TAG, " on settings result : update on biometry pref produced an error " + ex.toString ());
        }
        try {
            rescheduleAlarms (true);
        }
        catch (Exception ex) {
            Log.e (TAG, " on settings result : schedule Reminder produced an error " + ex.toString ());
        }
    }

    private void openChat()
    {
        final UserAggregation userAggregation = getUserAggregation ();
        // Chat opens only when the aggregation allows it. The result callback re-attaches the
        // listener and refreshes the unread count.
        if (userAggregation.canUseChat ()) {
            ActivityResultRegistry registry = getActivityResultRegistry ();
            ActivityResultLauncher< Intent> resultLauncher
                    = registry.register ("ACTIVITY_CHAT_REQUEST_CODE", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                    (result) -> onChatActivityResult (result));

            Intent intent = new Intent (getApplicationContext (), ChatRoomActivity.class);
            resultLauncher.launch (intent);
        }
    }

    private void openInactiveChatInfo( View view )
    {
        ActivityResultRegistry activityRegistry = getActivityResultRegistry ();
        // The result is ignored, since the info screen changes nothing this activity displays.
        ActivityResultLauncher< Intent> chatLauncher
                = activityRegistry.register ("ACTIVITY_INACTIVE_CHAT_REQUEST_CODE", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), D23MainMenuActivity::ignoreResult);

        Intent activityIntent = new Intent (getApplicationContext (), InfoActivity.class);
        chatLauncher.launch (activityIntent);
    }

    private static void ignoreResult( final ActivityResult result )
    {
        // NO OP
    }

    private void setCommitmentBadge( boolean isVisible )
    {
        NavigationBarView bottomNavigation = findViewById (R.id.bottomNavigation);
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge (R.id.bottom_nav_home);
        badge.setVisible (isVisible);
    }

    private void populateMainElements( UserAggregation userAggregation )
    {
        // Enabled entries keep insertion order in the LinkedHashSet. Disabled entries, collected
        // in a HashSet with no defined order, are appended after them. Punch falls back to
        // PunchOldVersionActivity below API 23. The message entry exists only for chat users, and
        // it is enabled only when messages are also shown.
        Set< MenuEntry> activeElements = new LinkedHashSet<> ();
        Set< MenuEntry> inactiveElements = new HashSet<> ();
        if (userAggregation.canUsePunch ()) {
            Class< ? > target = PunchTaskActivity.class;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                target = PunchOldVersionActivity.class;
            }

            activeElements.add (MenuEntry.create (MenuItemType.PunchElement, true).setTarget (target));
        }
        else {
            // DISABLED - no punch element
            inactiveElements.add (MenuEntry.create (MenuItemType.PunchElement, false).setTarget (PunchTaskActivity.class));
        }

        if (userAggregation.isShowMessages () && userAggregation.canUseChat ()) {
            activeElements.add (MenuEntry.create (MenuItemType.MessageElement, true).setTarget (MemoMessagesActivity.class));
        }
        else if (!userAggregation.isShowMessages () && userAggregation.canUseChat ()) {
            inactiveElements.add (MenuEntry.create (MenuItemType.MessageElement, false).setTarget (MemoMessagesActivity.class));
        }

        if (userAggregation.canViewTimesheets ()) {
            activeElements.add (MenuEntry.create (MenuItemType.TimesheetElement, true).setTarget (TimesheetListActivity.class));
        }
        else {
            // DISABLED - no timesheet element
            inactiveElements.add (MenuEntry.create (MenuItemType.TimesheetElement, false).setTarget (TimesheetListActivity.class));
        }

        activeElements.add (MenuEntry.create (MenuItemType.TeamScheduleElement, true).setTarget (TeamScheduleActivity.class));
        activeElements.add (MenuEntry.create (MenuItemType.PersScheduleElement, true).setTarget (ScheduleActivity.class));
        activeElements.addAll (inactiveElements);

        ViewGroup menuLayout = findViewById (R.id.d23_MainMenu);

        // The layout is cleared before rebuilding. The first entry, whether enabled or not, is
        // marked selected.
        int idx = 0;
        menuLayout.removeAllViews ();
        final ViewBinder listener = createElementListener ();
        for (MenuEntry element : activeElements) {
            View elementView = getLayoutInflater ().inflate (R.layout.menu_element, null);
            boolean isTop = idx++ == 0;
            if (isTop) {
                element.setSelected (true);
            }
            listener.bind (elementView, element);
            menuLayout.addView (elementView);
        }
    }

    private void populateAvailabilityElements( UserAggregation userAggregation )
    {
        // Same pattern as populateMainElements. Availability and day-off entries move together on
        // one flag, followed by vacation and time bank, with disabled ones appended last.
        Set< MenuEntry> activeElements = new LinkedHashSet<> ();
        Set< MenuEntry> inactiveElements = new HashSet<> ();

        if (userAggregation.isUseAvailability ()) {
            activeElements.add (MenuEntry.create (MenuItemType.AvailabilityElement, true).setTarget (DispoPeriodicListActivity.class));
            activeElements.add (MenuEntry.create (MenuItemType.DayOffElement, true).setTarget (DispoSpecialEventListActivity.class));
        }
        else {
            // DISABLED - no dispo-element
            inactiveElements.add (MenuEntry.create (MenuItemType.AvailabilityElement, false).setTarget (DispoPeriodicListActivity.class));
            inactiveElements.add (MenuEntry.create (MenuItemType.DayOffElement, false).setTarget (DispoSpecialEventListActivity.class));
        }

        if (userAggregation.isUseRequestVacation ()) {
            activeElements.add (MenuEntry.create (MenuItemType.VacationElement, true).setTarget (VacationStatusActivity.class));
        }
        else {
            // DISABLED - no vacation element
            inactiveElements.add (MenuEntry.create (MenuItemType.VacationElement, false).setTarget (VacationStatusActivity.class));
        }

        if (userAggregation.isShowBank ()) {
            activeElements.add (MenuEntry.create (MenuItemType.TimebankElement, true).setTarget (TimebankCustomStatusActivity.class));
        }
        else {
            // DISABLED - no bank element
            inactiveElements.add (MenuEntry.create (MenuItemType.TimebankElement, false).setTarget (TimebankCustomStatusActivity.class));
        }
        activeElements.addAll (inactiveElements);
        ViewGroup menuLayout = findViewById (R.id.d23_MainAvailabilityMenu);

        int idx = 0;
        menuLayout.removeAllViews ();
        final ViewBinder listener = createElementListener ();
        for (MenuEntry element : activeElements) {
            View elementView = getLayoutInflater ().inflate (R.layout.menu_element, null);
            boolean isTop = idx++ == 0;
            if (isTop) {
                element.setSelected (true);
            }
            listener.bind (elementView, element);
            menuLayout.addView (elementView);
        }
    }

    /**
     * Compares enterprise and device offsets at the current instant, including daylight saving,
     * and only logs when they differ. A null zone returns at once. Exceptions, such as an unknown
     * zone id, are logged to Crashlytics.
     */
    protected void checkEnterpriseTimezone()
    {
        try {
            UserAggregation userAggregation = getUserAggregation ();
            String zone = userAggregation.getEnterpriseTimezone ();
            if (zone == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O /* API.O */) {
                Instant now = Instant.now ();
                ZoneId entZone = ZoneId.of (zone);
                // Get the system's default time zone
                ZoneId systemZone = ZoneId.systemDefault ();
                if (Math.abs (entZone.getRules ().getOffset (now).compareTo (systemZone.getRules ().getOffset (now)) / 3600) > 0) {
                    Log.d (TAG, "enterprise and local zone are different");
                }
            }
            else {
                TimeZone entZone = TimeZone.getTimeZone (zone);
                TimeZone systemZone = TimeZone.getDefault ();

                long entTZoffset = entZone.getRawOffset ();
                if (entZone.inDaylightTime (Calendar.getInstance ().getTime ())) {
                    entTZoffset += entZone.getDSTSavings ();
                }
                long systemTZoffset = systemZone.getRawOffset ();
                if (systemZone.inDaylightTime (Calendar.getInstance ().getTime ())) {
                    systemTZoffset += systemZone.getDSTSavings ();
                }
                // The pre-O comparison is in whole hours by integer division. For example, +5:30
                // (19,800,000 ms) and +5:00 both give 5, so they count as the same.
                if (entTZoffset / 3600000 != systemTZoffset / 3600000) {
                    Log.d (TAG, "enterprise and local timezone are different");
                }
            }

        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance ().log (getUsername2 () + " on timezone check :sdk version:" + Build.VERSION.SDK_INT + ex);
        }

    }

    /**
     * Asks the chat manager for the unread count. One or more shows the bottom-navigation message
     * badge, and zero or null hides it. Both callbacks dismiss the chat progress dialog on the UI
     * thread. A null manager throws inside the try, and the exception goes to Crashlytics.
     */
    private void refreshChatCount()
    {
        final ChatManager chatManager = ChatManager.getInstance (getApplicationContext (), false);
        try {
            chatManager.getUnreadCount (new CallbackListener< Long> ()
            {

                public void onCountReceived( final Long count )
                {
                    Log.d (TAG, "Success counting messages" + count);

                    runOnUiThread (() -> updateUnreadBadge (count));
                }

                @Override
                public void onSuccess( Long count )
                {
                    onCountReceived (count);
                }

                @Override
                public void onError( ErrorInfo errorInfo )
                {
                    Log.d (TAG, "Fail counting messages" + errorInfo);

                    runOnUiThread (() -> hideProgressDialog ());
                }

                private void updateUnreadBadge( final Long count )
                {
                    dismissDialog (progressDialog);
                    NavigationBarView bottomNavigation = findViewById (R.id.bottomNavigation);
                    BadgeDrawable badge = bottomNavigation.getOrCreateBadge (R.id.bottom_nav_message);
                    boolean isVisible = false;
                    if (count != null && count.longValue () >= 1l) {
                        isVisible = true;
                    }
                    badge.setVisible (isVisible);
                }

                private void hideProgressDialog()
                {
                    dismissDialog (progressDialog);
                }

            });
        }
        catch (Exception ex) {
            FirebaseCrashlytics.getInstance ().setCustomKey ("main-screen-count-new", chatManager == null ? "chatroomManager is NULL" : "chatroomManager in NOT null");
            FirebaseCrashlytics.getInstance ().recordException (ex);

        }

    }

    /**
     * Only one token request runs at a time; a second call while one is pending returns at once.
     * The flag is cleared in handleToken after the result is handled on the UI thread, or at once
     * when the token request throws.
     */
    private void initChat() throws ServerUnavailableException, SiteNotFoundException
    {
        Log.d (TAG, "if required read token and (re)init ");
        synchronized (chatTokenLock) {
            // getAndSet both tests and claims the flag. The second of two overlapping calls sees
            // true and leaves.
            if (chatTokenInProgress.getAndSet (true)) {
                return;
            }

            Log.d (TAG, "chat token retrieval - getting chat token");
            // The screen stays on and the dialog shows until handleToken or the catch below undoes
            // both.
            progressDialog = createProgressDialog (R.string.loading_chat_dialog);
            getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            ChatTokenFetcher.TokenCallback callback = new ChatTokenFetcher.TokenCallback (null, this)
            {
                @Override
                public void onTokenResult( String token, Boolean result )
                {
                    Log.e (TAG, "chat token result success ? " + (result ? "yes" : "no"));
                    D23MainMenuActivity.this.runOnUiThread (() -> handleToken (result, token));

                }

                private void handleToken( Boolean result, final String token )
                {
                    try {
                        getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // A failed or empty token shows an error toast and leaves chat
                        // uninitialized. The finally block still clears the flag, so the next
                        // onStart can retry.
                        if (!result || StringUtil.isEmpty (token)) {
                            dismissDialog (progressDialog);
                            Toast.makeText (getApplicationContext (), R.string.dialog_error, Toast.LENGTH_SHORT).show ();
                            return;
                        }
                        Log.e (TAG, "init chatroom");

                        // On success the manager is created if needed and the client is
                        // initialized with the token.
                        D23MainMenuActivity.this.initChatroom (token);
                    }
                    finally {
                        chatTokenInProgress.set (false);
                    }
                }

            };
            try {
                ChatTokenFetcher.requestToken (callback);
            }
            catch (ServerUnavailableException | SiteNotFoundException e) {
                // Undoes every setup step before rethrowing, so the caller in onStart only has to
                // log.
                chatTokenInProgress.set (false);
                dismissDialog (progressDialog);
                getWindow ().clearFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                throw e;
            }
        }
    }

    private void initChatroom( final String token )
    {
        // Passing true lets getInstance create the manager, unlike the other calls in this class,
        // which pass false.
        ChatManager chatManager = ChatManager.getInstance (getApplicationContext (), true);
        chatManager.initializeClient (token);
    }

    private void registerChatListener()
    {
        final ChatManager chatManager = ChatManager.getInstance (getApplicationContext (), false);

        try {
            // Both token-expiry events go to the same handler on the current manager. Any
            // conversation update refreshes the unread badge. A null manager surfaces as the
            // caught NullPointerException.
            chatManager.setDelegate (new ConversationsClientListenerBase ()
            {

                @Override
                public void onTokenAboutToExpire()
                {
                    final ChatManager chatManager = ChatManager.getInstance (getApplicationContext (), false);
                    if (chatManager != null) {
                        chatManager.onTokenExpired ();
                    }
                }

                @Override
                public void onTokenExpired()
                {
                    final ChatManager chatManager = ChatManager.getInstance (getApplicationContext (), false);
                    if (chatManager != null) {
                        chatManager.onTokenExpired ();
                    }
                }

                @Override
                public void onConversationUpdated( Conversation conversation, Conversation.UpdateReason updateReason )
                {
                    refreshChatCount ();
                }

            });
        }
        catch (NullPointerException ex2) {
            FirebaseCrashlytics.getInstance ().setCustomKey ("main-screen-chat-listener", chatManager == null ? "chatroomManager is NULL" : "chatroomManager is NOT null");
            FirebaseCrashlytics.getInstance ().recordException (ex2);

        }

    }

    private void onExactAlarmDialogOk( DialogInterface dialogInterface, int i )
    {
        optInForExactAlarm ();
    }

    /**
     * If opening at the pending survey throws, the survey screen opens again without a preselected
     * survey.
     */
    private void onSurveyBannerClick( View view )
    {
        try {
            openSurvey (true);
        }
        catch (Exception ex) {
            openSurvey (false);
        }
    }

    /**
     * When positioned, the pending survey for this user, taken from the cached list, is passed as
     * the element extra. If there is none, the extra is omitted.
     */
    public void openSurvey( boolean isPositioned )
    {
        ActivityResultRegistry registry = getActivityResultRegistry ();
        final ActivityResultLauncher< Intent> surveyLauncher
                = registry.register ("ACTIVITY_SURVEY_REQUEST_CODE", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onSurveyActivityResult);

        Intent intent = new Intent (getApplicationContext (), SurveyContainerActivity.class);
        if (isPositioned) {

            String username = getUsername2 ();
            SurveyStorage storage = new SurveyStorage ();
            SurveyAggregation surveyWithAnswers = storage.getPendingSurvey (surveys, username, this);
            if (surveyWithAnswers != null) {
                intent.putExtra ("element", surveyWithAnswers);
            }
        }

        surveyLauncher.launch (intent);
    }

    private void onSurveyActivityResult( final ActivityResult result )
    {
        try {

            Log.d (TAG, "onActivityResult survey: result" + result.getResultCode ());
            // Refresh-needed defaults to true, so a result intent without the flag still
            // recomputes the banner from the cached list. A result with no intent throws, and the
            // exception is logged with the banner left unchanged.
            boolean needRefresh = result.getData ().getBooleanExtra ("refresh-needed", true);
            if (needRefresh) {
                SurveyStorage storage = new SurveyStorage ();
                boolean areSurveysPending = storage.hasPendingSurveys (surveys, getUsername2 (), this);
                if (!isFinishing ()) {
                    if (areSurveysPending) {
                        surveyLayout.setVisibility (View.VISIBLE);
                    }
                    else {
                        surveyLayout.setVisibility (View.GONE);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.d (TAG, "on survey activity result");
        }
    }

    private void openElement( MenuEntry element, View view )
    {

        Intent intent2 = new Intent (getApplicationContext (), element.getTarget ());
        startActivity (intent2);
    }

    private void onSurveyBadgeClick( View view )
    {
        openEvaluation ();
    }

    public void openEvaluation()
    {
        ActivityResultRegistry registry = getActivityResultRegistry ();
        final ActivityResultLauncher< Intent> surveyLauncher
                = registry.register ("ACTIVITY_EVALUATION_REQUEST_CODE", new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onEvaluationResult);

        Intent intent = new Intent (getApplicationContext (), EvaluationContainerActivity.class);
        surveyLauncher.launch (intent);
    }

    private void onEvaluationResult( final ActivityResult result )
    {
        try {

            Log.d (TAG, "onActivityResult evaluation: result" + result.getResultCode ());
            // Refresh-needed defaults to false here. A true value only hides the evaluation
            // banner, with no server call.
            boolean needRefresh = result.getData ().getBooleanExtra ("refresh-needed", false);
            if (needRefresh && !isFinishing ()) {
                setEvaluationVisibility (false);
            }
        }
        catch (Exception ex) {
            Log.d (TAG, "on survey activity result");
        }
    }

    /**
     * Uses the cached evaluation flag for up to 4 hours (14,400,000 ms). A check 3 hours ago
     * (10,800,000 ms) reuses the flag, while one 5 hours ago fetches again. The time captured here
     * becomes the stored check date.
     */
    private void checkEvaluations( UserAggregation userAggregation )
    {
        ViewGroup evaluationCommitment = findViewById (R.id.d23Main_evaluationLabel);
        evaluationCommitment.setVisibility (View.GONE);
        SurveyStorage storage = new SurveyStorage ();
        CachedEvaluation lastEvaluation = storage.getCachedEvaluation (getUsername2 (), this);
        Date now = new Date ();
        long diff = now.getTime () - (lastEvaluation == null ? 0 : lastEvaluation.getCheckDate ().getTime ());
        long limit = 14400000L;
        if (lastEvaluation != null && diff <= limit) {
            setEvaluationVisibility (lastEvaluation.hasEvaluations ());
        }
        else {
            java.util.concurrent.ExecutorService executor = Executors.newSingleThreadExecutor ();
            executor.execute (() -> D23MainMenuActivity.this.retrieveEvaluationPresence (userAggregation, now));
            executor.shutdown ();
        }
    }

    private void retrieveEvaluationPresence( UserAggregation userAggregation, Date checkDate )
    {
        synchronized (scheduleLock) {
            // Request path "getEvaluationPresenceOnDevice/" with the employee code as body. It
            // holds scheduleLock and so waits for any running schedule fetch.
            final EvaluationPresenceType schedulePresenceRule = new EvaluationPresenceType (this);
            StringBuilder urlBuffer = new StringBuilder ();
            urlBuffer.append ("getEvaluationPresenceOnDevice").append ("/");

            Log.d (TAG, "getting evaluations  ");
            try {

                final ServerResponseJson ret = exchangeWithServer (ConnectionParam.TimeoutType.READ, urlBuffer.toString (), schedulePresenceRule,
                        new EmployeeMinInfo (userAggregation.getUser ().getEmployeeCode ()));
                runOnUiThread (() -> D23MainMenuActivity.this.handleEvaluationResponse (ret, checkDate));
            }
            catch (Exception ex) {

                Log.e (TAG, "on evaluation retrieval", ex);
            }
        }
    }

    /**
     * A successful reply carries the count as text in the description. A number above zero caches
     * true and shows the banner, and zero caches false. A non-numeric value is logged and nothing
     * is cached. An unsuccessful 200 reply caches false, and other HTTP codes change nothing.
     */
    private void handleEvaluationResponse( ServerResponseJson ret, Date checkDate )
    {
        String username = getUsername2 ();
        if (ret != null) {
            if (ret.getHttpCode () == 200) {
                SurveyStorage storage = new SurveyStorage ();
                if (ret.isSuccess ()) {
                    JSonResult jSonResult = (JSonResult) ret.getPayLoad ();
                    String evaluations = jSonResult.getDescription ();
                    Log.d (TAG, " evaluations  " + evaluations);
                    try {
                        long nbevaluations = Long.valueOf (evaluations);
                        if (!isFinishing ()) {
                            if (nbevaluations > 0) {
                                storage.saveEvaluationPresence (Boolean.TRUE, checkDate, username, this);
                                setEvaluationVisibility (true);
                            }
                            else {
                                storage.saveEvaluationPresence (Boolean.FALSE, checkDate, username, this);
                                setEvaluationVisibility (false);
                            }
                        }
                    }
                    catch (Exception ex) {
                        Log.e (TAG, "on evaluation processing", ex);
                    }

                }
                else {
                    storage.saveEvaluationPresence (Boolean.FALSE, checkDate, username, this);
                    setEvaluationVisibility (false);
                }
            }
        }
    }

    private void showExactAlarmPrompt()
    {
        final RecentUserStore store = new RecentUserStore ();
        Date lastCheckPrompt = store.getAlarmPromptDate (this);
        // Utils.isTimeInThePast with -336 decides whether enough time has passed. The prompt date
        // is stored before the dialog is shown, so a dismissed dialog still counts.
        if (lastCheckPrompt == null || Utils.isTimeInThePast (lastCheckPrompt, -336)) {
            store.setAlarmPromptDate (new Date (), this);
            showDialogOnUi (getString (R.string.notif_alarm_title), getString (R.string.notif_alarm_message), (dialogInterface, id) -> onExactAlarmDialogOk (dialogInterface, id));
        }
    }

    private void optInForExactAlarm()
    {
        // Opens the system page for exact-alarm access, scoped to this package. Below API 31
        // nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent (Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            intent.setData (Uri.parse ("package:" + getPackageName ()));
            startActivity (intent);
        }
    }

    private void showDialogOnUi( String title, String message, DialogInterface.OnClickListener okListener )
    {
        // Posting to the UI thread lets callers on any thread show the dialog.
        runOnUiThread (() ->
        {
            showAlertDialog (title, message, okListener);

        });
    }

    private static void cancelDialog( DialogInterface ddialog, int which )
    {
        ddialog.cancel ();
    }

}
