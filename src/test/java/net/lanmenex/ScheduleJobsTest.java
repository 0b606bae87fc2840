/*
 * Robolectric tests of the schedule screens: each one signs in for real and reaches its screen
 * from the main or home menu, building every screen from the Intent the previous one started. The
 * app fills its lists on background threads, so the checks poll through Host.waitFor and items()
 * before reading rows. Each test checks both what the screen shows and what the backend server
 * logged as requests or holds in its store. signIn keeps the main menu's controller in a field, so
 * a test can later move that screen through its lifecycle. One server serves the class; it is
 * reset before each test, and settle lets the app's last requests finish after each one.
 */
package net.lanmenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.AccountActions;
import backend.BackendServer;
import backend.Store;
import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.MobileSchedule;

/**
 * The schedule jobs (SC1-SC4) from the main menu, against the backend replacement: my schedule,
 * team schedule, details and shift exchange, commitments; then the rules they rest on. The screen
 * is a common phone's (the exchange screen's list of addressees gets the room left by the rest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ScheduleJobsTest {
    private static BackendServer server;
    /**
     * Set by signIn in each test; JUnit makes a new instance per test, so it never carries a
     * screen from another test.
     */
    private ActivityController<D23MainMenuActivity> mainMenu;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshStore() {
        server.reset();
    }

    /** Lets the app's last requests end (none for 300 ms) before the next test resets the store. */
    @After
    public void settle() throws Exception {
        // before starts at -1, so the first pass always runs; the loop ends once a pass ends with
        // the same request count it began with.
        for (int before = -1; before != server.requests().size(); ) {
            before = server.requests().size();
            // Each pass sleeps and then drains the main looper, so callbacks that send further
            // requests run before the count is read again; for example 40, then 42 after the first
            // pass, then 42 again stops it.
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs the user in on the login screen (skipping the biometric offer): the main menu. */
    private D23MainMenuActivity signIn(String user, String password) throws Exception {
        Host.startProcess();
        // Granted and allowed as a user would, so the main menu asks for neither.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // A new process has no FileProvider paths yet; Robolectric keeps the class's cache, which
        // still holds the folders of an earlier test.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so it is opened with setAccessible and read with a null
        // instance.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        BiometricSignActivationActivity offer = Robolectric.buildActivity(BiometricSignActivationActivity.class,
                Host.nextStarted(login)).setup().get();
        offer.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
        // The controller is kept, not just the activity, so sc4 can pause, stop and resume the
        // main menu.
        mainMenu = Robolectric.buildActivity(D23MainMenuActivity.class, Host.nextStarted(offer)).setup();
        return mainMenu.get();
    }

    /** Taps the view showing this text (or its nearest clickable parent) and starts the screen it opens. */
    private static <T extends Activity> ActivityController<T> open(Activity from, int text, Class<T> type) throws Exception {
        // Menu rows may appear only after a load, so the search is polled until withText finds the
        // view.
        View row = Host.waitFor(() -> withText(from.getWindow().getDecorView(), from.getString(text)));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        return started(from, type);
    }

    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) throws Exception {
        Intent next = Host.nextStarted(from);
        // The target class is asserted first, so navigation to the wrong screen fails here with
        // both class names.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** The view showing this text, in the tree or among the rows that a list's adapter makes. */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // A list's rows are built through its adapter with no recycled view, so rows not laid out
        // yet are searched too; a ListView is also a ViewGroup, so its attached children are then
        // searched as well.
        if (view instanceof ListView list && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View found = withText(list.getAdapter().getView(i, null, list), text);
                if (found != null) {
                    return found;
                }
            }
        }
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

    /** The items of a list once it has some (the app fills it from its background threads). */
    private static List<Object> items(AdapterView<?> list) throws Exception {
        // Waits for an adapter, at least one item and a visible list, since the app sets these
        // from its background threads.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && list.getVisibility() == View.VISIBLE);
        return contents(list);
    }

    private static List<Object> contents(AdapterView<?> list) {
        List<Object> items = new ArrayList<>();
        // The adapter is checked on every step; a list without one gives an empty result.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    /** The text of a view of the row the list's adapter shows for this position. */
    private static String rowText(ListView list, int position, int id) {
        // A fresh row is built for the position with no recycled view, so the view need not be on
        // screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The jobs the list's rows show, each once. */
    private static List<String> jobs(ListView list) {
        List<String> jobs = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String job = rowText(list, i, R.id.textJob);
            // Keeps first-seen order and drops repeats; rows Cashier, Cashier, Stock give
            // [Cashier, Stock].
            if (!jobs.contains(job)) {
                jobs.add(job);
            }
        }
        return jobs;
    }

    private static String day(Calendar c) {
        // Locale.ROOT keeps ASCII digits whatever the default locale is, so the result matches the
        // dates in request paths.
        return new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(c.getTime());
    }

    private static Calendar today(int plusDays) {
        // Keeps the current time of day; add rolls over month and year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, plusDays);
        return c;
    }

    private static String employeeCodes(List<Object> schedules) {
        StringBuilder codes = new StringBuilder();
        for (Object s : schedules) {
            String code = ((MobileSchedule) s).getEmployeeId();
            // Each code appears once, in the order the schedules first show it, joined by commas.
            if (codes.indexOf(code) < 0) {
                codes.append(codes.length() == 0 ? "" : ",").append(code);
            }
        }
        return codes.toString();
    }

    @Test
    public void sc1MyScheduleShowsASubordinateAndExportsTheCalendar() throws Exception {
        ScheduleActivity schedule = open(signIn("mona", "Manager12"), R.string.menuMySchedule, ScheduleActivity.class).get();
        ListView list = schedule.findViewById(R.id.schedule_list);
        // The signed-in manager's own schedule shows only her own code before any subordinate is
        // picked.
        assertEquals("E1007", employeeCodes(items(list)));
        assertEquals(List.of("Supervisor"), jobs(list));

        // The manager picks a subordinate in the picker: her shifts replace the manager's.
        AutoCompleteTextView picker = schedule.findViewById(R.id.schedule_list_subordinates);
        assertEquals(View.VISIBLE, picker.getVisibility());
        ListAdapter employees = picker.getAdapter();
        int alice = -1;
        for (int i = 0; i < employees.getCount(); i++) {
            // The index is found by rendering each picker row and comparing its text; it stays -1
            // when no row matches.
            if (employees.getView(i, null, null) instanceof TextView tv && "Martin Alice".contentEquals(tv.getText())) {
                alice = i;
            }
        }
        // The listener is called directly with the index as both position and id, skipping the
        // dropdown; the null parent and view are not needed by the check.
        picker.getOnItemClickListener().onItemClick(null, null, alice, alice);
        // Waits until the first row belongs to the picked employee, since the old rows stay until
        // the new load ends.
        Host.waitFor(() -> "E1001".equals(((MobileSchedule) list.getAdapter().getItem(0)).getEmployeeId()));
        assertEquals("Martin Alice", picker.getText().toString());
        assertEquals("E1001", employeeCodes(items(list)));
        assertTrue(jobs(list).contains("Cashier"));

        // Calendar export: the server's link is fetched (here by the test, as DownloadManager would,
        // without the session) to where the app asked, then opened in the document picker. On a
        // device the public Downloads folder lies under the external storage root (the provider's
        // external-path); Robolectric keeps them apart unless told.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The menu item asks for confirmation first; the positive button starts the download
        // request.
        shadowOf(schedule).clickMenuItem(R.id.schedule_menu_calendar_refresh);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) schedule.getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow DownloadManager only records requests, so the test waits for the one the app
        // enqueued.
        Host.waitFor(() -> downloads.getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads.getRequest(0));
        assertTrue(server.served(BackendServer.APP, "getUrlForCalendar/"));
        try (InputStream in = new URL(download.getUri().toString()).openStream()) {
            byte[] ics = in.readAllBytes();
            // The calendar carries the job seen in the manager's own list, since the export was
            // asked while her rows were shown.
            assertTrue(new String(ics).contains("SUMMARY:Supervisor"));
            Files.write(new File(download.getDestination().getPath()).toPath(), ics);
        }
        // The shadow is marked successful before the completion broadcast, so the app's receiver
        // sees a finished download.
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        schedule.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // On completion the app opens the document picker on the saved file, with the calendar
        // type and the file's content URI under the provider's downloads path.
        Intent open = Host.nextStarted(schedule);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("text/calendar", open.getType());
        assertEquals("content://net.lanmenex.provider/downloads/acme-calendar-temp.ics",
                open.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class).toString());
    }

    @Test
    public void theFirstEmployeeInNameOrderStaysPickedInTheNextMonth() throws Exception {
        ScheduleActivity schedule = open(signIn("mona", "Manager12"), R.string.menuMySchedule, ScheduleActivity.class).get();
        ListView list = schedule.findViewById(R.id.schedule_list);
        items(list);
        AutoCompleteTextView picker = schedule.findViewById(R.id.schedule_list_subordinates);
        // Dubois Marc, the first in name order, is picked.
        assertEquals("Dubois Marc", ((TextView) picker.getAdapter().getView(0, null, null)).getText().toString());
        // Position 0, taken as both position and id, is the first name in the picker.
        picker.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Host.waitFor(() -> "E1006".equals(((MobileSchedule) list.getAdapter().getItem(0)).getEmployeeId()));

        // Next leaves the week view for this month, then goes to the next month: Marc stays picked
        // (waited for on a new list, since near a month's end the week's rows start in the next).
        ListAdapter weekRows = list.getAdapter();
        Calendar next = today(0);
        next.add(Calendar.MONTH, 1);
        // The month is formatted in the default locale, the same way the wait below formats the
        // first row's date.
        String month = new SimpleDateFormat("yyyyMM").format(next.getTime());
        schedule.findViewById(R.id.schedule_list_nav_next).performClick();
        schedule.findViewById(R.id.schedule_list_nav_next).performClick();
        // Both conditions are needed: a new adapter, and a first row dated in the next month.
        Host.waitFor(() -> list.getAdapter() != weekRows
                && month.equals(new SimpleDateFormat("yyyyMM").format(((MobileSchedule) list.getAdapter().getItem(0)).getDate())));
        assertEquals("Dubois Marc", picker.getText().toString());
        assertEquals("E1006", employeeCodes(items(list)));
    }

    @Test
    public void sc2TeamScheduleListsTheDivisionAndLogsWhatWasSeenOnLeaving() throws Exception {
        D23MainMenuActivity menu = signIn("alice", "Secret123");
        ActivityController<TeamScheduleActivity> controller = open(menu, R.string.menuTeamSchedule, TeamScheduleActivity.class);
        TeamScheduleActivity team = controller.get();
        ListView list = team.findViewById(R.id.schedule_list);
        // Today is selected once the strip is laid out, with the division's schedules of the month.
        items(list);
        // The division's schedules are asked for the whole month, from its first to its last day.
        assertTrue(served("getSchedulesByDivision/" + day(first()) + "/" + day(last()) + "/"));
        assertEquals("Martin Alice", rowText(list, 0, R.id.textName));

        // The next weekday in the strip: everyone of the division who works that day, own first.
        Calendar weekday = today(1);
        // Skips weekends: a Friday gives Saturday, then Sunday, then Monday.
        while (weekday.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || weekday.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            weekday.add(Calendar.DATE, 1);
        }
        String next = day(weekday);
        ViewGroup strip = team.findViewById(R.id.calendar_days);
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Only the strip cell whose date matches is clicked; if the strip lacks that day,
            // nothing is clicked and the wait below times out.
            if (strip.getChildAt(i) instanceof net.lanmenex.view.CalendarDayView cell && next.equals(day(cell.getDate()))) {
                cell.performClick();
            }
        }
        // Polls until the list holds the signed-in user's own shift on that day, and keeps it for
        // the seen-log check at the end.
        MobileSchedule own = Host.waitFor(() -> {
            for (Object s : contents(list)) {
                if ("E1001".equals(((MobileSchedule) s).getEmployeeId()) && next.equals(day(dateOf((MobileSchedule) s)))) {
                    return (MobileSchedule) s;
                }
            }
            return null;
        });
        // Only the first code's place is checked here; the others are compared below as a set.
        List<String> codes = List.of(employeeCodes(items(list)).split(","));
        assertEquals("E1001", codes.get(0));
        // everyone of alice's division who works that day
        LocalDate day = LocalDate.of(weekday.get(Calendar.YEAR), weekday.get(Calendar.MONTH) + 1, weekday.get(Calendar.DAY_OF_MONTH));
        Set<String> working = new HashSet<>();
        for (Store.User u : server.store().users()) {
            // The expected set is built from the store itself: each user who shares the division
            // and has at least one schedule that day.
            if (u.sharesDivisionWith(server.store().user("alice")) && !AccountActions.schedules(server.store(), u, day, day).isEmpty()) {
                working.add(u.getEmployee().getId());
            }
        }
        assertEquals(working, Set.copyOf(codes));

        // Up leads to the main menu (the system brings it back; Robolectric does not move tasks);
        // leaving logs the own shifts seen that are still ahead.
        assertEquals(D23MainMenuActivity.class.getName(), team.getSupportParentActivityIntent().getComponent().getClassName());
        // Leaving the screen sends the log of seen shifts; the test then waits for the request and
        // for the store to list the kept shift as seen.
        controller.pause().stop();
        Host.waitFor(() -> server.served(BackendServer.APP, "updateScheduleLastSeenByEmployee/"));
        Host.waitFor(() -> server.store().user("alice").getSeenSchedules().containsKey(own.getScheduleId()));
    }

    /** Whether a request to /app/ began with this path. */
    private static boolean served(String path) {
        // Matches by prefix, so paths given without their trailing parts still match.
        return server.requests().stream().anyMatch(r -> r.startsWith(BackendServer.APP + path));
    }

    /** The first and last day of this month. */
    private static Calendar first() {
        Calendar c = today(0);
        // Same time of day as now, with the day moved to the 1st.
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c;
    }

    private static Calendar last() {
        Calendar c = today(0);
        // getActualMaximum gives the month's own length, 28 to 31; in a 30-day month this is the
        // 30th.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c;
    }

    private static Calendar dateOf(MobileSchedule schedule) {
        Calendar c = Calendar.getInstance();
        // Falls back to the schedule's date when it has no start time.
        c.setTime(schedule.getStartDate() == null ? schedule.getDate() : schedule.getStartDate());
        return c;
    }

    /** From the main menu, my schedule, a work shift still ahead (tomorrow or later): its details. */
    private ScheduleDetailsActivity detailsOfAComingShift(D23MainMenuActivity menu) throws Exception {
        ScheduleActivity schedule = open(menu, R.string.menuMySchedule, ScheduleActivity.class).get();
        ListView list = schedule.findViewById(R.id.schedule_list);
        List<Object> shifts = items(list);
        // Now plus one day: a shift starting before this time tomorrow is passed over.
        Date later = today(1).getTime();
        int position = 0;
        // Walks to the first work shift (TRAVAIL) starting at or after that time; other types are
        // skipped whatever their date.
        while (((MobileSchedule) shifts.get(position)).getScheduleType() != HoraireType.TRAVAIL
                || ((MobileSchedule) shifts.get(position)).getStartDate().before(later)) {
            position++;
        }
        // Clicks with a rendered row, so the list's item listener gets a view as on a real tap.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return started(schedule, ScheduleDetailsActivity.class).get();
    }

    /** The exchange screen of that shift, once its manager and addressees are loaded. */
    private static ExchangeShiftActivity exchangeScreen(ScheduleDetailsActivity details) throws Exception {
        // Only a shift with the exchange panel visible can be offered; the test fails here
        // otherwise.
        assertEquals(View.VISIBLE, details.findViewById(R.id.exchange_layout).getVisibility());
        details.findViewById(R.id.exchange_button).performClick();
        ExchangeShiftActivity exchange = started(details, ExchangeShiftActivity.class).get();
        // Waits until the addressee list is filled, since the manager and addressees load in the
        // background.
        items(exchange.findViewById(R.id.addresseesListView));
        return exchange;
    }

    @Test
    public void sc3AShiftIsOfferedFromItsDetailsToTheCheckedAddressees() throws Exception {
        ScheduleDetailsActivity details = detailsOfAComingShift(signIn("alice", "Secret123"));
        // The details screen gets the whole schedule in its Intent's extra, which gives the shift
        // id and job compared below.
        MobileSchedule shift = (MobileSchedule) details.getIntent().getSerializableExtra("element");
        assertNotNull(withText(details.getWindow().getDecorView(), shift.getJobDescription()));
        ExchangeShiftActivity exchange = exchangeScreen(details);

        // The one manager of the division is chosen; the addressees are the others who can take it.
        assertEquals("Lavoie Mona", ((TextView) exchange.findViewById(R.id.manager)).getText().toString());
        ListView addressees = exchange.findViewById(R.id.addresseesListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < addressees.getAdapter().getCount(); i++) {
            names.add(rowText(addressees, i, android.R.id.text1));
        }
        // The addressees come in name order; the signed-in user is not among them.
        assertEquals(List.of("Dubois Marc", "Gagnon Eric", "Lee Dana", "Roy Tina"), names);
        // Checks one row by its index in the names read above.
        shadowOf(addressees).performItemClick(names.indexOf("Roy Tina"));
        ((EditText) exchange.findViewById(R.id.managerNote)).setText("Family event, can someone take it?");
        exchange.findViewById(R.id.sendExchangeRequest).performClick();

        Host.waitFor(() -> exchange.getString(R.string.shift_exchange_request_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The exchange screen's result code, which the details screen reacts to below.
        assertEquals(50001, shadowOf(exchange).getResultCode());
        Store.ExchangeRequest sent = server.store().exchangeRequests().get(0);
        assertEquals((int) shift.getScheduleId(), sent.scheduleId());
        // Only the checked addressee's code is sent, not the whole list.
        assertEquals(List.of("E1003"), sent.addresseeCodes());
        Store.Memo memo = server.store().user("tina").getMemos().get(1);
        assertEquals("WORK_SHIFT_EXCHANGE", memo.getType());
        assertEquals("E1001", memo.getFromCode());
        assertEquals("Family event, can someone take it?", memo.getContent().get("note").getAsString());
        // An addressee left unchecked gets no memo.
        assertTrue(server.store().user("eric").getMemos().isEmpty());

        // Back from the exchange, the details screen closes.
        shadowOf(details).receiveResult(exchange.getIntent(), 50001, null);
        // Feeding that result back to the details screen makes it finish.
        assertTrue(details.isFinishing());
    }

    @Test
    public void sc4ACommitmentIsOpenedFromItsBytesAndSigned() throws Exception {
        D23MainMenuActivity menu = signIn("alice", "Secret123");
        BottomNavigationView nav = menu.findViewById(R.id.bottomNavigation);
        // The home badge shows before signing, because a commitment is still unsigned.
        assertTrue(nav.getBadge(R.id.bottom_nav_home).isVisible());
        nav.setSelectedItemId(R.id.bottom_nav_home);
        // Selecting the home tab starts the home menu, built from its Intent like the other
        // screens.
        HomeMenuActivity home = started(menu, HomeMenuActivity.class).get();
        CommitmentsActivity commitments = open(home, R.string.menuItemDocuments2, CommitmentsActivity.class).get();

        // Unsigned first.
        ListView list = commitments.findViewById(R.id.commitmentList);
        items(list);
        assertEquals("Code of conduct", rowText(list, 0, R.id.commitmentTitle));
        // Unsigned commitments come first; the second row is already signed.
        assertTrue(rowText(list, 1, R.id.commitmentMessage).startsWith("Signed on"));

        // The document: the server's bytes in a file, shown through the FileProvider.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent view = Host.nextStarted(commitments);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file is shared through the app's FileProvider under external_files, so the viewer
        // gets a content URI, not a file path.
        assertEquals("content://net.lanmenex.provider/external_files/commitments/code-of-conduct.pdf", view.getData().toString());
        byte[] pdf;
        try (InputStream in = Store.class.getResourceAsStream("/backend/code-of-conduct.pdf")) {
            pdf = in.readAllBytes();
        }
        // The file on disk matches the resource the server sends, byte for byte.
        assertArrayEquals(pdf, Files.readAllBytes(new File(commitments.getExternalFilesDir(null), "commitments/code-of-conduct.pdf").toPath()));

        // Back from the viewer: the detail panel, a note, sign.
        shadowOf(commitments).receiveResult(view, Activity.RESULT_OK, null);
        // Coming back from the viewer with RESULT_OK opens the detail panel.
        assertEquals(View.VISIBLE, commitments.findViewById(R.id.commitmentDetails).getVisibility());
        ((EditText) commitments.findViewById(R.id.cdEmployeeNote)).setText("Read and accepted.");
        commitments.findViewById(R.id.saveNote).performClick();
        Store.Commitment signed = server.store().user("alice").getCommitments().get(0);
        // The same Store.Commitment object is polled, so this wait relies on the server updating
        // it in place.
        Host.waitFor(() -> signed.getSignedDt() != null);
        assertEquals("Read and accepted.", signed.getEmployeeNote());
        Host.waitFor(() -> rowText(list, 0, R.id.commitmentMessage).startsWith("Signed on"));
        // Opened again, the list reads it back signed from the server.
        ListView again = open(home, R.string.menuItemDocuments2, CommitmentsActivity.class).get().findViewById(R.id.commitmentList);
        items(again);
        assertTrue(rowText(again, 0, R.id.commitmentMessage).startsWith("Signed on"));

        // The main menu's badge follows, as does the next login's answer.
        mainMenu.pause().stop().start().resume();
        assertFalse(nav.getBadge(R.id.bottom_nav_home).isVisible());
        assertFalse(server.store().aggregation(server.store().user("alice")).get("commitmentToSign").getAsBoolean());
    }

    @Test
    public void weekModeSpansTheDayBeforeToTwoWeeksAheadAndMonthModeTheWholeMonth() throws Exception {
        ScheduleActivity schedule = open(signIn("alice", "Secret123"), R.string.menuMySchedule, ScheduleActivity.class).get();
        ListView list = schedule.findViewById(R.id.schedule_list);
        // alice has a shift every day, so the rows count the days asked for.
        assertEquals(16, items(list).size());
        assertTrue(server.served(BackendServer.APP, "listSchedule/" + day(today(-1)) + "/" + day(today(14)) + "/"));
        // The subordinate picker is hidden for this account, unlike the manager's.
        assertEquals(View.GONE, schedule.findViewById(R.id.schedule_list_subordinates_layout).getVisibility());

        Calendar month = today(0);
        // The first Next leaves the week view for the current month.
        schedule.findViewById(R.id.schedule_list_nav_next).performClick();
        checkMonth(schedule, list, month);
        schedule.findViewById(R.id.schedule_list_nav_previous).performClick();
        // Previous then moves to the month before, which checkMonth is called with.
        month.add(Calendar.MONTH, -1);
        checkMonth(schedule, list, month);
    }

    private static void checkMonth(ScheduleActivity schedule, ListView list, Calendar month) throws Exception {
        // A 31-day month needs 31 rows, the first dated the 1st, and a request from the 1st to the
        // 31st.
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar last = (Calendar) month.clone();
        last.set(Calendar.DAY_OF_MONTH, days);
        Host.waitFor(() -> list.getAdapter().getCount() == days && day(first).equals(new SimpleDateFormat("yyyyMMdd").format(((MobileSchedule) list.getAdapter().getItem(0)).getDate())));
        assertTrue(server.served(BackendServer.APP, "listSchedule/" + day(first) + "/" + day(last) + "/"));
        // The header is formatted in the default locale, as month name and year.
        assertEquals(new SimpleDateFormat("MMMM yyyy").format(month.getTime()),
                ((TextView) schedule.findViewById(R.id.schedule_list_header_label)).getText().toString());
    }

    @Test
    public void typesColourTheMonthGridAndLeaveTypesHideTheirHours() throws Exception {
        D23MainMenuActivity menu = signIn("alice", "Secret123");
        ScheduleActivity schedule = open(menu, R.string.menuMySchedule, ScheduleActivity.class).get();
        ListView list = schedule.findViewById(R.id.schedule_list);
        items(list);
        shadowOf(schedule).clickMenuItem(R.id.schedule_month_view_subordinates);
        try {
            AdapterView<?> grid = schedule.findViewById(R.id.schedule_view_calendar_day_grid);
            assertEquals(42, grid.getAdapter().getCount());
            // One marker a shift on the days of the month: training (FORMATION) on Saturdays, work on the others.
            for (int i = 0; i < 42; i++) {
                net.lanmenex.common.bean.Day day = (net.lanmenex.common.bean.Day) grid.getAdapter().getItem(i);
                // Days with no events and grid cells outside the selected month are skipped.
                if (day.getEvents() == null || !day.isDayOfSelectedMonth()) {
                    continue;
                }
                ViewGroup markers = grid.getAdapter().getView(i, null, grid).findViewById(R.id.schedule_view_calendar_day_events);
                Calendar c = Calendar.getInstance();
                c.setTime(day.getDay());
                // The expected colour follows the day of the week: training on Saturdays, work on
                // other days.
                int colour = c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? R.color.schedule_color_training : R.color.schedule_color_work;
                assertEquals(schedule.getColor(colour), ((android.graphics.drawable.ColorDrawable) markers.getChildAt(0).getBackground()).getColor());
            }
        } finally {
            // Clicked again in finally, so the grid is left even when an assertion inside fails.
            shadowOf(schedule).clickMenuItem(R.id.schedule_month_view_subordinates);
        }

        // A vacation day shows no hours, the type's name instead.
        MobileSchedule shift = (MobileSchedule) list.getAdapter().getItem(1);
        // The adapter's own object is changed on the phone only, so the details screen receives a
        // vacation while the server's data stays as it was.
        shift.setScheduleType(HoraireType.VACANCE);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ScheduleDetailsActivity details = started(schedule, ScheduleDetailsActivity.class).get();
        assertEquals(View.GONE, details.findViewById(R.id.layout_start_end).getVisibility());
        assertNotNull(withText(details.getWindow().getDecorView(), details.getString(R.string.schedule_type_vacation_name)));
        // A vacation also hides the exchange panel.
        assertEquals(View.GONE, details.findViewById(R.id.exchange_layout).getVisibility());
    }

    @Test
    public void withoutTheDivisionRightTheTeamScheduleIsOnlyOnesOwn() throws Exception {
        // The right is removed before sign-in, so the session starts without it.
        server.store().user("alice").setRight("showDivisionSchedules", false);
        TeamScheduleActivity team = open(signIn("alice", "Secret123"), R.string.menuTeamSchedule, TeamScheduleActivity.class).get();
        assertEquals("E1001", employeeCodes(items(team.findViewById(R.id.schedule_list))));
        // Without the right the screen asks only for the user's own schedules of the month, and
        // never for the division's.
        assertTrue(served("listSchedule/" + day(first()) + "/" + day(last()) + "/"));
        assertFalse(served("getSchedulesByDivision/"));
    }

    @Test
    public void anExchangeNeedsAnAddresseeAndANote() throws Exception {
        ExchangeShiftActivity exchange = exchangeScreen(detailsOfAComingShift(signIn("alice", "Secret123")));
        View send = exchange.findViewById(R.id.sendExchangeRequest);
        send.performClick();
        assertEquals(exchange.getString(R.string.exchange_no_addressee_provided), ShadowToast.getTextOfLatestToast());
        // The first addressee is checked, which clears the addressee check and leaves only the
        // missing note.
        shadowOf((ListView) exchange.findViewById(R.id.addresseesListView)).performItemClick(0);
        send.performClick();
        assertEquals(exchange.getString(R.string.exchange_no_note_provided), ShadowToast.getTextOfLatestToast());
        // The button stays enabled after each refusal, and nothing reaches the server.
        assertTrue(send.isEnabled());
        assertFalse(server.served(BackendServer.APP, "saveShiftExchangeRequest/"));
    }
}
