/*
 * Robolectric tests that drive the punch screen from a fresh app process: they sign in through the
 * login and biometric-offer screens, reach the punch screen from the main menu's row or a direct
 * Intent, feed it a simulated GPS fix and tap event shortcuts. Each test then checks both what the
 * app shows (toasts, dialogs, list rows) and what the backend server's store recorded. One server
 * is shared by the whole class and reset before every test, so each test starts from the same
 * seeded users. The last test calls OpenShiftChooser directly on hand-built schedule entries, with
 * no screen.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationBarView;
import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import net.lanmenex.common.PunchStorage;
import net.lanmenex.common.bean.MobilePunchHistory;
import net.lanmenex.common.bean.PunchEventCode;

/**
 * Punching (P1) and the punches kept while the server cannot be reached (P2), from the main menu,
 * against the backend replacement; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PunchTaskActivityTest {
    /** Inside alice's store fence (45.5017, -73.5673, 150 m), and about 2 km away from it. */
    private static final double[] STORE = {45.5020, -73.5670};
    private static final double[] AWAY = {45.5200, -73.5800};

    /**
     * Shared by every test; the offline test stops it and assigns a newly started server, so later
     * tests and stopServer use that one.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        // Stops whichever server the field holds last, which may be the one the offline test
        // started in place of the first.
        server.stop();
    }

    @Before
    public void freshData() {
        // Runs before each test so punches left by an earlier test cannot change counts such as
        // alicePunches().size() == 1.
        server.reset();
    }

    @After
    public void answersArrived() throws InterruptedException {
        // Runs after every test, on the shared server, before the next test's reset.
        Host.settle(server);
    }

    /** The user signs in and skips the biometric offer: the main menu. */
    static D23MainMenuActivity mainMenu(String user, String password) throws Exception {
        Activity screen = signIn(user, password);
        screen.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
        // Robolectric does not launch the activities an app starts, so the Intent the offer screen
        // started after the skip is taken and built into a main menu run through create, start and
        // resume.
        return Robolectric.buildActivity(D23MainMenuActivity.class, Host.nextStarted(screen)).setup().get();
    }

    /** A fresh process, the login screen, then the screen it opens. */
    static Activity signIn(String user, String password) throws Exception {
        Host.startProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // The class is fixed here rather than read from the Intent, so the helper assumes that a
        // successful login leads to the biometric offer.
        return Robolectric.buildActivity(BiometricSignActivationActivity.class, Host.nextStarted(login)).setup().get();
    }

    /** Taps the main-menu row with this title: the Intent it starts. */
    static Intent openRow(Activity menu, int title) throws Exception {
        // The label found is often a child of the clickable row, so the loop climbs to the first
        // ancestor with a click listener; if withText finds nothing, the null row throws at once.
        View row = withText(menu.getWindow().getDecorView(), menu.getString(title));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return Host.nextStarted(menu);
    }

    static View withText(View view, String text) {
        // contentEquals compares the characters of the CharSequence, so a styled or spanned label
        // still matches plain text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first search in child order, returning the first match; only views already in the
        // tree are searched, not rows a list adapter has not laid out.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Location allowed by the user, then the punch screen from the menu's Intent, its lists loaded. */
    private static PunchTaskActivity punchScreen(Intent fromMenu) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so any permission check during create or resume
        // already sees it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PunchTaskActivity screen = Robolectric.buildActivity(PunchTaskActivity.class, fromMenu).setup().get();
        // Setup alone does not wait for the background load, so the helper polls until the server
        // has answered listLatestPunchSchedule and the history list has an adapter.
        Host.waitFor(() -> server.served(BackendServer.APP, "listLatestPunchSchedule")
                && ((ListView) screen.findViewById(R.id.history_list)).getAdapter() != null);
        return screen;
    }

    /** The device's position, as the location provider reports it. */
    private static void at(double[] position) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position[0]);
        location.setLongitude(position[1]);
        // Accuracy is 10 m, far inside the 150 m fence, and both timestamps are set to now, so the
        // fix's age comes out near zero on the wall clock and on elapsed realtime alike.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The shadow LocationManager hands the fix to registered listeners, so the screen sees it
        // as a new GPS position.
        shadowOf(manager).simulateLocation(location);
    }

    /** Taps the shortcut of the event, says yes when asked, and lets the location wait pass. */
    private static void punch(PunchTaskActivity screen, int grid, PunchEventCode event) {
        ((ViewGroup) screen.findViewById(grid)).findViewWithTag(event.name()).performClick();
        // Only day shortcuts answer with a confirmation dialog in these tests; task shortcuts are
        // not confirmed.
        if (grid == R.id.day_shortcut_list) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Advances the main looper's clock by two seconds, so runnables delayed by up to that
        // time, such as a wait for a location, run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static List<Store.Punch> alicePunches() {
        // The list the server's store keeps for that account, in the order the punches arrived,
        // read live on each call.
        return server.store().user("alice").getPunches();
    }

    private static String jobDescription(String jobId) {
        // Scans the store's job list for the entry whose jobId string matches; returns null when
        // none does.
        for (JsonElement job : server.store().user("alice").getJobs()) {
            if (jobId.equals(job.getAsJsonObject().get("jobId").getAsString())) {
                return job.getAsJsonObject().get("jobDescription").getAsString();
            }
        }
        return null;
    }

    private static String toast() {
        // Null when no toast has been shown yet, so callers can compare with equals on a string
        // resource without a null check.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    @Test
    public void arrivalInsideTheStoreAndATaskStartAreSentAndShownInTheHistory() throws Exception {
        PunchTaskActivity screen = punchScreen(openRow(mainMenu("alice", "Secret123"), R.string.menuItemClocking));
        AutoCompleteTextView job = screen.findViewById(R.id.job_choice);
        // The job picker is filled before any punch, from the jobs the server returned for this
        // account.
        assertEquals(3, job.getAdapter().getCount());
        at(STORE);

        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        // waitFor hands back the value once it is non-null, so this waits for the first punch to
        // reach the store.
        Store.Punch arrival = Host.waitFor(() -> alicePunches().isEmpty() ? null : alicePunches().get(0));
        assertEquals("ARRIVAL", arrival.getEvent());
        // The job picker's text must begin with the description of the job the punch carried, so
        // the punch used the job shown on screen.
        assertTrue(job.getText().toString().startsWith(jobDescription(arrival.getJobId())));
        // Authorized because the fix set by at(STORE) lies inside the active store fence.
        assertTrue(arrival.isAuthorized());
        Host.waitFor(() -> screen.getString(R.string.punch_sent).equals(toast()));

        ((NavigationBarView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_history);
        ListView history = screen.findViewById(R.id.history_list);
        // Exactly two history requests are expected: one when the screen opened, which punchScreen
        // waited for, and one caused by switching to the history tab.
        Host.waitFor(() -> server.requests().stream().filter(r -> r.startsWith("/app/listLatestPunchSchedule")).count() == 2
                && history.getAdapter().getCount() > 0);
        // Builds the first row through the adapter with no recycled view, so its text can be read
        // without laying out the list.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals(screen.getString(R.string.evt_arr), ((TextView) row.findViewById(R.id.history_point_event_code)).getText().toString());

        ((NavigationBarView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_task);
        assertTrue(((TextView) screen.findViewById(R.id.exclusive_task_autocomplete)).getText().toString().contains("Inventory count"));
        punch(screen, R.id.task_shortcut_list, PunchEventCode.TASK_START);
        // The task punch is the second entry, after the arrival, so the wait is for at least two
        // punches.
        Store.Punch task = Host.waitFor(() -> alicePunches().size() < 2 ? null : alicePunches().get(1));
        assertEquals("TASK_START", task.getEvent());
        assertEquals(Long.valueOf(501), task.getTaskParamsId());
        assertTrue(server.served(BackendServer.APP, "saveTimedTaskFromPortal"));
    }

    @Test
    public void aPunchThatCouldNotBeSentIsKeptAndSentWhenTheAppComesBack() throws Exception {
        PunchTaskActivity screen = punchScreen(openRow(mainMenu("alice", "Secret123"), R.string.menuItemClocking));
        at(STORE);
        // The server is down when the punch is made, so its request cannot reach it.
        server.stop();
        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        // The app still shows the same sent toast, while the punch stays in PunchStorage's
        // temporary list, one entry here.
        Host.waitFor(() -> screen.getString(R.string.punch_sent).equals(toast()));
        assertEquals(1, new PunchStorage().getTmpStored(screen).size());

        // The field takes the new server, so later asserts and later tests use it.
        server = Host.startBackend();
        // A new sign-in to the main menu is what sends the kept punch here; afterwards the
        // temporary list empties.
        mainMenu("alice", "Secret123");
        Store.Punch sent = Host.waitFor(() -> alicePunches().isEmpty() ? null : alicePunches().get(0));
        assertEquals("ARRIVAL", sent.getEvent());
        Host.waitFor(() -> new PunchStorage().getTmpStored(screen).isEmpty());
    }

    @Test
    public void aDayPunchOutsideTheActiveFenceIsRefusedAndTheSameEventWithinHalfAnHourIsADuplicate() throws Exception {
        // The sign-in screen only serves as the Context of a direct Intent, so this test reaches
        // the punch screen without the main menu.
        PunchTaskActivity screen = punchScreen(new Intent(signIn("alice", "Secret123"), PunchTaskActivity.class));
        at(AWAY);
        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        // AWAY is about 2 km from a 150 m fence, so the punch is refused on the phone with the
        // location toast and no savePunch request.
        Host.waitFor(() -> screen.getString(R.string.punch_with_location).equals(toast()));
        assertFalse(server.served(BackendServer.APP, "savePunch"));

        at(STORE);
        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        Host.waitFor(() -> alicePunches().size() == 1);
        Host.waitFor(() -> screen.getString(R.string.punch_sent).equals(toast()));
        // The same ARRIVAL again a moment after the first one falls within the half hour, so the
        // app answers with the duplicate toast.
        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        Host.waitFor(() -> screen.getString(R.string.punch_duplicate).equals(toast()));
        // The pause lets a late savePunch reach the server before the count is read, so a
        // duplicate that was sent anyway would show as a second punch.
        Thread.sleep(300);
        assertEquals(1, alicePunches().size());
    }

    @Test
    public void aPunchTheServerRefusesIsNotReportedAsSent() throws Exception {
        PunchTaskActivity screen = punchScreen(new Intent(signIn("alice", "Secret123"), PunchTaskActivity.class));
        // dana signs in on the same phone; alice's screen, still open, punches alice's job in dana's session
        SignedIn.login("dana", "Secret123");
        at(STORE);
        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        String sent = screen.getString(R.string.punch_sent), refused = screen.getString(R.string.punch_not_recorded);
        // Either toast ends the wait, so the assertion below reports which answer came rather than
        // timing out.
        Host.waitFor(() -> sent.equals(toast()) || refused.equals(toast()));
        assertEquals(refused, toast());
        // The refused punch must not be stored for the account that holds the session either.
        assertTrue(server.store().user("dana").getPunches().isEmpty());
    }

    @Test
    public void noPunchWithoutAutomaticTimeOrInAirplaneMode() throws Exception {
        Intent fromMenu = new Intent(signIn("alice", "Secret123"), PunchTaskActivity.class);
        // Automatic time is turned off before the screen is built, so the error dialog appears
        // when it opens and again on the punch.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        PunchTaskActivity screen = punchScreen(fromMenu);
        assertEquals(screen.getString(R.string.settings_time_error), dialogMessage());
        at(STORE);
        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        assertEquals(screen.getString(R.string.settings_time_error), dialogMessage());

        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // With time fixed but airplane mode on, the dialog changes to the airplane message, so
        // each setting is checked on its own.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        punch(screen, R.id.day_shortcut_list, PunchEventCode.ARRIVAL);
        assertEquals(screen.getString(R.string.settings_airplane_error), dialogMessage());
        // The pause gives any request the app might still send a chance to arrive before the
        // assertion.
        Thread.sleep(300);
        assertFalse(server.served(BackendServer.APP, "savePunch"));
    }

    /** The message of the last dialog shown that has one (progress dialogs have none). */
    private static String dialogMessage() {
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        // Newest first; dialogs whose message view is missing or empty are skipped, and the result
        // is null when no dialog has text.
        for (int i = shown.size() - 1; i >= 0; i--) {
            TextView message = shown.get(i).findViewById(android.R.id.message);
            if (message != null && message.getText().length() > 0) {
                return message.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void withoutJobsTheDivisionsAreTheWorkPlaces() throws Exception {
        PunchTaskActivity screen = punchScreen(new Intent(signIn("eric", "Expired12"), PunchTaskActivity.class));
        // An account with no jobs makes the screen ask for the units; the picker then lists two of
        // them, with the one shown being Montreal.
        assertTrue(server.served(BackendServer.APP, "listUnits"));
        AutoCompleteTextView workPlace = screen.findViewById(R.id.job_choice);
        assertEquals("Montreal", workPlace.getText().toString());
        assertEquals(2, workPlace.getAdapter().getCount());
    }

    @Test
    public void theOpenShiftIsTheOneLeftOpenAfterItsEndElseTheCurrentOneAndAConfirmedOneIsPassedOver() {
        Calendar midnight = Calendar.getInstance();
        // Only the hour and the minute are cleared; seconds and milliseconds stay, which the
        // one-minute offsets below leave room for.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long now = System.currentTimeMillis();
        // Starts one minute after midnight and ended a minute ago, punched in: a shift still open
        // after its end.
        MobilePunchHistory leftOpen = shift(1, midnight.getTimeInMillis() + 60_000, now - 60_000, true);
        // Began ten minutes ago and ends in two hours, not punched in: the current shift.
        MobilePunchHistory current = shift(2, now - 10 * 60_000, now + 2 * 3_600_000, false);
        List<MobilePunchHistory> day = List.of(leftOpen, current);

        OpenShiftChooser.ShiftSelection selection = new OpenShiftChooser.ShiftSelection();
        // An empty second list: neither shift is passed over.
        new OpenShiftChooser().selectShifts(day, new ArrayList<>(), selection);
        assertSame(leftOpen, selection.getPastShift());
        assertSame(current, selection.getCurrentShift());

        selection = new OpenShiftChooser.ShiftSelection();
        // Both schedule ids are in the second list, and then neither slot is filled.
        new OpenShiftChooser().selectShifts(day, new ArrayList<>(List.of(1, 2)), selection);
        assertNull(selection.getPastShift());
        assertNull(selection.getCurrentShift());
    }

    private static MobilePunchHistory shift(int id, long start, long end, boolean punchedIn) {
        // The schedule dates are always set; the punch start is set to the schedule start only
        // when punchedIn is true and is left unset otherwise.
        MobilePunchHistory shift = new MobilePunchHistory();
        shift.setScheduleId(id);
        shift.setScheduleStartDate(new Date(start));
        shift.setScheduleEndDate(new Date(end));
        if (punchedIn) {
            shift.setStartDate(new Date(start));
        }
        return shift;
    }
}
